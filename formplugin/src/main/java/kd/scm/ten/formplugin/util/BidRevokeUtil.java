/*
 * Reverses a submitted online bid across four kinds of bill, saved in this order: the bid itself,
 * its section detail bills, each bid-open bill of the project not in an invalid or adjusting
 * status, and the linked my-tender bill. The section names gathered in the first loop drive every
 * later step, and sections are matched by name, not by id. revokeBidOpen clears one supplier's
 * data on one bid-open bill and deletes that supplier's process files per section. revokeMyTender
 * then recomputes the my-tender status from its entries.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.util.AppIdUtil;

/**
 * 撤标：把投标时的反写（见 ConfirmBidUtil）撤回到投标前
 */
public class BidRevokeUtil {

	/**
	 * 撤销已提交的在线投标。本轮已投标的标段回到预投标；投标单回到暂存、撤标次数加一；
	 * 这些标段的投标明细回到暂存、预投标；有效开标单上本供应商在这些标段的投标信息清空、报价明细和过程文件删除，
	 * 并记一条撤标的投标记录；我的投标对应标段回到预投标并重算投标状态。
	 *
	 * @param onlineBid 在线投标单（完整数据）
	 */
	public static void revokeBid(DynamicObject onlineBid) {
		// 投标应用取自投标单的实体标识（ten_online_bid 为 ten）
		String tenAppId = onlineBid.getDataEntityType().getName().split("_")[0];
		// bidAppId prefixes the bid-side forms bidopen and supplier_file, while tenAppId prefixes
		// the detail and my-tender forms.
		String bidAppId = AppIdUtil.getBidAppId(tenAppId);

		List<String> sectionNameList = new ArrayList<>();
		// Only current-round entries in TENDERED status are reset, so a section tendered in an
		// earlier round keeps its status. An entry changes only when its name is collected, so the
		// early return below leaves the bill untouched.
		for (DynamicObject sectionEntry : onlineBid.getDynamicObjectCollection("sectionentry")) {
			if (sectionEntry.getBoolean("currentroundflag")
					&& MyTenderStatus.TENDERED.getValue().equals(sectionEntry.getString("sectionstatus"))) {
				sectionEntry.set("sectionstatus", MyTenderStatus.PRETENDERED.getValue());
				sectionNameList.add(sectionEntry.getString("sectionname"));
			}
		}
		if (sectionNameList.isEmpty()) {
			BizLog.log("撤标：投标单没有本轮已投标的标段：" + onlineBid.getPkValue());
			return;
		}
		BizLog.log("撤标开始：" + onlineBid.getPkValue() + " 标段：" + sectionNameList);

		// 1.投标单
		int revokeBidNumber = onlineBid.getInt("revokebidnumber") + 1;
		// The new count, e.g. 2 after one earlier revocation, is also written into
		// supplier_revokebidnumber on each matching bid-open row.
		onlineBid.set("revokebidnumber", revokeBidNumber);
		onlineBid.set("tenderstatus", MyTenderStatus.PRETENDERED.getValue());
		onlineBid.set("billstatus", BillStatusEnum.SAVE.getVal());
		onlineBid.set("biddate", null);
		// The section entries reset in the first loop are saved together with the header here.
		SaveServiceHelper.save(new DynamicObject[] { onlineBid });

		// 2.投标明细
		DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(tenAppId + "_" + "online_bid_detail",
				"id,billstatus,sectionname,sectionstatus",
				new QFilter[] { new QFilter("onlinebidid", "=", onlineBid.getPkValue()),
						new QFilter("sectionname", "in", sectionNameList) });
		for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
			onlineBidDetail.set("sectionstatus", MyTenderStatus.PRETENDERED.getValue());
			onlineBidDetail.set("billstatus", BillStatusEnum.SAVE.getVal());
		}
		SaveServiceHelper.save(onlineBidDetailArray);

