package kd.scm.bid.formplugin.bill.util;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 投标历史工具
 */
public class BidHistoryUtil {

	/**
	 * 供应商在招标项目中是否有历史投标：存在已作废（再次发标后作废）的在线投标单；撤标不作废，投标单回到暂存
	 *
	 * @param appId 投标应用标识（ten、resp）
	 * @param bidProjectId 招标项目id
	 * @param supplierId 供应商id
	 * @return 有历史投标时为 true
	 */
	public static boolean haveTenderHistory(String appId, Object bidProjectId, Object supplierId) {
		// The form id is appId + "_online_bid", for example "ten_online_bid". Only voided bills in
		// status INVALIDXX count as history.
		return QueryServiceHelper.exists(appId + "_" + "online_bid",
				new QFilter[] { new QFilter("bidproject", "=", bidProjectId), new QFilter("supplier", "=", supplierId),
						new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal()) });
	}
}
