/*
 * Records a supplier's answer to a bid invitation across several linked documents. Accepting first
 * updates the supplier invitation lists and the bid project's roll-section supplier entries. It
 * then stamps the matching invitation entry with its status, confirmer and date, and finally
 * creates or extends the supplier's tender bill with entries for the chosen sections. Rejecting
 * marks the supplier's rows in the supplier invitation lists, the invitation and the project as
 * rejected. It returns false as soon as it meets a matching row that is no longer UNCONFIRM. Each
 * document is saved by its own SaveServiceHelper.save call.
 */
package kd.scm.ten.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.business.basedata.ITenInvitationService;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.BackBidWayUtil;

/**
 * 投标相关配置邀请类
 */

public class TenInvitationServiceImpl implements ITenInvitationService {

	private static final String CONTACTS = "contacts";
	private static final String PHONE = "phone";
	private static final String ADDRESS = "address";
	private static final String FAX = "fax";
	private static final String EMAIL = "email";
	private static final String NOTE = "note";
	private static final String INSTRUCTION = "instruction";
	private static final String BIDPROJECT = "bidproject";
	private static final String SUPPLIERENTRY = "supplierentry";
	/**
	 * Key of the status field on invitation rows, supplier invitation list rows and project
	 * supplier rows; the values written are ACCEPTED, REJECTED, INVIATIONACCEPTED and
	 * INVIATIONREJECTED.
	 */
	private static final String LABEL_INVITATIONSTATUS = "invitationstatus";

	/**
	 * data carries the bid project, the invitation supplier entry row id, the invitation id and
	 * contact fields; sectionList holds chosen section ids as strings, resolved through
	 * projectSectionMap. The two list updates run and save before the invitation is looked up, so
	 * they stay saved even when the method returns early below.
	 */
	@Override
	public void acceptInvitation(DynamicObject data, List<String> sectionList, DynamicObject currentSupplier,
			HashMap<Long, DynamicObject> projectSectionMap) {
		// The supplier pk is cast straight to Long for the list updates, while the tender lookup
		// further down uses getPkValue.
		Long supplierId = (Long) currentSupplier.get("id");
		// The language chooses which spelling of the accepted status is written on the invitation
		// row.
		Lang lang = RequestContext.get().getLang();// 当前系统登用户语言

		// 更新潜在供应商名单的邀请接受状态
		updateSupplierInvitation(supplierId, data, sectionList, projectSectionMap);
		// 更新项目供应商名单的邀请接受状态
		updateBidProjectInvitation(supplierId, data, sectionList, projectSectionMap);

		// 获取邀请单
		String uid = RequestContext.get().getUserId();
		// The supplierentry value in data is the id of one invitation entry row; its string form
		// must parse as a long, and the filter finds the invitation that owns that row.
		QFilter[] supplierEntryFilter = new QFilter[] { new QFilter("supplierentry.id", "=",
				Long.parseLong(data.get(SUPPLIERENTRY).toString())) };
		DynamicObject bidInvitationDynamicObject = BusinessDataServiceHelper.loadSingle("bid_invitation",
				"id,supplierentry.invitationuser,"
						+ "supplierentry.invitationstatus,publishdate,name,supplierentry.confirmman,supplierentry.confirmdate",
				supplierEntryFilter);
		// Without a matching invitation the method stops here, so no tender bill is created or
		// changed.
		if (bidInvitationDynamicObject == null) {
			return;
		}
		// 邀请单分录
		DynamicObjectCollection supplierEntryCollection = (DynamicObjectCollection) bidInvitationDynamicObject
				.get(SUPPLIERENTRY);
		for (int i = 0; i < supplierEntryCollection.size(); i++) {
			DynamicObject item = supplierEntryCollection.get(i);
			// Only the row whose id equals the one in data is stamped; other suppliers' rows in
			// the same invitation keep their values.
			if (data.get(SUPPLIERENTRY).toString().equals(item.get("id").toString())) {
				// Chinese sessions store ACCEPTED and any other language stores INVIATIONACCEPTED,
				// so this field can hold either value for an accepted invitation.
				if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
					item.set(LABEL_INVITATIONSTATUS, "ACCEPTED");
				} else {
					item.set(LABEL_INVITATIONSTATUS, "INVIATIONACCEPTED");
				}
				// 确认人、确认时间
				item.set("invitationuser", uid);
				item.set("confirmman", RequestContext.get().getUserId());
				item.set("confirmdate", new Date());
			}
		}
		// The invitation is saved before the tender bill is built, and the new bill points to it
		// through its invitation field.
		SaveServiceHelper.save(new DynamicObject[] { bidInvitationDynamicObject });

