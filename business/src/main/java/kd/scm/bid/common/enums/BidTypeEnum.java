/*
 * Lists the project bid types; each is stored as a string equal to its constant name and read
 * through getValue.
 */
package kd.scm.bid.common.enums;

/**
 * 招标类型（招标项目 bidtype）：工程、物料或资源招标
 */
public enum BidTypeEnum {
	/** 工程招标 */
	PROJECT("PROJECT"),
	/** 物料招标 */
	MATERIAL("MATERIAL"),
	/** 资源招标 */
	RESOURCE("RESOURCE");

	private final String value;

	BidTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
