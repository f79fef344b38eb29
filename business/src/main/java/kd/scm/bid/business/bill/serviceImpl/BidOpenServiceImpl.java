/*
 * Builds and saves a bid-opening bill for a project. The project's section list is copied, and
 * each section's supplier rows are filled from the newest publish bill that is not expired, voided
 * or being adjusted. saveBidOpen loads the project and the candidate publish bills, then walks the
 * project sections in order; findSection matches each one by name against the chosen publish bill.
 * Form identifiers come from FormTypeConstants with this class, whose kd.scm.bid package gives the
 * bid_ prefix.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 开标服务
 */
public class BidOpenServiceImpl implements IBidOpenService {

	/**
	 * 生成开标单：标段取自招标项目的标段分录（bidsection），每个标段的供应商取自项目最新的有效招标发布单
	 * （非失效、作废、调整中）同名标段的供应商分录；发布单上作废的供应商在开标单上标记为无效。
	 * 没有有效发布单时只生成标段。
	 */
	@Override
	public DynamicObject saveBidOpen(Long bidProjectId, boolean isAuto) {
		// An unknown project id returns null before any publish bill is read or anything is saved.
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId,
				FormTypeConstants.getFormConstant("project", getClass()), "org,bidsection,bidsection.sectionname");
		if (bidProject == null) {
			return null;
		}
		// 最新的有效招标发布单
		DynamicObject[] bidPublishArray = BusinessDataServiceHelper.load(
				FormTypeConstants.getFormConstant("bidpublish", getClass()),
				"billstatus,bidsection,bidsection.sectionname,supplierentry.supplier,supplierentry.invalidflag",
				new QFilter[] { new QFilter("bidproject", "=", bidProjectId),
						new QFilter("billstatus", "not in", new String[] { BillStatusEnum.INVALID.getVal(),
								BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.ADJUSTING.getVal() }) },
				"createtime desc");
		// The query sorts by createtime descending, so index 0 is the newest bill. With no bill,
		// every section is still created but gets no supplier rows.
		DynamicObject bidPublish = bidPublishArray.length > 0 ? bidPublishArray[0] : null;

		DynamicObject bidOpen = BusinessDataServiceHelper
				.newDynamicObject(FormTypeConstants.getFormConstant("bidopen", getClass()));
		bidOpen.set("bidproject", bidProject);
		bidOpen.set("org", bidProject.getDynamicObject("org"));
		// A generated bill starts as not started (D) and a manual one as saved (A);
		// CommonUtil.checkBidOpenStatus treats both as not yet opened.
		bidOpen.set("billstatus", isAuto ? BillStatusEnum.DISBEGIN.getVal() : BillStatusEnum.SAVE.getVal());
		bidOpen.set("createtime", new Date());
		DynamicObjectCollection openSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
		// Section seq starts at 1 and follows the project's section order, e.g. project sections
		// S1, S2 get seq 1 and 2.
		int sectionSeq = 1;
		for (DynamicObject projectSection : bidProject.getDynamicObjectCollection("bidsection")) {
			String sectionName = projectSection.getString("sectionname");
			DynamicObject openSection = openSectionColl.addNew();
			openSection.set("seq", sectionSeq++);
			openSection.set("sectionname", sectionName);
			DynamicObjectCollection openSupplierColl = openSection.getDynamicObjectCollection("supplierentry");
			DynamicObject publishSection = findSection(bidPublish, sectionName);
			// No publish section has this name: the opening section is kept, with an empty
			// supplier list.
			if (publishSection == null) {
				continue;
			}
			// Supplier seq starts again at 1 in every section.
			int supplierSeq = 1;
			for (DynamicObject publishSupplier : publishSection.getDynamicObjectCollection("supplierentry")) {
				DynamicObject supplier = publishSupplier.getDynamicObject("supplier");
				// Publish rows without a supplier are skipped and do not use up a seq number.
				if (supplier == null) {
					continue;
				}
				DynamicObject openSupplier = openSupplierColl.addNew();
				openSupplier.set("seq", supplierSeq++);
				openSupplier.set("supplier", supplier);
				// 发布单上已作废的供应商
				openSupplier.set("supplier_isinvalid", publishSupplier.getBoolean("invalidflag"));
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { bidOpen });
		return bidOpen;
	}

	/**
	 * 发布单中同名的标段，没有时返回 null
	 */
	private DynamicObject findSection(DynamicObject bidPublish, String sectionName) {
		// No valid publish bill was found, so no section can match.
		if (bidPublish == null) {
			return null;
		}
		for (DynamicObject publishSection : bidPublish.getDynamicObjectCollection("bidsection")) {
			// Matching is by exact section name and the first match wins; a null project section
			// name matches nothing.
			if (sectionName != null && sectionName.equals(publishSection.getString("sectionname"))) {
				return publishSection;
			}
		}
		return null;
	}
}
