package kd.scm.bid.common.enums;

/**
 * 我的投标状态（单据头 tenderstatus、标段分录 sectionstatus）
 */
public enum MyTenderStatus {
	/** 未邀请 */
	UNINVITED("UNINVITED"),
	/** 已邀请 */
	INVITED("INVITED"),
	/** 已接受邀请 */
	ACCEPT_INVITED("ACCEPT_INVITED"),
	/** 已报名 */
	APPLIED("APPLIED"),
	/** 预投标 */
	PRETENDERED("PRETENDERED"),
	/** 已投标 */
	TENDERED("TENDERED"),
	/** 未投标 */
	UNTENDERED("UNTENDERED"),
	/** 已定标 */
	DECIDED("DECIDED"),
	/** 部分标段已定标 */
	SECTIONAL_DECIDED("SECTIONAL_DECIDED"),
	/** 未中标 */
	UNDECIDED("UNDECIDED"),
	/** 已签约 */
	SIGNED("SIGNED"),
	/** 部分标段已签约 */
	SECTIONAL_SIGNED("SECTIONAL_SIGNED"),
	/** 流标 */
	FAILURE("FAILURE");

	private final String value;

	MyTenderStatus(String value) {
		this.value = value;
	}

	/**
	 * The stored value equals the constant name, e.g. "SECTIONAL_SIGNED".
	 */
	public String getValue() {
		return value;
	}
}
