/*
 * Maps bill statuses to their stored one- or two-letter codes; getVal gives the code that queries
 * and status checks compare against.
 */
package kd.scm.bid.common.enums;

/**
 * 单据状态（billstatus）：招标发布、开标、在线投标等单据共用
 */
public enum BillStatusEnum {
	/** 暂存 */
	SAVE("A"),
	/** 未开始（开标单已生成，尚未开标） */
	DISBEGIN("D"),
	/** 调整中（再次发标） */
	ADJUSTING("J"),
	/** 失效 */
	INVALID("X"),
	/** 作废 */
	INVALIDXX("XX");

	private final String val;

	BillStatusEnum(String val) {
		this.val = val;
	}

	public String getVal() {
		return val;
	}
}
