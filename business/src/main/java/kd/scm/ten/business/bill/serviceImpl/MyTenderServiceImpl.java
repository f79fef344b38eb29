/*
 * Reconciles each supplier's tender record with its overdue deadline and with the bid-open bills,
 * section by section. refreshMyTenderBiddingStatus runs two passes. The first turns overdue
 * pre-tendered sections into untendered ones and marks the matching bid-open supplier rows as
 * overdue abstentions. The second restores eligible untendered records, clears those overdue
 * marks, then resets their sections against the deadline and the publish invalid flags through
 * setEntrySectionStatus. Both passes pair rows by a project_section_supplier key and save through
 * updateMyTenderStatus, which derives each record's overall status from its sections.
 */
package kd.scm.ten.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.business.bill.IMyTenderService;
import kd.scm.ten.common.util.AppIdUtil;
import kd.scm.ten.common.util.CommonUtil;

/**
 * Has no fields, so every call reads and writes only through the platform service helpers and
 * nothing is carried between calls.
 */
public class MyTenderServiceImpl implements IMyTenderService {

    /**
     * 刷新投标信息的投标状态
     */
    @Override
    public void refreshMyTenderBiddingStatus(Object supplierId, String appId) {
        // 获取投标为“预投标”，且过逾期时间未登记开标的投标信息，更改投标信息对应标段为“未投标”
        DynamicObject[] toUnTenderArr = getToUnTenderData(appId, supplierId);
        // Keys are collected here so updateBidOpenUnTenderStatus can find the same project,
        // section and supplier among the bid-open supplier rows; the project ids only narrow its
        // bid-open query.
        Set<String> unTenderProjectSupplierSectionSet = new HashSet<>(); // 标段未投标
        Set<Object> unTenderBidProjectIdList = new HashSet<>();
        // getToUnTenderData returns null rather than an empty array when nothing qualifies.
        if (toUnTenderArr != null && toUnTenderArr.length > 0) {
            for (DynamicObject myTender : toUnTenderArr) {
                Object bidProjectId = myTender.getDynamicObject("bidproject").getPkValue();
                for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
                    // Only pre-tendered sections change here. In a record with sections
                    // [PRETENDERED, TENDERED, UNINVITED], only the first becomes UNTENDERED and
                    // adds a key.
                    if (myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.PRETENDERED.getValue())) {
                        myTenderEntry.set("sectionstatus", MyTenderStatus.UNTENDERED);
                        // 逾期未投标，开标录入更改开标表单数据
                        String sectionName = myTenderEntry.getString("sectionname");
                        // Key format project_section_supplier must match the key built in
                        // updateBidOpenUnTenderStatus, or the bid-open rows are never matched. The
                        // record's own supplier is used, as supplierId is null for all suppliers.
                        String key = bidProjectId + "_" + sectionName + "_" + myTender.getDynamicObject("supplier").getPkValue();
                        unTenderProjectSupplierSectionSet.add(key);
                        unTenderBidProjectIdList.add(bidProjectId);
                    }
                }
            }
        }
        // Sections are changed first so updateMyTenderStatus can recompute the overall status from
        // them before saving; a null array saves nothing.
        updateMyTenderStatus(toUnTenderArr);
        // With flag true, the collected supplier rows on bid-open bills are marked as overdue
        // untendered (type "1").
        updateBidOpenUnTenderStatus(appId, unTenderProjectSupplierSectionSet, unTenderBidProjectIdList, true);

        // 未投标且未弃标的标段，更改投标信息标段投标状态为“预投标”
        DynamicObject[] toPreTenderArr = getToPreTenderData(appId, supplierId);
        Set<String> preTenderProjectSupplierSectionSet = new HashSet<>(); // 标段预投标
        Set<Object> preTenderBidProjectSet = new HashSet<>();
        if (toPreTenderArr != null && toPreTenderArr.length > 0) {
            for (DynamicObject myTender : toPreTenderArr) {
                for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
                    // A section the supplier abstained from (untenderflag true) stays untendered;
                    // only the others are restored.
                    if (myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.UNTENDERED.getValue())
                            && !myTenderEntry.getBoolean("untenderflag")) {
                        myTenderEntry.set("sectionstatus", MyTenderStatus.PRETENDERED);
                        Object bidProjectId = myTender.getDynamicObject("bidproject").getPkValue();
                        String sectionName = myTenderEntry.getString("sectionname");
                        String key = bidProjectId + "_" + sectionName + "_" + myTender.getDynamicObject("supplier").getPkValue();
                        preTenderProjectSupplierSectionSet.add(key);
                        preTenderBidProjectSet.add(bidProjectId);
                    }
                }
            }
        }
        // With flag false, only bid-open rows whose untendertype is "1" are cleared, so
        // abstentions of other types stay in place.
        updateBidOpenUnTenderStatus(appId, preTenderProjectSupplierSectionSet, preTenderBidProjectSet, false);

        // 查询投标结果公示中各项目供应商的作废标识
        String bidPublishFormId = appId.equals("ten") ? "bid_bidpublish" : "rebm_bidpublish";
        // Loads publish bills in status P or C for the projects collected in the second pass, to
        // read each supplier's invalid flag.
        DynamicObject[] publishs = BusinessDataServiceHelper.load(
                bidPublishFormId, "billno,bidproject,billstatus,bidsection.sectionname,supplierentry.supplier,supplierentry.invalidflag",
                new QFilter[]{new QFilter("bidproject.id", "in", preTenderBidProjectSet),
                        new QFilter("billstatus", "=", "P").or(
                                new QFilter("billstatus", "=", "C"))});
        // Maps project id to a map of supplier id and invalid flag. A later publish for the same
        // project replaces the earlier one's map, and a supplier listed in several sections keeps
        // the flag from the last section read.
        Map<Long, Map<Long, String>> projectSupplierAndInvalidStatus = new HashMap<>(16);
        for (int i = 0; i < publishs.length; i++) {
            DynamicObjectCollection bidSectionColl = publishs[i].getDynamicObjectCollection("bidsection");
            DynamicObject bidProject = publishs[i].getDynamicObject("bidproject");
            Map<Long, String> supplierAndInvalidStatus = new HashMap<>();
            for (int j = 0; j < bidSectionColl.size(); j++) {
                DynamicObjectCollection supplierEntryColl = bidSectionColl.get(j)
                        .getDynamicObjectCollection("supplierentry");
                for (int k = 0; k < supplierEntryColl.size(); k++) {
                    String invalid = supplierEntryColl.get(k).getString("invalidflag");
                    DynamicObject supplier = supplierEntryColl.get(k).getDynamicObject("supplier");
                    // 供应商可能为空
                    if (supplier != null) {
                        // The cast assumes supplier primary keys are Long, which the later lookup
                        // by supplier.getLong("id") relies on.
                        supplierAndInvalidStatus.put((Long) supplier.getPkValue(), invalid);
                    }
                }
            }
            projectSupplierAndInvalidStatus.put((Long) bidProject.getPkValue(), supplierAndInvalidStatus);
        }
        // Returning only after the publish query means an empty second pass still runs that query,
        // with an empty project set.
        if (toPreTenderArr == null || toPreTenderArr.length == 0) {
            return;
        }
        // Maps each tender record's key to its project's key. The merge function keeps the first
        // value so a repeated record key does not make toMap throw.
        Map<Object, Object> tenderMap = Arrays.stream(toPreTenderArr)
                .collect(Collectors.toMap(DataEntityBase::getPkValue,
                        myTender -> myTender.getDynamicObject("bidproject").getPkValue(), (v1, v2) -> v1));
        // All referenced projects are loaded in one call by primary key rather than once per
        // record.
        DynamicObject[] bidProjectArr = BusinessDataServiceHelper.load(tenderMap.values().toArray(),
                EntityMetadataCache.getDataEntityType("bid_project"));
        Map<Object, DynamicObject> bidProjectMap = Arrays.stream(bidProjectArr).collect(Collectors.toMap(DataEntityBase::getPkValue, item -> item));
        Map<Object, DynamicObject> tenderProjectMap = new HashMap<>();
        tenderMap.entrySet().forEach(item -> {
            tenderProjectMap.put(item.getKey(), bidProjectMap.get(item.getValue()));
        });
        for (DynamicObject myTender : toPreTenderArr) {
            DynamicObject bidProject = tenderProjectMap.get(myTender.getPkValue());
            // A record whose project was not loaded is left as the earlier loop set it and is
            // still saved below.
            if (bidProject == null) {
                continue;
            }
            // An empty default means the project has no publish bill in status P or C.
            Map<Long, String> supplierAndInvalidStatusMap = projectSupplierAndInvalidStatus
                    .getOrDefault(bidProject.getPkValue(), new HashMap<>(0));
            String tenderStatus = myTender.getString("tenderstatus");
            DynamicObject supplier = myTender.getDynamicObject("supplier");
            QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
            qFilter.and(new QFilter("billstatus", "=", "O"));
            // Checked per record and passed to setEntrySectionStatus, where it matters only when
            // no deadline is configured.
            boolean isHasOpen = QueryServiceHelper.exists("bid_bidopen", qFilter.toArray());
            // When the project has publish data, sections are reset only if the supplier's flag is
            // empty or "0". A supplier missing from the publish gets null, so it is reset too. A
            // flag of "1" leaves the sections as the earlier loop set them.
            if (!supplierAndInvalidStatusMap.isEmpty()) {
                String invalid = supplierAndInvalidStatusMap.get(supplier.getLong("id"));
                if (StringUtils.isEmpty(invalid) || "0".equals(invalid)) {
                    setEntrySectionStatus(bidProject, isHasOpen, tenderStatus, myTender);
                }
            } else {
                // Without any publish data for the project, the sections are always reset.
                setEntrySectionStatus(bidProject, isHasOpen, tenderStatus, myTender);
            }
        } // for
        // 保存投标信息
        updateMyTenderStatus(toPreTenderArr);
    }

    /**
     * 更新投标信息数据状态
     */
    public void updateMyTenderStatus(DynamicObject[] toUpdateMyTenderArray) {
        // One list is reused for every record and cleared at the start of each iteration.
        List<String> sectionStatusList = new ArrayList<>();
        if (toUpdateMyTenderArray != null && toUpdateMyTenderArray.length > 0) {
            for (DynamicObject myTender : toUpdateMyTenderArray) {
                sectionStatusList.clear();
                // 获取投标信息标段分录
                DynamicObjectCollection myTenderSectionEntryCol = myTender.getDynamicObjectCollection("entry");
                for (DynamicObject myTenderSectionEntry : myTenderSectionEntryCol) {
                    String sectionStatus = myTenderSectionEntry.getString("sectionstatus");
                    sectionStatusList.add(sectionStatus);
                }
                // Priority is pre-tendered, then tendered, then untendered. [TENDERED, UNTENDERED]
                // gives TENDERED, [UNINVITED, UNTENDERED] gives UNTENDERED, and a record with no
                // sections gives UNTENDERED.
                if (sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue())) {
                    myTender.set("tenderstatus", MyTenderStatus.PRETENDERED);
                } else if (!sectionStatusList.contains(MyTenderStatus.PRETENDERED.getValue()) &&
                        sectionStatusList.contains(MyTenderStatus.TENDERED.getValue())) {
                    myTender.set("tenderstatus", MyTenderStatus.TENDERED);
                } else {
                    myTender.set("tenderstatus", MyTenderStatus.UNTENDERED);
                }
            } // end for
            // One save covers the whole array, so records whose status did not change are written
            // as well.
            SaveServiceHelper.save(toUpdateMyTenderArray);
        }
    }

    /**
     * 更新开标表单中数据
     *
     * @param flag 为true，则投标信息逾期未投标，登记开标中字段untenderflag的值为true；
     *             为false，仅对弃标类型为逾期未投标的记录清除弃标信息
     */
    public void updateBidOpenUnTenderStatus(String appId, Set<String> projectSupplierSectionSet, Set<Object> bidProjectIdList, boolean flag) {
        // Only the fields read or written below are loaded; the abstention file field is loaded
        // but left untouched.
        String selectBidOpenProperties = "id,bidproject,bidsection,bidsection.sectionname,supplierentry," +
                "supplierentry.supplier, supplierentry.supplier_isinvalid," +
                "supplierentry.untenderflag,supplierentry.untendertype," +
                "supplierentry.untenderreason, supplierentry.untenderfile";
        // The form name is built from AppIdUtil's app id for the given appId. Bills in status X or
        // XX are excluded.
        DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(AppIdUtil.getBidAppId(appId) + "_bidopen",
                selectBidOpenProperties,
                new QFilter[]{new QFilter("bidproject", "in", bidProjectIdList),
                        new QFilter("billstatus", "not in", new String[]{"X", "XX"})});
        if (bidOpenArray != null && bidOpenArray.length > 0) {
            BizLog.log("逾期未投标，开始更新开标表单上的弃标状态");
            for (DynamicObject bidOpen : bidOpenArray) {
                Object bidProjectId = bidOpen.getDynamicObject("bidproject").getPkValue();
                DynamicObjectCollection bidSectionColl = bidOpen.getDynamicObjectCollection("bidsection");
                for (DynamicObject bidSection : bidSectionColl) {
                    String sectionName = bidSection.getString("sectionname");
                    DynamicObjectCollection supplierEntryCollection = bidSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntry : supplierEntryCollection) {
                        // Each supplier row is expected to have a supplier set, because its key is
                        // read without a null check.
                        Object supplierId = supplierEntry.getDynamicObject("supplier").getPkValue();
                        Boolean supplierInvalidFlag = supplierEntry.getBoolean("supplier_isinvalid");
                        String unTenderType = supplierEntry.getString("untendertype");
                        // Must be built exactly as in refreshMyTenderBiddingStatus (project key,
                        // section name, supplier key joined by "_"), or no row will ever match.
                        String key = bidProjectId + "_" + sectionName + "_" + supplierId;
                        // Rows whose supplier is flagged invalid are skipped both when marking and
                        // when clearing.
                        if (projectSupplierSectionSet.contains(key) && !supplierInvalidFlag) {
                            if (flag) {
                                BizLog.log("逾期未投标，更新开标表单id：" + bidOpen.getPkValue()
                                        + " 标段名称：" + sectionName + " 供应商id：" + supplierId);
                                // Type "1" is the marker the clearing branch checks, so overdue
                                // marks set here are the only ones it will later undo.
                                supplierEntry.set("untendertype", "1");
                                supplierEntry.set("untenderflag", true);
                                supplierEntry.set("untenderreason", ResManager.loadKDString("逾期未投标",
                                        "OnlineBid_18", "scm-ten-formplugin",
                                        new Object[0]));
                            } else if ("1".equals(unTenderType)) {
                                BizLog.log("更新弃标信息，更新开标表单id：" + bidOpen.getPkValue()
                                        + " 标段名称：" + sectionName + " 供应商id：" + supplierId);
                                supplierEntry.set("untendertype", null);
                                supplierEntry.set("untenderflag", false);
                                supplierEntry.set("untenderreason", null);
                            }
                        }
                    }
                }
            }
            // All loaded bills are saved, including ones where no row matched.
            SaveServiceHelper.save(bidOpenArray);
        }
    }

    /**
     * 获取投标状态为“预投标”、尚未登记开标且已过逾期截止时间的投标信息
     */
    public DynamicObject[] getToUnTenderData(String appId, Object supplierId) {
        List<DynamicObject> resultList = new ArrayList<>();
        List<QFilter> toUnTenderQFilterList = new ArrayList<>();
        // Only records whose overall status is pre-tendered are loaded; a null supplierId loads
        // them for every supplier.
        toUnTenderQFilterList.add(new QFilter("tenderstatus", "=", MyTenderStatus.PRETENDERED));
        if (supplierId != null) {
            toUnTenderQFilterList.add(new QFilter("supplier", "=", supplierId));
        }
        // Any appId other than "ten" reads the resp form.
        if (!"ten".equals(appId)) {
            appId = "resp";
        }
        DynamicObject[] toUnTenderArr = BusinessDataServiceHelper.load(appId + "_mytender",
            "id,supplier,backbidtype,bidproject,tenderstatus,entry.id,entry.sectionstatus,entry.sectionname",
            toUnTenderQFilterList.toArray(new QFilter[0]));
        if (toUnTenderArr.length > 0) {
            Date date = new Date();
            for (DynamicObject myTender : toUnTenderArr) {
                String backBidType = myTender.getString("backbidtype");
                DynamicObject bidProject = myTender.getDynamicObject("bidproject");
                // Projects that already have a bid-open bill in status O are skipped, so a record
                // is never taken back once bidding has opened.
                if (!bidOpenFlag(bidProject)) { // 尚未登记开标
                    for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
                        // 获取逾期未投标的截止时间，为空说明未配置
                        Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
                        BizLog.log("投标状态更新，待投标数据: " + bidProject.getString("name") + " 截止时间： " + backDeadLineDate);
                        if (backDeadLineDate != null) {
                            // Strictly after: at exactly the deadline the record is not yet
                            // overdue.
                            int compareTo = date.compareTo(backDeadLineDate);
                            // 当前时间晚于截止时间，且标段不是未邀请
                            if (compareTo > 0 && !myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.UNINVITED.getValue())) {
                                BizLog.log("投标状态更新，新增待投标数据: " + myTender.getPkValue());
                                resultList.add(myTender);
                            }
                        }
                    }
                }
            }
        }
        // Returns null instead of an empty array, which both callers check for.
        if (!CollectionUtils.isEmpty(resultList)) {
            DynamicObject[] resultArray = new DynamicObject[resultList.size()];
            resultList.toArray(resultArray);
            return resultArray;
        }
        return null;
    }

    /**
     * 获取投标状态为“未投标”、尚未登记开标且可恢复为“预投标”的投标信息
     */
    public DynamicObject[] getToPreTenderData(String appId, Object supplierId) {
        List<DynamicObject> resultList = new ArrayList<>();
        List<QFilter> toPreTenderQFilterList = new ArrayList<>();
        // Only records whose overall status is untendered are candidates for restoring to
        // pre-tendered.
        toPreTenderQFilterList.add(new QFilter("tenderstatus", "=", MyTenderStatus.UNTENDERED));
        if (supplierId != null) {
            toPreTenderQFilterList.add(new QFilter("supplier", "=", supplierId));
        }
        if (!"ten".equals(appId)) {
            appId = "resp";
        }
        DynamicObject[] toPreTenderArr = BusinessDataServiceHelper.load(appId + "_mytender",
            "id,supplier,backbidtype,bidproject,tenderstatus,entry.sectionstatus,entry.sectionname,entry.untenderflag",
            toPreTenderQFilterList.toArray(new QFilter[0]));
        if (toPreTenderArr.length > 0) {
            Date date = new Date();
            for (DynamicObject myTender : toPreTenderArr) {
                String backBidType = myTender.getString("backbidtype");
                DynamicObject bidProject = myTender.getDynamicObject("bidproject");
                if (!bidOpenFlag(bidProject)) {
                    // Looked up once per record, unlike getToUnTenderData, which repeats the
                    // lookup for each section.
                    Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
                    BizLog.log("投标状态更新，弃标数据: " + bidProject.getString("name") + " 截止时间： " + backDeadLineDate);
                    if (backDeadLineDate != null) {
                        int compareTo = date.compareTo(backDeadLineDate);
                        // Strictly before: at exactly the deadline the record is neither restored
                        // here nor collected as overdue.
                        if (compareTo < 0) { // 当前时间早于截止时间
                            BizLog.log("投标状态更新，新增待弃标数据：" + myTender.getPkValue());
                            resultList.add(myTender);
                        }
                    } else {
                        // Without a configured deadline, the record qualifies as long as the
                        // project has no bid-open bill in status O.
                        QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
                        qFilter.and(new QFilter("billstatus", "=", "O"));
                        boolean isHasOpen = QueryServiceHelper.exists("bid_bidopen", qFilter.toArray());
                        // 没有配置逾期截止日期，且尚未登记开标
                        if (!isHasOpen) {
                            resultList.add(myTender);
                        }
                    }
                }
            }
        }
        // Returns null when empty, as getToUnTenderData does.
        if (!CollectionUtils.isEmpty(resultList)) {
            DynamicObject[] resultArray = new DynamicObject[resultList.size()];
            resultList.toArray(resultArray);
            return resultArray;
        }
        return null;
    }

    /**
     * 判断项目是否存在已开标的开标单
     */
    public static boolean bidOpenFlag(DynamicObject bidProject) {
        // Always queries the bid_bidopen form, whichever app the caller is working in.
        QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        qFilter.and(new QFilter("billstatus", "=", "O"));
        return QueryServiceHelper.exists("bid_bidopen", qFilter.toArray());
    }

    /**
     * 设置投标信息标段投标状态
     *
     * @param bidProject 招标项目
     * @param isHasOpen 是否已经登记开标
     * @param tenderStatus 总体投标状态
     * @param myTender 需要更改的投标信息
     */
    public void setEntrySectionStatus(DynamicObject bidProject, boolean isHasOpen, String tenderStatus, DynamicObject myTender) {
        // The deadline is looked up again here, so it depends on the same backbidtype and project
        // as in the data queries.
        String backBidType = myTender.getString("backbidtype");
        Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
        // 没有配置逾期截止日期
        if (backDeadLineDate == null) {
            // 尚未登记开标且总体投标状态不是“未投标”时，将未弃标且非未邀请的标段改为“预投标”
            if (!isHasOpen && !MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
                // Only sections that are neither uninvited nor abstained are reset. With no
                // deadline, not yet opened and status PRETENDERED, entries [UNINVITED, TENDERED,
                // UNTENDERED] become [UNINVITED, PRETENDERED, PRETENDERED].
                for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
                    if (!myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.UNINVITED.getValue())
                            && !myTenderEntry.getBoolean("untenderflag")) {
                        myTenderEntry.set("sectionstatus", MyTenderStatus.PRETENDERED);
                    }
                }
            }
        } else {
            // 配置了逾期截止日期
            Date date = new Date();
            // With a deadline configured, isHasOpen and tenderStatus are not consulted; only the
            // current time decides.
            for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
                if (!myTenderEntry.getString("sectionstatus").equals(MyTenderStatus.UNINVITED.getValue())
                        && !myTenderEntry.getBoolean("untenderflag")) {
                    // Earlier than the deadline gives PRETENDERED; equal or later gives
                    // UNTENDERED, matching the strict comparisons in the two data queries.
                    int compareTo = date.compareTo(backDeadLineDate);
                    // 当前时间小于截止时间
                    if (compareTo < 0) {
                        myTenderEntry.set("sectionstatus", MyTenderStatus.PRETENDERED);
                    } else {
                        myTenderEntry.set("sectionstatus", MyTenderStatus.UNTENDERED);
                    }
                }
            }
        }
    }
}
