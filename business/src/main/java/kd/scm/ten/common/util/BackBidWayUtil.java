/*
 * Derives the return-bid type string from a project's return-way code and document-type code.
 */
package kd.scm.ten.common.util;

import kd.scm.bid.common.enums.BidBackTypeEnum;

/**
 * 回标方式工具：由项目的回标方式（backbidway）和标书类型（doctype）得出回标类型
 */
public class BackBidWayUtil {

	/** 回标方式：技术标和商务标一起回标 */
	public static final String WAY_TOGETHER = "1";
	/** 回标方式：按标书类型分开回标 */
	public static final String WAY_SEPARATE = "2";
	/** 标书类型：技术标书 */
	public static final String DOC_TECHNICAL = "1";
	/** 标书类型：商务标书 */
	public static final String DOC_BUSSINESS = "2";

	/**
	 * 分开回标时只回标书类型对应的标（技术标或商务标），其余情况技术标和商务标都回
	 */
	public static String getBackBidType(String backBidWay, String docType) {
		// Only the separate way (2) with document type 1 or 2 gives a single part. Way 1, a null
		// way or any other document type falls through to TECHANDBUSS, e.g. (2, null) and (1, 1)
		// both give TECHANDBUSS.
		if (WAY_SEPARATE.equals(backBidWay)) {
			if (DOC_TECHNICAL.equals(docType)) {
				return BidBackTypeEnum.TECHNICAL.getValue();
			}
			if (DOC_BUSSINESS.equals(docType)) {
				return BidBackTypeEnum.BUSSINESS.getValue();
			}
		}
		return BidBackTypeEnum.TECHANDBUSS.getValue();
	}
}