		// 自动创建我的投标单据头
		Object bidProjectID = data.get(BIDPROJECT);
		// Only the listed fields are loaded; bidsection is read later when the single-section
		// entry is added.
		DynamicObject bid_project = BusinessDataServiceHelper.loadSingle(bidProjectID, "bid_project",
				"org, backbidway, doctype, bidsection, bidsection.sectionname, enablemultisection, purmodel");
		// 根据项目和供应商查询我的招投标单
		QFilter[] filter = new QFilter[] { new QFilter(BIDPROJECT, QCP.equals, Long.parseLong(bidProjectID.toString())),
				new QFilter("supplier", QCP.equals, currentSupplier.getPkValue()) };
		// Finds the tender bill this supplier already has for this project; whether one exists
		// chooses between building a new bill and extending the old one.
		DynamicObject existingMyTender = BusinessDataServiceHelper.loadSingle(
				TenFormTypeConstants.getFormConstant("mytender", getClass()),
				"id,entry.projectSection,entry.sectionname,entry.sectionstatus", filter);
		MainEntityType mytenderType = EntityMetadataCache.getDataEntityType("ten_mytender");
		// New bill: the header copies name and publish date from the invitation and org from the
		// project, with billstatus C, ispublicbid false and tenderstatus ACCEPT_INVITED.
		if (existingMyTender == null) {
			DynamicObject myTender = new DynamicObject(mytenderType);
			// 标题
			myTender.set("name", bidInvitationDynamicObject.getString("name"));
			// 单据状态
			myTender.set("billstatus", "C");
			// 组织
			myTender.set("org", bid_project.getDynamicObject("org"));
			myTender.set(BIDPROJECT, bid_project);
			// 是否公开报名
			myTender.set("ispublicbid", Boolean.FALSE);
			// 我的投标类型
			myTender.set("tenderstatus", MyTenderStatus.ACCEPT_INVITED);
			// 发布日期
			myTender.set("publishdate", bidInvitationDynamicObject.getDate("publishdate"));
			// 关联邀请单
			myTender.set("invitation", bidInvitationDynamicObject);
			// 投标人
			myTender.set("tenderer", RequestContext.get().getUserId());
			// 供应商
			myTender.set("supplier", currentSupplier);
			// 创建日期
			myTender.set("createtime", new Date());
			// 单据标识
			myTender.set("entitytypeid", TenFormTypeConstants.getFormConstant("mytender", getClass()));
			// 投标方式
			String backBidWay = bid_project.getString("backbidway");
			String docType = bid_project.getString("doctype");
			// The back-bid type is derived from the project's back-bid way and document type, and
			// both the way and the type are stored on the bill.
			String backType = BackBidWayUtil.getBackBidType(backBidWay, docType);
			myTender.set("backbidway", backBidWay);
			myTender.set("backbidtype", backType);
			// 标段项目
			EntityType myTenderEntryEntityType = mytenderType.getAllEntities().get("entry");
			DynamicObjectCollection myTenderEntryColl = new DynamicObjectCollection(myTenderEntryEntityType, myTender);
			// One entry per chosen section in sectionList order, with seq equal to its index, e.g.
			// ids ["11","12"] give seq 0 and 1; each id must be a key of projectSectionMap,
			// because the section found is read at once.
			for (int i = 0; i < sectionList.size(); i++) {
				DynamicObject myTenderEntry = new DynamicObject(myTenderEntryEntityType);
				DynamicObject projectSection = projectSectionMap.get(Long.parseLong(sectionList.get(i)));
				// 标段
				myTenderEntry.set("projectSection", projectSection);
				// 序号
				myTenderEntry.set("seq", i);
				// 标段名称
				myTenderEntry.set("sectionname", projectSection.get("sectionname"));
				// 投标类型
				myTenderEntry.set("sectionstatus", MyTenderStatus.APPLIED);
				myTenderEntryColl.add(myTenderEntry);
			}
			Boolean enablemultisection = bid_project.getBoolean("enablemultisection");
			String purmodel = bid_project.getString("purmodel");
			// 不启用多标段 或者采购模式为 02
			if (!enablemultisection || "02".equals(purmodel)) {
				DynamicObject myTenderEntry = new DynamicObject(myTenderEntryEntityType);
				DynamicObject projectSection = bid_project.getDynamicObjectCollection("bidsection")
						.get(0);
				// 标段
				myTenderEntry.set("projectSection", projectSection);
				// 序号
				myTenderEntry.set("seq", 0);
				// 标段名称
				myTenderEntry.set("sectionname", projectSection.get("sectionname"));
				// 投标类型
				myTenderEntry.set("sectionstatus", MyTenderStatus.APPLIED);
				myTenderEntryColl.add(myTenderEntry);
			}
			// The collection is attached to the bill before the save.
			myTender.set("entry", myTenderEntryColl);
			// 保存单据
			SaveServiceHelper.save(new DynamicObject[] { myTender });
		} else {// 存在则更新我的投标单,子单据体
			// Existing bill: chosen sections already on the bill are updated in place and new ones
			// appended, so entries for sections not chosen this time stay on the bill.
			EntityType myTenderEntryEntityType = mytenderType.getAllEntities().get("entry");
			// The bill is loaded again with all its fields, because existingMyTender was loaded with only
			// a few and saving it would work on a partial object.
			DynamicObject myTender = BusinessDataServiceHelper.loadSingle(existingMyTender.getPkValue(), "ten_mytender");
			myTender.set("tenderer", RequestContext.get().getUserId());// 投标人
			DynamicObjectCollection entryColl = myTender.getDynamicObjectCollection("entry");// 标段分录
			// Existing entries are indexed by section name, not id; if two entries share a name
			// the later one wins, and entries without a section are not indexed, so they are never
			// reused.
			Map<String, DynamicObject> entryMap = new HashMap<>();
			// entrySize is the next seq for appended entries, e.g. a bill with 3 entries gives new
			// entries seq 3, 4 and so on.
			int entrySize = entryColl.size();
			if (!CollectionUtils.isEmpty(entryColl)) {
				for (DynamicObject entry : entryColl) {
					DynamicObject projectSection = entry.getDynamicObject("projectsection");
					if (projectSection != null) {
						entryMap.put(projectSection.getString("sectionname"), entry);
					}
				}
			}
			DynamicObject myTenderEntry = null;
			for (int i = 0; i < sectionList.size(); i++) {
				DynamicObject projectSection = projectSectionMap.get(Long.parseLong(sectionList.get(i)));
				String sectionName = projectSection.getString("sectionname");
				// With nothing indexed, every chosen section gets a fresh row from addNew, which
				// also places it in entryColl.
				if (!CollectionUtils.isEmpty(entryMap)) {
					DynamicObject oldEntry = entryMap.get(sectionName);
					if (oldEntry != null) {
						myTenderEntry = oldEntry;
					} else {
						// 存在分录，且新标段不存在于分录内层，则进行新增
						myTenderEntry = entryColl.addNew();
					}
				} else {
					// 不存在分录，新增
					myTenderEntry = entryColl.addNew();
				}
				// 标段
				myTenderEntry.set("projectSection", projectSection);
				// 序号: an existing entry keeps its own
				if (myTenderEntry != entryMap.get(sectionName)) {
					myTenderEntry.set("seq", entrySize++);
				}
				// 标段名称
				myTenderEntry.set("sectionname", projectSection.get("sectionname"));
				// 投标类型
				myTenderEntry.set("sectionstatus", MyTenderStatus.APPLIED);
			}
			// The reloaded bill, with its updated and appended entries, is what gets saved.
			SaveServiceHelper.save(new DynamicObject[] { myTender });
		}
	}

	/**
	 * 根据供应商id和项目id更新投标项目中的邀请状态
	 * @param bidProjectId
	 * @param supplierId
	 * @param isRebm
	 */
	protected void updateBidProjectByReject(Object bidProjectId, String supplierId, boolean isRebm) {
		// isRebm picks which project entity is loaded; both are read through the same
		// bidrollsection and supplierentry structure.
		String projectEntityName = isRebm ? "rebm_project" : "bid_project";
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, projectEntityName);
		DynamicObjectCollection sectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
		// Every roll section is scanned, so the supplier is marked REJECTED in each section where
		// it appears; rows without a supplier are skipped.
		for (DynamicObject sectionEntry : sectionEntryColl) {
			DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
			for (DynamicObject supplierEntry : supplierEntryColl) {
				DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
				if (null == supplier) {
					continue;
				}
				// The row's supplier pk is compared as a string with the given supplierId.
				if (supplier.getPkValue().toString().equals(supplierId)) {
					supplierEntry.set(LABEL_INVITATIONSTATUS, "REJECTED");
				}
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { bidProject });
	}


	/**
	 * 拒绝邀请变更邀请单投标设置里的邀请状态为 “拒绝”
	 *
	 * @param invitation  邀请单信息
	 * @param supplierId  供应商的ID
	 * @return 已经确认状态，不允许拒绝邀请
	 */
	@Override
	public boolean rejectInvitation(DynamicObject invitation, String supplierId) {
		// 拒绝邀请,投标单相关状态变更
		Object bidProjectId = invitation.get("bidproject");

		// One filter on the bidproject field serves the supplier invitation query, whichever of
		// the two entity names is chosen below.
		QFilter[] bidProjectFilter = new QFilter[] { new QFilter("bidproject", QCP.equals, bidProjectId) };

		DynamicObject bidProjectLoadSingle = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project",
				"entitytypeid");
		String supplierInvitationEntityName = "";
		// The project is loaded as bid_project with only entitytypeid; any type other than
		// bid_project counts as rebm and switches every entity name below to its rebm_
		// counterpart.
		boolean isRebm = !"bid_project".equals(bidProjectLoadSingle.getString("entitytypeid"));

		if (!isRebm) {
			supplierInvitationEntityName = "bid_supplierinvitation";
		} else {
			supplierInvitationEntityName = "rebm_supplierinvitation";
		}

		DynamicObject[] bidSupplierInvitations = BusinessDataServiceHelper.load(supplierInvitationEntityName,
				"bidsection,supplierentry,supplierentry.invitationstatus,supplierentry.suppliercontact,"
						+ "supplierentry.isrecommend,supplierentry.supplier,supplierentry.contactphone,supplierentry.email,supplierentry.address,supplierentry.fax,supplierentry.invitation",
				bidProjectFilter);
		// 当前系统登用户语言
		Lang lang = RequestContext.get().getLang();
		// Each supplier invitation list of the project is scanned section by section; a row
		// matches when both its supplier id and its invitation id equal the given ones.
		for (DynamicObject bidSupplierInvitation : bidSupplierInvitations) {
			DynamicObjectCollection bidSectionColl = bidSupplierInvitation.getDynamicObjectCollection("bidsection");

			for (int i = 0; i < bidSectionColl.size(); i++) {
				DynamicObject bidSection = bidSectionColl.get(i);
				DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplierEntry : supplierEntryColl) {
					DynamicObject supplier = (DynamicObject) supplierEntry.get("supplier");
					DynamicObject supplierEntryInvitation = (DynamicObject) supplierEntry.get("invitation");
					// Rows with no invitation are skipped before the supplier is read.
					if (supplierEntryInvitation == null) {
						continue;
					}
					// 更新据邀请人和邀请的供应商信息，更新供应商的状态
					if (supplierId.equals(supplier.getString("id"))
							&& invitation.getString("id").equals(supplierEntryInvitation.getString("id"))) {
						// 判断当前状态是否为已确认
						if (!"UNCONFIRM".equals(supplierEntry.get(LABEL_INVITATIONSTATUS).toString())) {
							// Returning here leaves the current list, the invitation and the
							// project unsaved.
							return false;
						}
						// 拒绝邀请
						supplierEntry.set(LABEL_INVITATIONSTATUS, "REJECTED");
						// A rejected row is also marked as not recommended.
						supplierEntry.set("isrecommend", Boolean.FALSE);
					}
				}
			}
			// Each list is saved after its sections are scanned, even when none of its rows
			// matched.
			SaveServiceHelper.save(new DynamicObject[] { bidSupplierInvitation });
		}

		// The invitation is found through the supplierentry.id value of the given invitation
		// object, so that object must carry the entry row id.
		QFilter[] supplierFilter = new QFilter[] {
				new QFilter("supplierentry.id", QCP.equals, invitation.get("supplierentry.id")) };
		String invitationEntityName = "";
		if (!isRebm) {
			invitationEntityName = "bid_invitation";
		} else {
			invitationEntityName = "rebm_invitation";
		}
		DynamicObject bidInvitation = BusinessDataServiceHelper.loadSingle(invitationEntityName,
				"id,supplierentry.invitationstatus,confirmman,confirmdate", supplierFilter);
		if (bidInvitation != null) {
			// 邀请单分录
			DynamicObjectCollection supplierEntryColl = (DynamicObjectCollection) bidInvitation.get("supplierentry");
			for (int i = 0; i < supplierEntryColl.size(); i++) {
				DynamicObject item = supplierEntryColl.get(i);
				if (invitation.get("supplierentry.id").equals(item.get("id"))) {
					// The same guard as above: only an UNCONFIRM row may be rejected; otherwise
					// false is returned and the invitation and project are not saved.
					if (!"UNCONFIRM".equals(item.get(LABEL_INVITATIONSTATUS).toString())) {
						return false;
					}
					// The language chooses between REJECTED and INVIATIONREJECTED, in the same way
					// the accept path chooses its status.
					if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
						item.set(LABEL_INVITATIONSTATUS, "REJECTED");
					} else {
						item.set(LABEL_INVITATIONSTATUS, "INVIATIONREJECTED");
					}
					// 确认人、确认时间
					item.set("confirmman", RequestContext.get().getUserId());
					item.set("confirmdate", new Date());
				}
			}
			SaveServiceHelper.save(new DynamicObject[] { bidInvitation });
		}

		//更新投标单据中投标邀请状态为已拒绝状态
		updateBidProjectByReject(bidProjectId, supplierId,isRebm);
		// true is reached when no matching row was found outside UNCONFIRM, which includes the
		// case where no row matched at all.
		return true;
	}

	/**
	 * 接受邀请后更新潜在供应商名单的邀请接受状态和相应的投标内容
	 *
	 * @param supplierId
	 * @param data
	 * @param sectionList
	 * @param projectSectionMap
	 */
	protected void updateSupplierInvitation(Long supplierId, DynamicObject data, List<String> sectionList,
			Map<Long, DynamicObject> projectSectionMap) {
		Object contacts = data.get(CONTACTS);
		Object invitationId = data.get("invitationid");
		Object phone = data.get(PHONE);
		Object address = data.get(ADDRESS);
		Object fax = data.get(FAX);
		Object email = data.get(EMAIL);
		Object note = data.get(NOTE);
		Object instruction = data.get(INSTRUCTION);

		// The project id comes from data's bidproject and must parse as a long.
		String projectId = data.get(BIDPROJECT).toString();

		// Lists whose billstatus is XX are left out; only bid_supplierinvitation is queried here,
		// while the reject path picks the rebm_ entity by project type.
		QFilter[] bidProjectFilter = new QFilter[] { new QFilter(BIDPROJECT, QCP.equals, Long.parseLong(projectId)),
				new QFilter("billstatus", QCP.not_equals, "XX") };

		DynamicObject[] bidSupplierInvitationObject = BusinessDataServiceHelper.load("bid_supplierinvitation",
				"entitytypeid,bidsection,supplierentry,supplierentry.invitationstatus,"
						+ "supplierentry.suppliercontact,supplierentry.contactphone,supplierentry.email,"
						+ "supplierentry.address,supplierentry.fax,supplierentry.supplier,"
						+ "supplierentry.invitation,supplierentry.invitationuser,"
						+ "supplierentry.instruction,supplierentry.note,supplierentry.attachment,supplierentry.invitefile,"
						+ "supplierentry.isrecommend,bidsection.sectionname",
				bidProjectFilter);
		// 看当前供应商接受了哪些标段
		List<String> sectionNameList = new ArrayList<String>();
		// Chosen section ids are turned into section names, and ids missing from the map are
		// dropped; rows are matched by name below, so sections that share a name are treated
		// alike.
		if (null != sectionList && sectionList.size() > 0) {
			for (String sectionId : sectionList) {
				DynamicObject projectSection = projectSectionMap.get(Long.valueOf(sectionId));
				if (null != projectSection) {
					sectionNameList.add(projectSection.getString("sectionname"));
				}
			}
		}
		if (bidSupplierInvitationObject != null && bidSupplierInvitationObject.length > 0) {
			// The register file is looked up by type invitation together with supplier, project
			// and invitation id, so invitationId in data must parse as a long.
			DynamicObject registerInviteFile = BusinessDataServiceHelper.loadSingle("ten_register_invite_file", "id",
					new QFilter[] { new QFilter("type", QCP.equals, "invitation"),
							new QFilter("supplierId", QCP.equals, supplierId),
							new QFilter("bidprojectid", QCP.equals, Long.parseLong(projectId)),
							new QFilter("invitationid", QCP.equals, Long.parseLong(invitationId.toString()))
					});
			int attachmentCount = 0;
			if (registerInviteFile != null){
				// 根据 attachmentpanelap 标识校验是否包含补充资料
				List<Map<String, Object>> attachmentList =
						AttachmentServiceHelper.getAttachments("ten_register_invite_file",
								registerInviteFile.getPkValue(), "attachmentpanelap");
				// The count stays 0 when there is no register file or its attachmentpanelap panel
				// holds no attachments.
				if (!CollectionUtils.isEmpty(attachmentList)){
					// 得到附件数
					attachmentCount = attachmentList.size();
				}
			}
			for (DynamicObject bidSupplierInvitation : bidSupplierInvitationObject) {
				DynamicObjectCollection bidSectionCollection = bidSupplierInvitation.getDynamicObjectCollection("bidsection");
				for (int i = 0; i < bidSectionCollection.size(); i++) {
					DynamicObject bidSectionDynamicObject = bidSectionCollection.get(i);
					DynamicObjectCollection supplierEntryCollection = bidSectionDynamicObject.getDynamicObjectCollection("supplierentry");
					for (int k = 0; k < supplierEntryCollection.size(); k++) {
						DynamicObject supplierEntryDynamicObject = supplierEntryCollection.get(k);
						DynamicObject supplierItem = (DynamicObject) supplierEntryDynamicObject.get("supplier");
						DynamicObject invitation = (DynamicObject) supplierEntryDynamicObject.get("invitation");
						if (invitation == null) {
							continue;
						}
						// Only rows of this supplier that point to the same invitation are
						// changed.
						if (supplierId.toString().equals(supplierItem.getString("id")) && invitationId.toString().equals(invitation.getString("id"))) {
							// 有选中的标段时，未选中的标段视为供应商拒绝了邀请
							if (sectionNameList.size() > 0 && !sectionNameList.contains(bidSectionDynamicObject.getString("sectionname"))) {
								supplierEntryDynamicObject.set(LABEL_INVITATIONSTATUS, "REJECTED");
								supplierEntryDynamicObject.set("isrecommend", Boolean.FALSE);
							} else { // 更新供应商的状态
								supplierEntryDynamicObject.set(LABEL_INVITATIONSTATUS, "ACCEPTED");
								supplierEntryDynamicObject.set("isrecommend", Boolean.TRUE);
								supplierEntryDynamicObject.set("suppliercontact", contacts);
								supplierEntryDynamicObject.set("contactphone", phone);
								supplierEntryDynamicObject.set("email", email);
								supplierEntryDynamicObject.set("address", address);
								supplierEntryDynamicObject.set("fax", fax);
								supplierEntryDynamicObject.set("invitationuser", RequestContext.get().getUserId());
								supplierEntryDynamicObject.set(NOTE, note);
								supplierEntryDynamicObject.set(INSTRUCTION, instruction);
								// invitefile receives the number of attachments found, the same
								// count on every accepted row.
								supplierEntryDynamicObject.set("invitefile", attachmentCount);
							}

						}
					}
				}
				// Each list is saved separately after all its sections are handled.
				SaveServiceHelper.save(new DynamicObject[] { bidSupplierInvitation });
			}
		}
	}

	/**
	 * 更新投标单据，供应商接受邀请
	 *  更新供应商的邀请状态和联系信息
	 * @param supplierId 供应商ID
	 * @param data 联系信息和联系方式等
	 * @param sectionList 选中的标段
	 * @param projectSectionMap 所有的标段数据
	 */
	protected void updateBidProjectInvitation(Long supplierId, DynamicObject data, List<String> sectionList,
			Map<Long, DynamicObject> projectSectionMap) {
		Object contacts = data.get(CONTACTS);
		Object phone = data.get(PHONE);
		Object address = data.get(ADDRESS);
		Object fax = data.get(FAX);
		Object email = data.get(EMAIL);
		// 看当前供应商接受了哪些标段
		List<String> sectionNameList = new ArrayList<String>();
		if (null != sectionList && sectionList.size() > 0) {
			for (String sectionId : sectionList) {
				DynamicObject projectSection = projectSectionMap.get(Long.valueOf(sectionId));
				if (null != projectSection) {
					sectionNameList.add(projectSection.getString("sectionname"));
				}
			}
		}
		// 更新投标项目内供应商的接受状态
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(data.get(BIDPROJECT), "bid_project");
		DynamicObjectCollection sectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
		for (DynamicObject sectionEntry : sectionEntryColl) {
			DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
			for (DynamicObject supplierEntry : supplierEntryColl) {
				DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
				if (null == supplier) {
					continue;
				}
				if (supplierId.toString().equals(supplier.getPkValue().toString())) {
					// 有选中的标段时，未选中的标段视为供应商拒绝了邀请
					if (sectionNameList.size() > 0 && !sectionNameList.contains(sectionEntry.getString("rollsectionname"))) {
						supplierEntry.set(LABEL_INVITATIONSTATUS, "REJECTED");
					} else {
						// 更新供应商的状态
						supplierEntry.set(LABEL_INVITATIONSTATUS, "ACCEPTED");
						supplierEntry.set("suppliercontact", contacts);
						supplierEntry.set("contactphone", phone);
						supplierEntry.set("email", email);
						supplierEntry.set("address", address);
						supplierEntry.set("fax", fax);
					}
				}
			}
		}
		// The project is saved once, after every roll section has been updated.
		SaveServiceHelper.save(new DynamicObject[] { bidProject });
	}

}