		// 3.开标单
		DynamicObject bidProject = onlineBid.getDynamicObject("bidproject");
		DynamicObject supplier = onlineBid.getDynamicObject("supplier");
		// Without a project or supplier reference the bid-open step is skipped, but the my-tender
		// step below still runs.
		if (bidProject != null && supplier != null) {
			DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(bidAppId + "_" + "bidopen",
					"id,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier,supplierdetail",
					new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
							new QFilter("billstatus", "not in", new String[] { BillStatusEnum.INVALID.getVal(),
									BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.ADJUSTING.getVal() }) },
					"createtime asc");
			// Bills are handled oldest first, and each one is saved and gets its own tender record
			// before the next, all with the same section names.
			for (DynamicObject bidOpen : bidOpenArray) {
				revokeBidOpen(bidAppId, bidOpen, supplier, sectionNameList, revokeBidNumber);
				SaveServiceHelper.save(new DynamicObject[] { bidOpen });
				TenderRecordUtil.createTenderRecordDataV2(onlineBid, bidAppId, false, sectionNameList,
						bidOpen.getPkValue());
				BizLog.log("撤标反写开标单成功：" + bidOpen.getPkValue());
			}
		}

		// 4.我的投标
		DynamicObject myTender = onlineBid.getDynamicObject("mytender");
		if (myTender != null) {
			revokeMyTender(tenAppId, myTender.getPkValue(), sectionNameList);
		}
	}

	/**
	 * 清空开标单上本供应商在撤标标段的投标信息，删除其报价明细和过程文件
	 */
	private static void revokeBidOpen(String bidAppId, DynamicObject bidOpen, DynamicObject supplier,
			List<String> sectionNameList, int revokeBidNumber) {
		// Pks are compared as strings, so a Long key and a String key with the same digits match.
		String supplierId = String.valueOf(supplier.getPkValue());
		for (DynamicObject bidSection : bidOpen.getDynamicObjectCollection("bidsection")) {
			if (!sectionNameList.contains(bidSection.getString("sectionname"))) {
				continue;
			}
			for (DynamicObject supplierEntry : bidSection.getDynamicObjectCollection("supplierentry")) {
				if (!isSupplier(supplierEntry.getDynamicObject("supplier"), supplierId)) {
					continue;
				}
				// Only this supplier's rows in revoked sections are cleared: flags go to false,
				// file counts to 0 and the other fields to null, while the revocation count is
				// kept.
				supplierEntry.set("supplier_istender", false);
				supplierEntry.set("supplier_tenderdate", null);
				supplierEntry.set("supplier_isfrombackbid", false);
				supplierEntry.set("supplier_revokebidnumber", revokeBidNumber);
				supplierEntry.set("supplier_manager", null);
				supplierEntry.set("supplier_tenderprice", null);
				supplierEntry.set("supplier_taxrate", null);
				supplierEntry.set("supplier_rate", null);
				supplierEntry.set("supplier_illustration", null);
				supplierEntry.set("supplier_workday", null);
				supplierEntry.set("supplier_ip", null);
				supplierEntry.set("supplier_tenfile", 0);
				supplierEntry.set("supplier_otherfile", 0);
				supplierEntry.set("supplier_techfile", 0);
				supplierEntry.set("supplier_comfile", 0);
				supplierEntry.set("isillegalbid", false);
				supplierEntry.set("tender", null);
				supplierEntry.set("supplier_pricevat", null);
				supplierEntry.set("supplier_exceptvat", null);
			}
			// 报价明细
			DynamicObjectCollection supplierDetailColl = bidSection.getDynamicObjectCollection("supplierdetail");
			// Removal goes through the iterator, so the walk over the same collection stays valid.
			Iterator<DynamicObject> iterator = supplierDetailColl.iterator();
			while (iterator.hasNext()) {
				if (isSupplier(iterator.next().getDynamicObject("pursupplier"), supplierId)) {
					iterator.remove();
				}
			}
			// Remaining rows are renumbered from 1; e.g. seq 1, 2, 3 with row 2 removed become 1,
			// 2.
			int seq = 1;
			for (DynamicObject supplierDetail : supplierDetailColl) {
				supplierDetail.set("seq", seq++);
			}
			// 过程文件
			DeleteServiceHelper.delete(bidAppId + "_" + "supplier_file",
					new QFilter[] { new QFilter("sectionid", "=", bidSection.getPkValue()),
							new QFilter("supplierid", "=", supplier.getPkValue()) });
		}
	}

	/**
	 * 我的投标中撤标的标段回到预投标，投标状态按标段重算（有预投标即为预投标）
	 */
	private static void revokeMyTender(String tenAppId, Object myTenderId, List<String> sectionNameList) {
		DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId, tenAppId + "_" + "mytender",
				"tenderstatus,biddingdate,entry,entry.sectionname,entry.sectionstatus");
		if (myTender == null) {
			return;
		}
		List<String> sectionStatusList = new ArrayList<>();
		// Every entry's status is collected after the reset, including sections not revoked, so
		// the overall status reflects the whole bill.
		for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
			if (sectionNameList.contains(myTenderEntry.getString("sectionname"))
					&& MyTenderStatus.TENDERED.getValue().equals(myTenderEntry.getString("sectionstatus"))) {
				myTenderEntry.set("sectionstatus", MyTenderStatus.PRETENDERED.getValue());
			}
			sectionStatusList.add(myTenderEntry.getString("sectionstatus"));
		}
		// PRETENDERED wins over TENDERED, which wins over UNTENDERED. With both sections TENDERED,
		// revoking one gives [PRETENDERED, TENDERED], so the bill becomes PRETENDERED; a bill with
		// no entries becomes UNTENDERED.
		if (sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue())) {
			myTender.set("tenderstatus", MyTenderStatus.PRETENDERED.getValue());
		} else if (sectionStatusList.contains(MyTenderStatus.TENDERED.getValue())) {
			myTender.set("tenderstatus", MyTenderStatus.TENDERED.getValue());
		} else {
			myTender.set("tenderstatus", MyTenderStatus.UNTENDERED.getValue());
		}
		// biddingdate is cleared whichever status results.
		myTender.set("biddingdate", null);
		SaveServiceHelper.save(new DynamicObject[] { myTender });
	}

	private static boolean isSupplier(DynamicObject supplier, String supplierId) {
		// A missing supplier reference never matches.
		return supplier != null && supplierId.equals(String.valueOf(supplier.getPkValue()));
	}
}
