/*
 * createOnlineBid builds a fresh save-status online bid from a voided one so the supplier can
 * tender again. It reloads the source by pk, copies its properties, resets status fields, links
 * the newest active bid publish and saves. Only after that does it copy attachments and detail
 * bills, both of which use the new bill's pk value. copyProperties deep-copies entry rows, and
 * copyFiles copies panel by panel between two bills of the same form.
 */
package kd.scm.ten.formplugin.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.util.AppIdUtil;

/**
 * 在线投标单工具
 */
public class OnlineBidUtil {

	/** 在线投标单的附件面板 */
	private static final String[] ONLINE_BID_PANELS = { "inviteattachment" };

	/** 投标明细的附件面板 */
	private static final String[] DETAIL_PANELS = { "techattachment", "busattachment", "otherattachment" };

	/**
	 * 根据作废的投标单复制一张暂存的投标单（含标段投标明细及附件），以便再次投标
	 *
	 * @param appId            投标应用标识（ten/resp）
	 * @param onlineBidHistory 作废的投标单
	 * @return 新投标单id
	 */
	public static Object createOnlineBid(String appId, DynamicObject onlineBidHistory) {
		String onlineBidFormId = appId + "_" + "online_bid";
		String detailFormId = appId + "_" + "online_bid_detail";
		// Only the argument's pk is used; the copy starts from the bill as loaded here.
		DynamicObject history = BusinessDataServiceHelper.loadSingle(onlineBidHistory.getPkValue(), onlineBidFormId);

		DynamicObject onlineBid = BusinessDataServiceHelper.newDynamicObject(onlineBidFormId);
		copyProperties(history, onlineBid);
		onlineBid.set("billstatus", BillStatusEnum.SAVE.getVal());
		onlineBid.set("tenderstatus", MyTenderStatus.PRETENDERED.getValue());
		onlineBid.set("biddate", null);
		onlineBid.set("createtime", new Date());
		// 关联项目当前有效的招标发布单
		DynamicObject bidProject = history.getDynamicObject("bidproject");
		if (bidProject != null) {
			// The sort is by createtime descending, so index 0 is the newest publish not invalid
			// or adjusting. If none exists, bidpublishid keeps the value copied from the history
			// bill.
			DynamicObject[] bidPublishArray = BusinessDataServiceHelper.load(
					AppIdUtil.getBidAppId(appId) + "_" + "bidpublish", "id",
					new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
							new QFilter("billstatus", "not in", new String[] { BillStatusEnum.INVALID.getVal(),
									BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.ADJUSTING.getVal() }) },
					"createtime desc");
			if (bidPublishArray.length > 0) {
				onlineBid.set("bidpublishid", bidPublishArray[0].getPkValue());
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { onlineBid });
		copyFiles(onlineBidFormId, history.getPkValue(), onlineBid.getPkValue(), ONLINE_BID_PANELS);

		// 标段投标明细
		DynamicObject[] historyDetailArray = BusinessDataServiceHelper.load(detailFormId, "id",
				new QFilter[] { new QFilter("onlinebidid", "=", history.getPkValue()) });
		for (DynamicObject historyDetail : historyDetailArray) {
			DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(detailFormId);
			copyProperties(historyDetail, detail);
			// Each copied detail is repointed to the new bill and saved on its own before its
			// three panels are copied.
			detail.set("onlinebidid", onlineBid.getPkValue());
			detail.set("billstatus", BillStatusEnum.SAVE.getVal());
			SaveServiceHelper.save(new DynamicObject[] { detail });
			copyFiles(detailFormId, historyDetail.getPkValue(), detail.getPkValue(), DETAIL_PANELS);
		}
		return onlineBid.getPkValue();
	}

	/**
	 * 复制除主键外的全部属性，分录逐行复制（新行无主键），引用的资料保持引用
	 */
	private static void copyProperties(DynamicObject source, DynamicObject target) {
		for (String name : source.getPropertyNames()) {
			// id is skipped at every level, entry rows included, so new rows do not reuse the
			// source keys.
			if ("id".equals(name)) {
				continue;
			}
			Object value = source.get(name);
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
				// Rows are appended to the target's collection and copied recursively, so
				// sub-entries are copied too. Any other value, including a referenced object, is
				// set as is.
				for (DynamicObject sourceRow : (DynamicObjectCollection) value) {
					copyProperties(sourceRow, targetRows.addNew());
				}
			} else {
				target.set(name, value);
			}
		}
	}

	private static void copyFiles(String formId, Object sourcePk, Object targetPk, String[] panelKeys) {
		for (String panelKey : panelKeys) {
			// Source and target use the same form id and the same panel key.
			BidFileHelper.copyFileFromAToB(formId, sourcePk, panelKey, formId, targetPk, panelKey);
		}
	}
}
