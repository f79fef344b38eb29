/*
 * Writes a submitted online bid back into the related bid-opening, file and my-tender records, and
 * can also create a missing bid-opening record. confirmBid drives the write-back. It switches
 * current-round PRETENDERED sections to TENDERED and loads the detail rows of those sections. For
 * every active bid-opening of the project it calls saveBidOpenData and then copyFileToBidOpen.
 * After that it saves the online bid, calls updateMyTenderStatus and notifies project members
 * through sendMessageToMember. The entity-name prefix of the bid project, "bid" or "rebm", selects
 * the entity names, how suppliers are looked up and which rebm-only fields are handled.
 * isGenerateBidOpen is independent: it asks the bid-open service to create a bid-opening when the
 * project's bid mode requires one and none exists.
 */
package kd.scm.ten.formplugin.util;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.ten.common.util.AppIdUtil;

public class ConfirmBidUtil {

	/**
	 * Service instance used only by isGenerateBidOpen to create a bid-opening for a project.
	 */
	private IBidOpenService bidOpenService = new BidOpenServiceImpl();

	/**
	 * 投标保存后，反写多轮次竞价投标信息
	 * 
	 * @param onlineBidData 线上投标
	 */
	public synchronized void confirmBid(DynamicObject onlineBidData) {

		BizLog.log("投标反写数据开始");
		DynamicObject bidProject = onlineBidData.getDynamicObject("bidproject");
		// The app id is the entity type id up to its first underscore, so a project of type
		// "rebm_project" gives "rebm". The project is then reloaded in full from that app's
		// project entity, because sendMessageToMember later reads its memberentity entries.
		String appId = bidProject.getString("entitytypeid").split("_")[0]; // 应用标识
		bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), appId + '_' + "project");

		// Collects only the sections this save submits: entries flagged as current round that are
		// still PRETENDERED. They are switched to TENDERED here in memory and persisted when
		// onlineBidData is saved below.
		List<String> currentSectionList = new ArrayList<>();
		DynamicObjectCollection sectionEntryCol = onlineBidData.getDynamicObjectCollection("sectionentry");
		for (DynamicObject sectionEntry : sectionEntryCol) {
			String sectionStatus = sectionEntry.getString("sectionstatus");
			String sectionName = sectionEntry.getString("sectionname");
			Boolean currentRoundFlag = sectionEntry.getBoolean("currentroundflag");
			if (currentRoundFlag && MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
				sectionEntry.set("sectionstatus", MyTenderStatus.TENDERED.getValue());
				currentSectionList.add(sectionName);
			}
		}

		BizLog.log("投标反写标段信息：" + JSON.toJSONString(currentSectionList));
		// When no section qualifies, nothing else happens: no bid-opening, detail, my-tender or
		// online-bid save and no message.
		if (!CollectionUtils.isEmpty(currentSectionList)) {
			String onlineBidDetailSelectProperties = "billstatus,sectionname,sectionstatus,projectmanage,"
					+ "tenderprice,pricevat,tax,notaxtenderprice,rate,"
					+ "illustration,workday,onlinebidid,supplierdetail,"
					+ " purentrycontent, purentryproject,materialid,"
					+ "materialdes,qty, inclutaxprice,inclutaxamount,"
					+ "bd_taxrate,taxrate, taxamount,excepttaxamount,costrate,resourceitem";

			// The supplier comes from the current login for the two known apps. For any other app
			// id it stays null, so the two write-back methods add no detail map entries for it.
			DynamicObject supplier = null;
			if ("bid".equals(appId)) {
				supplier = SupplierUtil.getSupplier();
			} else if ("rebm".equals(appId)) {
				supplier = SupplierUtil.getRESMSupplier();
			}

			// Loads only this online bid's detail rows for the sections switched above. The field
			// list covers both the supplier-entry write-back and the creation of new
			// supplierdetail lines.
			DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(
					AppIdUtil.getTenAppId(appId) + '_' + "online_bid_detail", onlineBidDetailSelectProperties,
					new QFilter[] { new QFilter("onlinebidid", "=", onlineBidData.getPkValue()),
							new QFilter("sectionname", "in", currentSectionList) });

			// Bid-openings of the project with any billstatus other than the three excluded codes,
			// sorted oldest first. Because of that order, bidOpenArray[0], used for the message,
			// is the earliest created.
			DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(appId + '_' + "bidopen",
					"id, bidsection, bidsection.sectionname, "
							+ "supplierentry, supplierentry.supplier",
					new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()),
							new QFilter("billstatus", "not in",
									new String[] { "X", "XX", "J" }) },
					"createtime asc");

			// 判断是否存在对应开标单，true分存储查找分录，存储开标信息；false则只重置投标信息，不存储开标信息；
			boolean existBidOpenFlag = bidOpenArray != null && bidOpenArray.length > 0;
			// Each bid-opening gets its prices written first and its files copied second.
			// saveBidOpenData reloads and saves its own copy, while copyFileToBidOpen reads the
			// section primary keys from the array entry loaded above.
			if (existBidOpenFlag) {
				for (int i = 0; i < bidOpenArray.length; i++) {
					// 反写投标的开标
					saveBidOpenData(appId, onlineBidData, onlineBidDetailArray, bidOpenArray[i], supplier);
					BizLog.log("投标反写开标单成功：" + bidOpenArray[i].getPkValue());
					copyFileToBidOpen(appId, bidOpenArray[i], onlineBidData, onlineBidDetailArray, supplier);
					BizLog.log("投标反写开标单附件成功：" + bidOpenArray[i].getPkValue());
				}
			}

			// This save also persists the section statuses changed in the loop at the top, so it
			// must stay after that loop.
			onlineBidData.set("tenderstatus", MyTenderStatus.TENDERED.getValue()); // 投标
			onlineBidData.set("biddate", new Date()); // 投标日期
			SaveServiceHelper.save(new DynamicObject[] { onlineBidData });
			// The my-tender record is updated from the section names of the detail rows, not from
			// currentSectionList.
			updateMyTenderStatus(onlineBidData, onlineBidDetailArray);// 反写我的投标
			// 投标成功后向项目负责人、相关业务人员发送消息通知
			if (existBidOpenFlag) {
				// The notification refers to a bid-opening, so it is sent only when one was found,
				// and only for the first.
				sendMessageToMember(appId, onlineBidData, bidOpenArray[0], bidProject);
				BizLog.log("投标发送信息成功：" + onlineBidData.getPkValue());
			}
		}
	}

	/**
	 * 当开标单为空时，新增开标单， 开标单保存，触发保存开标数据
	 * 
	 * @param onlineBidData 线上投标
	 */
	public void isGenerateBidOpen(DynamicObject onlineBidData) {
		// Only the bidmode.bidopen flag of the project is read. The form ids come from
		// FormTypeConstants for this class, not from an app prefix as in confirmBid.
		DynamicObject bidProject = (DynamicObject) onlineBidData.get("bidproject");
		bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
				FormTypeConstants.getFormConstant("project", this.getClass()), "bidmode.bidopen,bidmode.biddecision");
		DynamicObject bidMode = (DynamicObject) bidProject.get("bidmode");
		Boolean isBidOpen = bidMode.getBoolean("bidopen");

		// Unlike confirmBid, this lookup has no billstatus filter, so a bid-opening in any status
		// prevents a new one from being created.
		DynamicObject bidopen = BusinessDataServiceHelper.loadSingle(
				FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id,bidsection,bidsection.sectionname",
				new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()) });
		if (isBidOpen && bidopen == null) {
			bidOpenService.saveBidOpen((Long) bidProject.getPkValue(), true);
		}
	}

	/**
	 * 反写开标信息
	 * 
	 * @param onlineBid
	 * @param onlineBidDetailArray
	 * @param bidOpen
	 */
	public void saveBidOpenData(String appId, DynamicObject onlineBid, DynamicObject[] onlineBidDetailArray,
			DynamicObject bidOpen, DynamicObject supplier) {
		// With no detail rows nothing is written or saved, and no tender record is created.
		if (onlineBidDetailArray == null || onlineBidDetailArray.length <= 0) {
			return;
		}

		// supplierMap holds the supplier keys, as strings, that the current login may act for. For
		// "bid" these are all suppliers linked to the user; for "rebm" only the passed supplier;
		// for any other app it stays empty. In both branches the bid-opening is reloaded in full
		// so every entry can be written and saved, since the caller's copy carries only a few
		// fields.
		Map<String, DynamicObject> supplierMap = new HashMap<>();
		if ("bid".equals(appId)) { // 招采通则有可能同一个登录用户关联了多个供应商
			bidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(),
					EntityMetadataCache.getDataEntityType("bid_bidopen"));
			DynamicObject[] supplierByUser = SupplierUtil.getSupplierByUser();
			for (DynamicObject tempSupplier : supplierByUser) {
				supplierMap.put(tempSupplier.getPkValue().toString(), tempSupplier);
			}
		} else if ("rebm".equals(appId)) {
			bidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(), "rebm_bidopen");
			supplierMap.put(supplier.getPkValue().toString(), supplier);

		}

		BizLog.log("投标反写开标单id：" + bidOpen.getPkValue());
		List<String> sectionNameList = new ArrayList<>();// 本次投标包含的标段
		// 1.先将本租户下，该项目的投标信息中关于本供应商需要的投标数据 更新投标信息
		HashMap<String, DynamicObject> onlineBidDetailMap = new HashMap<>(); // 新建的开标数据与投标明细做元素关联
		// Keys are "section_supplierId", the same shape as the key built in the supplier-entry
		// loop below, so section "S1" with supplier id 1001 gives "S1_1001". Only the passed
		// supplier is used, and nothing is added when it is null. Every detail row is still marked
		// TENDERED with billstatus B and saved at the end.
		for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
			String sectionName = onlineBidDetail.getString("sectionname");
			if (supplier != null) {
				String key = sectionName + "_" + supplier.getString("id");
				onlineBidDetailMap.put(key, onlineBidDetail);
				sectionNameList.add(sectionName);
			}
			onlineBidDetail.set("onlinebidid", onlineBid.getPkValue());
			onlineBidDetail.set("sectionstatus", "TENDERED");
			onlineBidDetail.set("billstatus", "B");
		}
		String onlineBidDetailFormId = AppIdUtil.getTenAppId(appId) + '_' + "online_bid_detail";
		// The invitation attachments belong to the online bid header, so every matched supplier
		// entry gets the same tender-file count.
		List<Map<String, Object>> inviteFileList = AttachmentServiceHelper
				.getAttachments(AppIdUtil.getTenAppId(appId) + '_' + "online_bid", onlineBid.getPkValue(), "inviteattachment");
		// 2.更新开标单信息
		// 2.1 更新供应商分录 bidOpen，supplierentry
		DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
		for (int i = 0; i < bidSectionColl.size(); i++) {// 标段loop
			DynamicObject bidSection = bidSectionColl.get(i);
			// 供应商分录
			String sectionName = bidSection.getString("sectionname");
			DynamicObjectCollection supplierEntryColl = bidSection
					.getDynamicObjectCollection("supplierentry");

			// A supplier entry is updated only when its supplier is one the user may act for and a
			// detail row exists for this section and that supplier's id.
			for (int j = 0; j < supplierEntryColl.size(); j++) {// 供应商loop
				DynamicObject supplierEntry = supplierEntryColl.get(j);
				DynamicObject bidOpenSupplier = supplierEntry.getDynamicObject("supplier");
				boolean flag = supplierMap.containsKey(bidOpenSupplier.getPkValue().toString());
				// The login IP is stored on the entry and is also used in the illegal-bid check
				// below.
				String ip = IsIllegalBidUtil.getLoginIp();

				String key = sectionName + "_" + bidOpenSupplier.getString("id");
				DynamicObject tempOnlineBidDetail = onlineBidDetailMap.get(key);

				if (flag && tempOnlineBidDetail != null) {// loop到与投标关联供应商的一致的供应商
					//技术文件
					List<Map<String, Object>> techFileList = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId, tempOnlineBidDetail.getPkValue(), "techattachment");
					//商务资料
					List<Map<String, Object>> busFileList = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId, tempOnlineBidDetail.getPkValue(), "busattachment");
					//其他文件
					List<Map<String, Object>> otherFileList = AttachmentServiceHelper.getAttachments(onlineBidDetailFormId, tempOnlineBidDetail.getPkValue(), "otherattachment");
					supplierEntry.set("supplier_istender", true); // 是否投标
					supplierEntry.set("supplier_tenderdate", new Date()); // 投标日期
					supplierEntry.set("supplier_isfrombackbid", true);
					supplierEntry.set("supplier_revokebidnumber", onlineBid.getInt("revokebidnumber"));
					supplierEntry.set("supplier_manager", tempOnlineBidDetail.get("projectmanage")); // 项目经理
					supplierEntry.set("supplier_tenderprice", tempOnlineBidDetail.get("tenderprice")); // 投标金额
					supplierEntry.set("supplier_taxrate",
							tempOnlineBidDetail.getBigDecimal("pricevat")); // 增值税
					// The online rate is a percentage and the bid-opening stores a fraction, so
					// 12.5 becomes 0.125. Dividing by 100 always terminates, so this BigDecimal
					// divide without a scale does not throw.
					supplierEntry.set("supplier_rate", tempOnlineBidDetail.getBigDecimal("rate")
							.divide(new BigDecimal("100"))); // 点率 线上是100 这里是1
					supplierEntry.set("supplier_illustration", tempOnlineBidDetail.get("illustration")); // 备注
					supplierEntry.set("supplier_workday", tempOnlineBidDetail.get("workday")); // 工期
					supplierEntry.set("supplier_ip", ip); // 操作IP
					//招标文件数量：
					supplierEntry.set("supplier_tenfile",inviteFileList.size());
					//其他文件数量：
					supplierEntry.set("supplier_otherfile",otherFileList.size());
					//技术文件数量：
					supplierEntry.set("supplier_techfile",techFileList.size());
					//商务文件数量
					supplierEntry.set("supplier_comfile",busFileList.size());
					//检查非法投标并设置开标单(supplierentry中)是否非法投标字段
					DynamicObject bidProject = onlineBid.getDynamicObject("bidproject");
					// The check uses the passed supplier's id, the project id, the section name
					// and the IP against the app's tenderrecord entity.
					boolean isIllegalBid = IsIllegalBidUtil.isIllegalBidInOpen((Long)supplier.getPkValue(),
							(Long)bidProject.getPkValue(),sectionName,ip,appId + '_' + "tenderrecord");

					supplierEntry.set("isillegalbid", isIllegalBid);
					// 交易人员设置为当前用户
					supplierEntry.set("tender", RequestContext.get().getCurrUserId());
					// The tender-record cell shows the localized text loaded under resource key
					// ConfirmBidUtil_0.
					supplierEntry.set("tenderrecord",
							ResManager.loadKDString("查看", "ConfirmBidUtil_0", "scm-ten-formplugin", new Object[0]));
					supplierEntry.set("supplier_pricevat",tempOnlineBidDetail.get("tax"));
					supplierEntry.set("supplier_exceptvat",tempOnlineBidDetail.get("notaxtenderprice"));// 不含税价
				}

			}
		}
		// 2.2 设置详情supplierdetail
		HashMap<String, DynamicObject> bidOpenDetailMap = new HashMap<>();
		for (DynamicObject bidOpenSectionEntry : bidOpen.getDynamicObjectCollection("bidsection")) {
			for (DynamicObject bidOpenDetailEntry : bidOpenSectionEntry
					.getDynamicObjectCollection("supplierdetail")) {
				DynamicObject bidOpenDetailSupplier = bidOpenDetailEntry.getDynamicObject("pursupplier");
				if (bidOpenDetailSupplier == null) {
					continue;
				}
				boolean flag = supplierMap.containsKey(bidOpenDetailSupplier.getPkValue().toString());
				if (!flag) {
					continue;
				}

				DynamicObject bidOpenDetailMaterial = bidOpenDetailEntry.getDynamicObject("materialid");
				String sectionName = bidOpenSectionEntry.getString("sectionname");
				String key = createKey(sectionName, bidOpenDetailEntry, bidOpenDetailMaterial, appId);
				bidOpenDetailMap.put(key, bidOpenDetailEntry);
			}
		}

		// Merges each submitted detail line into the bid-opening section with the same name. A
		// line whose key already exists gets only its price and tax fields updated; any other line
		// is appended with every field copied. The key holds no supplier, so an existing line of
		// any of the user's suppliers with the same content is the one updated.
		for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
			String sectionName = onlineBidDetail.getString("sectionname");
			for (DynamicObject bidOpenSectionEntry : bidOpen.getDynamicObjectCollection("bidsection")) {
				if (!sectionName.equals(bidOpenSectionEntry.getString("sectionname"))) {
					continue;
				}
				DynamicObjectCollection bidOpenDetailColl = bidOpenSectionEntry
						.getDynamicObjectCollection("supplierdetail");

				for (DynamicObject onlineBidSupplierDetailEntry : onlineBidDetail
						.getDynamicObjectCollection("supplierdetail")) {
					DynamicObject biddingDetailMaterial = onlineBidSupplierDetailEntry.getDynamicObject("materialid");
					String key = createKey(sectionName, onlineBidSupplierDetailEntry, biddingDetailMaterial, appId);
					if (bidOpenDetailMap.containsKey(key)) {
						// 有已有的，则仅更新价格信息
						DynamicObject bidOpenDetail = bidOpenDetailMap.get(key);
						bidOpenDetail.set("inclutaxprice",
								onlineBidSupplierDetailEntry.get("inclutaxprice"));
						bidOpenDetail.set("inclutaxamount",
								onlineBidSupplierDetailEntry.get("inclutaxamount"));
						// 增加税率、税额、销项税
						bidOpenDetail.set("taxrate",
								onlineBidSupplierDetailEntry.get("taxrate"));
						bidOpenDetail.set("taxamount",
								onlineBidSupplierDetailEntry.get("taxamount"));
						bidOpenDetail.set("excepttaxamount",
								onlineBidSupplierDetailEntry.get("excepttaxamount"));
						bidOpenDetail.set("costrate",
								onlineBidSupplierDetailEntry.get("costrate"));
						// 进项税率信息
						bidOpenDetail.set("bd_taxrate",
								onlineBidSupplierDetailEntry.get("bd_taxrate"));
					} else {
						// 没有的话就新建开标数据，并赋值，将所有的字段赋上值
						DynamicObject newSupplierDetail = bidOpenDetailColl.addNew();
						// After addNew the size already includes the new line, so with three
						// existing lines the new one gets seq 4.
						newSupplierDetail.set("seq", bidOpenDetailColl.size());
						// New lines are always attributed to the passed supplier, even when the
						// user has several suppliers.
						newSupplierDetail.set("pursupplier", supplier);
						newSupplierDetail.set("purentrycontent",
								onlineBidSupplierDetailEntry.get("purentrycontent"));
						newSupplierDetail.set("purentryproject",
								onlineBidSupplierDetailEntry.get("purentryproject"));
						newSupplierDetail.set("materialid",onlineBidSupplierDetailEntry.get("materialid"));
						newSupplierDetail.set("materialdes",onlineBidSupplierDetailEntry.get("materialdes"));
						newSupplierDetail.set("qty",onlineBidSupplierDetailEntry.get("qty"));
						newSupplierDetail.set("inclutaxprice",onlineBidSupplierDetailEntry.get("inclutaxprice"));
						newSupplierDetail.set("inclutaxamount",onlineBidSupplierDetailEntry.get("inclutaxamount"));
						//进项税率
						newSupplierDetail.set("bd_taxrate",onlineBidSupplierDetailEntry.get("bd_taxrate"));
						//销售
						newSupplierDetail.set("taxrate",
								onlineBidSupplierDetailEntry.get("taxrate"));
						newSupplierDetail.set("taxamount",
								onlineBidSupplierDetailEntry.get("taxamount"));
						newSupplierDetail.set("excepttaxamount",onlineBidSupplierDetailEntry.get("excepttaxamount"));
						newSupplierDetail.set("costrate",onlineBidSupplierDetailEntry.get("costrate"));

						// 清单信息
						if ("rebm".equals(appId)) {
							newSupplierDetail.set("listnumber",onlineBidSupplierDetailEntry.get("listnumber"));
							newSupplierDetail.set("listname",onlineBidSupplierDetailEntry.get("listname"));
							newSupplierDetail.set("resourceitem",onlineBidSupplierDetailEntry.get("resourceitem"));
						}

					}
					
				}
			}
		}
		// 保存开标
		SaveServiceHelper.save(new DynamicObject[] { bidOpen });
		// 创建投标记录
		TenderRecordUtil.createTenderRecordDataV2(onlineBid, appId, true, sectionNameList, bidOpen.getPkValue());
		// 更新投标详情
		SaveServiceHelper.save(onlineBidDetailArray);
	}

	/**
	 * Builds the match key for a detail line by joining with "|" the section name, the
	 * purentrycontent text, the material key, the purentryproject id, materialdes and, for rebm
	 * only, the resourceitem id. Missing parts become empty strings so positions stay fixed:
	 * section "A", no content, material 7, no project and description "pipe" give "A||7||pipe".
	 * Both bid-opening and online lines use it, so any change must keep both sides the same.
	 */
	public static String createKey(String sectionName, DynamicObject detailEntry, DynamicObject detailMaterial, String appId) {
		StringJoiner stringJoiner = new StringJoiner("|");
		stringJoiner.add(sectionName);
		stringJoiner.add(
				StringUtils.isEmpty(detailEntry.getString("purentrycontent")) ? "" : detailEntry.getString("purentrycontent"));
		stringJoiner.add(detailMaterial == null ? "" : detailMaterial.getPkValue().toString());
		stringJoiner.add(detailEntry.getDynamicObject("purentryproject") == null ? "" : detailEntry.getDynamicObject("purentryproject").getString("id"));
		stringJoiner.add(detailEntry.getString("materialdes") == null ? "" : detailEntry.getString("materialdes"));
		if ("rebm".equals(appId)) {
			stringJoiner.add(detailEntry.getDynamicObject("resourceitem") == null ? ""
					: detailEntry.getDynamicObject("resourceitem").getString("id"));
		}
		return stringJoiner.toString();
	}

	/**
	 * 反写我的投标
	 * 
	 * @param onlineBidData
	 * @param onlineBidDetailArray
	 * @return void
	 */

	public static void updateMyTenderStatus(DynamicObject onlineBidData, DynamicObject[] onlineBidDetailArray) {
		// Every my-tender entry whose section name appears among the detail rows is marked
		// TENDERED. The header status is then derived from all entries: PRETENDERED if any entry
		// is still PRETENDERED, otherwise TENDERED if any entry is TENDERED, otherwise UNTENDERED.
		// For example, entries [TENDERED, PRETENDERED] give PRETENDERED, and an empty entry list
		// gives UNTENDERED. The record is always loaded from ten_mytender, whatever the app.
		DynamicObject myTender = onlineBidData.getDynamicObject("mytender");
		List<String> sectionNameList = new ArrayList<>(16);
		for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
			sectionNameList.add(onlineBidDetail.getString("sectionname"));
		}
		DynamicObject myTenderObject = BusinessDataServiceHelper.loadSingle(myTender.getPkValue(),
				"ten_mytender",
				"bidproject,tenderstatus,biddingdate,entry,entry.projectsection,"
				+ "entry.sectionname,entry.sectionstatus");

		DynamicObjectCollection myTenderSectionEntryCol = myTenderObject.getDynamicObjectCollection("entry");
		for (DynamicObject myTenderEntry : myTenderSectionEntryCol) {
			String sectionName = myTenderEntry.getString("sectionname");
			if (sectionNameList.contains(sectionName)) {
				myTenderEntry.set("sectionstatus", MyTenderStatus.TENDERED);
			}
		}
		List<String> sectionStatusList = new ArrayList<>();
		for (DynamicObject myTenderSectionEntry : myTenderSectionEntryCol) {
			String sectionStatus = myTenderSectionEntry.getString("sectionstatus");
			sectionStatusList.add(sectionStatus);
		}

		if (sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue())) {
			myTenderObject.set("tenderstatus", MyTenderStatus.PRETENDERED);
		} else {
			if (!sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue())
					&& sectionStatusList.contains(MyTenderStatus.TENDERED.getValue())) {
				myTenderObject.set("tenderstatus", MyTenderStatus.TENDERED);
			} else {
				myTenderObject.set("tenderstatus", MyTenderStatus.UNTENDERED);
			}
		}
		// The bidding date is refreshed on every call, even when no entry status changed.
		myTenderObject.set("biddingdate", new Date());
		SaveServiceHelper.save(new DynamicObject[] { myTenderObject });
	}

	/**
	 * 复制文件至过程文件中（清理后复制）
	 * 
	 * @param bidOpen 目标开标
	 * @return void
	 */
	public void copyFileToBidOpen(String appId, DynamicObject bidOpen, DynamicObject onlineBidData,
			DynamicObject[] onlineBidDetailArray, DynamicObject supplier) {
		// Returns without copying anything when there are no detail rows.
		if (onlineBidDetailArray == null || onlineBidDetailArray.length <= 0) {
			return;
		}
		DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");

		// These keys are primary-key objects, unlike the string keys in saveBidOpenData. Apps
		// other than "bid" use only the passed supplier.
		Map<Object, DynamicObject> supplierMap = new HashMap<>();
		if ("bid".equals(appId)) {
			DynamicObject[] supplierByUser = SupplierUtil.getSupplierByUser();
			for (DynamicObject tempSupplier : supplierByUser) {
				supplierMap.put(tempSupplier.getPkValue(), tempSupplier);
			}

		} else {
			supplierMap.put(supplier.getPkValue(), supplier);
		}

		// Keyed by section name alone, so a later detail row of the same section replaces an
		// earlier one.
		HashMap<String, DynamicObject> onlineBidDetailMap = new HashMap<>();
		for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
			String sectionName = onlineBidDetail.getString("sectionname");
			if (supplier != null) {
				onlineBidDetailMap.put(sectionName, onlineBidDetail);
			}
		}
		String onlineBidFormId = AppIdUtil.getTenAppId(appId) + "_" + "online_bid";
		List<Map<String, Object>> inviteFileList = AttachmentServiceHelper
				.getAttachments(onlineBidFormId, onlineBidData.getPkValue(), "inviteattachment");

		String bidSupplierFileFormId = appId + '_' + "supplier_file";
		// For each section entry of a supplier the user may act for that also has a detail row,
		// the supplier's file records for that section are rebuilt. Four records are prepared:
		// technical, tender, commercial and other.
		bidSectionColl.forEach(bidSection -> {
			DynamicObjectCollection supplierEntryColl = bidSection
					.getDynamicObjectCollection("supplierentry");
			String sectionName = bidSection.getString("sectionname");

			supplierEntryColl.forEach(supplierEntry -> {
				Object supplierId = supplierEntry.getDynamicObject("supplier").getPkValue();
				DynamicObject tempSupplier = supplierMap.get(supplierId);
				if (tempSupplier == null) {
					return;
				}
				DynamicObject onlineBidDetail = onlineBidDetailMap.get(sectionName);
				if (onlineBidDetail == null) {
					return;
				}

				// Old records for this section and supplier are deleted first, so repeated submits
				// replace files instead of adding to them. The deletion happens even when no new
				// file will be saved.
				DeleteServiceHelper.delete(bidSupplierFileFormId, new QFilter[] {
						new QFilter("sectionid", "=", bidSection.getPkValue()),
						new QFilter("supplierid", "=", tempSupplier.getPkValue()) });
				DynamicObject techFile = BusinessDataServiceHelper.newDynamicObject(bidSupplierFileFormId);
				techFile.set("sectionid", bidSection.getPkValue());
				techFile.set("status", "A");
				techFile.set("supplierid", tempSupplier.getPkValue());
				techFile.set("type", "techFile");

				DynamicObject tenFile = BusinessDataServiceHelper.newDynamicObject(bidSupplierFileFormId);
				tenFile.set("sectionid", bidSection.getPkValue());
				tenFile.set("status", "A");
				tenFile.set("supplierid", tempSupplier.getPkValue());
				tenFile.set("type", "tenFile");

				DynamicObject comFile = BusinessDataServiceHelper.newDynamicObject(bidSupplierFileFormId);
				comFile.set("sectionid", bidSection.getPkValue());
				comFile.set("status", "A");
				comFile.set("supplierid", tempSupplier.getPkValue());
				comFile.set("type", "comFile");

				DynamicObject otherFile = BusinessDataServiceHelper.newDynamicObject(bidSupplierFileFormId);
				otherFile.set("sectionid", bidSection.getPkValue());
				otherFile.set("status", "A");
				otherFile.set("supplierid", tempSupplier.getPkValue());
				otherFile.set("type", "otherFile");

				// 有文件的才保存
				String onlineBidDetailFormId = AppIdUtil.getTenAppId(appId) + "_" + "online_bid_detail";
				List<Map<String, Object>> sourceFileList = AttachmentServiceHelper
						.getAttachments(onlineBidDetailFormId, onlineBidDetail.getPkValue(), "otherattachment");
				// Each record is saved only when its source attachment list is non-empty, and the
				// copy below uses the same checks, so a copy never targets a record that was not
				// saved.
				if (!sourceFileList.isEmpty()) {
					SaveServiceHelper.save(new DynamicObject[] { otherFile });
				}
				List<Map<String, Object>> techFileList = AttachmentServiceHelper
						.getAttachments(onlineBidDetailFormId, onlineBidDetail.getPkValue(), "techattachment");
				if (!techFileList.isEmpty()) {
					SaveServiceHelper.save(new DynamicObject[] { techFile });
				}
				List<Map<String, Object>> busFileList = AttachmentServiceHelper
						.getAttachments(onlineBidDetailFormId, onlineBidDetail.getPkValue(), "busattachment");
				if (!busFileList.isEmpty()) {
					SaveServiceHelper.save(new DynamicObject[] { comFile });
				}
				if (!inviteFileList.isEmpty()) {
					SaveServiceHelper.save(new DynamicObject[] { tenFile });
				}
				// The copies run in a new transaction of their own. Any error marks it for
				// rollback and is rethrown, which stops the remaining supplier entries and
				// sections. The file records saved just above are not part of this transaction.
				try (TXHandle h = TX.requiresNew()) {
					try {
						String fileFormId = appId + "_" + "supplier_file";

						if (!techFileList.isEmpty()) {// 复制技术文件
							BidFileHelper.copyFileFromAToB(onlineBidDetailFormId, onlineBidDetail.getPkValue(),
									"techattachment",
									fileFormId, techFile.getPkValue(), "attachmentpanelap");
						}
						if (!busFileList.isEmpty()) {// 复制商务文件
							BidFileHelper.copyFileFromAToB(onlineBidDetailFormId, onlineBidDetail.getPkValue(),
									"busattachment", fileFormId, comFile.getPkValue(), "attachmentpanelap");
						}
						if (!sourceFileList.isEmpty()) {// 复制其它文件
							BidFileHelper.copyFileFromAToB(onlineBidDetailFormId, onlineBidDetail.getPkValue(),
									"otherattachment", fileFormId, otherFile.getPkValue(), "attachmentpanelap");
						}
						// Invitation files come from the online bid header rather than the detail
						// row, so they are copied to the tender-file record of every matching
						// supplier entry.
						if (!inviteFileList.isEmpty()) {// 复制招标文件
							BidFileHelper.copyFileFromAToB(onlineBidFormId, onlineBidData.getPkValue(), "inviteattachment",
									fileFormId, tenFile.getPkValue(), "attachmentpanelap");
						}
					} catch (Throwable ex) {
						// 复制失败时回滚事务
						h.markRollback();
						throw ex;
					}
				}
			});
		});

	}

	/**
	 * Sends a submit notification about the bid-opening to project members, and does nothing when
	 * bidOpen is null. Two values are sent as message ids: pkId, the bid-opening id, and id, the
	 * online bid key.
	 */
	public void sendMessageToMember(String bidAppId, DynamicObject dataEntity, DynamicObject bidOpen,
			DynamicObject bidProject) {
		if (bidOpen != null) {
			Object id = bidOpen.get("id");
			HashMap<String, Object> msgParam = new HashMap<>();
			msgParam.put("pkId", id);
			msgParam.put("id", dataEntity.getPkValue());
			msgParam.put("title", null);
			msgParam.put("content", null);
			String notifyType = null;
			// The tender app id decides which set of form, entity and scene names is used; any
			// value other than "ten" falls through to the rebm set.
			if ("ten".equals(AppIdUtil.getTenAppId(bidAppId))) {
				msgParam.put("appId", "bid");
				msgParam.put("formId", "bid_bidopen");
				msgParam.put("msgentity", "ten_online_bid");
				msgParam.put("tplScene", "ten_bidding_tender_new");
				notifyType = MessageChannelUtil.getNotifyType("ten_bidding_tender_new", "ten_online_bid");
			} else {
				msgParam.put("appId", "rebm");
				msgParam.put("formId", "rebm_bidopen");
				msgParam.put("msgentity", "resp_online_bid");
				msgParam.put("tplScene", "resp_bidding_tender_new");
				notifyType = MessageChannelUtil.getNotifyType("resp_bidding_tender_new", "resp_online_bid");
			}

			// Names the two msgParam keys, formId and pkId, that were set above.
			msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
			msgParam.put("operation", "submit");
			// 发送给项目负责人和相关业务人员
			List<Long> receiveUserIds = new ArrayList<>();

			HashSet<DynamicObject> memberSet = new HashSet<>();
			// 项目成员
			DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
			// Recipients are the users of members whose comma-separated respbusiness contains one
			// of the three listed codes, plus every member flagged as director. The set collects
			// them once per user object.
			for (DynamicObject member : memberColl) {
				// 相关业务人员
				String[] values = member.getString("respbusiness").split(",");
				if (values != null && values.length > 0) {
					for (int i = 0; i < values.length; i++) {
						if ("06".equals(values[i]) || "11".equals(values[i]) || "12".equals(values[i])) {
							memberSet.add(member.getDynamicObject("user"));
						}
					}
				}
				// 项目负责人
				boolean isDirector = member.getBoolean("isdirector");
				if (isDirector) {
					memberSet.add(member.getDynamicObject("user"));
				}
			}
			if (!memberSet.isEmpty()) {
				for (DynamicObject memberUser : memberSet) {
					receiveUserIds.add(memberUser.getLong("id"));
				}
			}
			// When no member qualifies, the call is still made, with an empty recipient list.
			MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
		}
	}

}
