/*
 * Names which bid parts a supplier returns. Each is stored as a string equal to its constant name,
 * read through getValue by BackBidWayUtil and CommonUtil.
 */
package kd.scm.bid.common.enums;

/**
 * 回标类型（我的投标 backbidtype）：只回技术标、只回商务标，或技术标和商务标都回
 */
public enum BidBackTypeEnum {
	/** 技术标 */
	TECHNICAL("TECHNICAL"),
	/** 商务标 */
	BUSSINESS("BUSSINESS"),
	/** 技术标和商务标 */
	TECHANDBUSS("TECHANDBUSS");

	private final String value;

	BidBackTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
