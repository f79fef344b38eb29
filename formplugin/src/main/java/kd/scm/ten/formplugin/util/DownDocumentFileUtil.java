/*
 * Marks one supplier as having downloaded the tender documents on every bid-open bill of the
 * project whose status is not X, XX or J. Each of that supplier's rows, in every section, gets the
 * flag and the same timestamp. Only bills with at least one such row are saved, and they are saved
 * in a single call.
 */
package kd.scm.ten.formplugin.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.ten.common.util.AppIdUtil;

/**
 * 下载标书
 */
public class DownDocumentFileUtil {

	/**
	 * 下载标书后，在项目有效开标单上标记该供应商的分录已下载标书（supplier_isdownload、supplier_downloaddate）
	 *
	 * @param myTender 我的投标（需含 bidproject、supplier）
	 */
	public static void updateBidOpenSupplierEntry(DynamicObject myTender) {
		DynamicObject bidProject = myTender.getDynamicObject("bidproject");
		DynamicObject supplier = myTender.getDynamicObject("supplier");
		if (bidProject == null || supplier == null) {
			return;
		}
		// 投标应用取自我的投标的实体标识（ten_mytender 为 ten），对应招标应用的开标单
		String tenAppId = myTender.getDataEntityType().getName().split("_")[0];
		String bidOpenFormId = AppIdUtil.getBidAppId(tenAppId) + "_" + "bidopen";
		DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(bidOpenFormId,
				"id,bidsection,supplierentry,supplierentry.supplier",
				new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
						new QFilter("billstatus", "not in", new String[] { "X", "XX", "J" }) });
		String supplierId = String.valueOf(supplier.getPkValue());
		// One timestamp is taken before the loop, so all marked rows carry the same time.
		Date now = new Date();
		List<DynamicObject> changedList = new ArrayList<>();
		for (DynamicObject bidOpen : bidOpenArray) {
			boolean changed = false;
			for (DynamicObject bidSection : bidOpen.getDynamicObjectCollection("bidsection")) {
				for (DynamicObject supplierEntry : bidSection.getDynamicObjectCollection("supplierentry")) {
					DynamicObject entrySupplier = supplierEntry.getDynamicObject("supplier");
					// Pks are compared as strings, and rows with no supplier are skipped.
					if (entrySupplier != null && supplierId.equals(String.valueOf(entrySupplier.getPkValue()))) {
						supplierEntry.set("supplier_isdownload", true);
						supplierEntry.set("supplier_downloaddate", now);
						changed = true;
					}
				}
			}
			if (changed) {
				changedList.add(bidOpen);
			}
		}
		// Nothing is saved when no row matched, including when no bid-open bill was found.
		if (!changedList.isEmpty()) {
			SaveServiceHelper.save(changedList.toArray(new DynamicObject[0]));
		}
	}
}
