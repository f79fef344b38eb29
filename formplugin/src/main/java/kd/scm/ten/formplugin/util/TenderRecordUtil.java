/*
 * Writes tender or withdrawal records for an online bid, one per section name, into the form named
 * by the app id plus "_tenderrecord". Each record carries the bid's project and supplier, the
 * bid-open id and the online bid's pk. Each record also gets the IP from
 * IsIllegalBidUtil.getLoginIp(), the current user and one timestamp shared by the whole call. All
 * records are then saved in a single batch.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 投标记录：每次投标、撤标按标段记一条（招标应用_tenderrecord），开标单供应商分录的“投标记录”据此查看，
 * 非法投标判断也据此查找同一登录IP
 */
public class TenderRecordUtil {

	/**
	 * 按标段新增投标记录
	 *
	 * @param onlineBid       在线投标单
	 * @param appId           招标应用标识（bid/rebm）
	 * @param isTender        投标为 true，撤标为 false
	 * @param sectionNameList 本次操作的标段名称
	 * @param bidOpenId       开标单id
	 */
	public static void createTenderRecordDataV2(DynamicObject onlineBid, String appId, boolean isTender,
			List<String> sectionNameList, Object bidOpenId) {
		// A null or empty list returns before the IP lookup and before any save, so no record is
		// written.
		if (sectionNameList == null || sectionNameList.isEmpty()) {
			return;
		}
		// The form id depends on the caller's app; for example, appId "bid" gives
		// "bid_tenderrecord".
		String formId = appId + "_" + "tenderrecord";
		String ip = IsIllegalBidUtil.getLoginIp();
		// One Date is taken before the loop, so every record from this call has the same operate
		// time.
		Date now = new Date();
		List<DynamicObject> recordList = new ArrayList<>(sectionNameList.size());
		for (String sectionName : sectionNameList) {
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject(formId);
			record.set("bidproject", onlineBid.getDynamicObject("bidproject"));
			record.set("supplier", onlineBid.getDynamicObject("supplier"));
			record.set("sectionname", sectionName);
			record.set("bidopen", bidOpenId);
			record.set("onlinebid", onlineBid.getPkValue());
			record.set("istender", isTender);
			record.set("loginip", ip);
			record.set("operator", RequestContext.get().getCurrUserId());
			record.set("operatetime", now);
			recordList.add(record);
		}
		// The records are built first and then saved in one call, instead of one save per section.
		SaveServiceHelper.save(recordList.toArray(new DynamicObject[0]));
	}
}
