/*
 * Drives a supplier's tender list. Each fetched page gets computed clarification and negotiation
 * flags, the query is narrowed to the user's account and suppliers, and the toolbar operations
 * (bid document download, bidding, online questions, withdrawal, clarification, negotiation,
 * abandoning) are gated by permission, status, deadline and payment checks before the matching
 * form opens. setFilter caches the chosen organisation in the page cache, and afterBindData and
 * the withdrawal branch read it back to look up the revoke system parameter. Withdrawal is split
 * across calls: beforeDoOperation validates, caches the tender key and shows a yes/no confirm, and
 * confirmCallBack revokes and notifies project members. Document download is split the same way:
 * beforeDoOperation checks payments and afterDoOperation fetches the files.
 */
package kd.scm.ten.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.formplugin.bill.util.BidHistoryUtil;
import kd.scm.ten.business.bill.IMyTenderService;
import kd.scm.ten.business.bill.ITenQuestionClarifyService;
import kd.scm.ten.business.bill.serviceImpl.ITenQuestionClarifyServiceImpl;
import kd.scm.ten.business.bill.serviceImpl.MyTenderServiceImpl;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.base.TenBaseListPlugin;
import kd.scm.ten.formplugin.util.BidRevokeUtil;
import kd.scm.ten.formplugin.util.ChargeStagePdUtil;
import kd.scm.ten.formplugin.util.OnlineBidUtil;
import kd.scm.ten.formplugin.util.PermissionUtils;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * 我的投标列表插件
 */
public class MyTenderListPlugin extends TenBaseListPlugin {

    /**
     * 不能下载标书
     */
    protected static final String IS_CANNOT_DOWN_FILE = "isCannotDownFile";
    /**
     * 批量下载标书
     */
    private static final String BTN_BATCH_DOWNLOAD = "btn_batch_download";

    /**
     * 投标
     */
    private static final String BTN_TENDER = "btn_tender";

    /**
     * 在线答疑
     */
    private static final String BTN_ONLINE_ANSWER = "btn_online_answer";

    /**
     * 撤标提示
     */
    private static final String UNSUBMITMESSAGE = "unsubmitMessage";

    /**
     * 我的投标pk缓存
     */
    private static final String MYTENDERPKCACHE = "mytenderpkcache";

    /**
     * Page-cache key for the organisation picked in the list filter. setFilter writes the org id
     * as text or null, and afterBindData and the withdrawal branch parse it back with
     * Long.parseLong when it is present.
     */
    private  static final String SelectOrgId = "selectOrgId";

    /**
     *澄清
     */
    private static final String BTN_CLARIFY = "btn_clarify";

    /**
     * 商务谈判
     */
    private static final String NEGOTIATE = "negotiate";

    /**
     * Used only by setFilter, which asks it to refresh the bidding status of each of the user's
     * suppliers before the list query runs.
     */
    IMyTenderService myTenderService = new MyTenderServiceImpl();

    /**
     * Used by the clarify branch to find an unclarified clarification for the selected project and
     * supplier; a null result stops the clarification form from opening.
     */
    ITenQuestionClarifyService questionClarifyService = new ITenQuestionClarifyServiceImpl();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args){
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so every fetched page passes through ListTender, which adds
        // the computed clearstatus and negotiatestatus values to each row before display.
        args.setListDataProvider(new ListDataProvider(){
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page is returned as is, skipping the per-row loading in ListTender.
                if (rows.isEmpty()) {
                    return rows;
                }
                return ListTender(rows);
            }
        });
    }

    /**
     * Builds a new collection from the page rows, keeping only rows whose tender record loads and
     * has a supplier; other rows drop out of the page. Each kept row issues up to three loads (the
     * tender record, a matching clarification and the negotiation records), so the page size
     * drives the query count.
     */
    private DynamicObjectCollection ListTender(DynamicObjectCollection rows) {
        Iterator<DynamicObject> tenderItem = rows.iterator();
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        // Captured once, so every row's negotiation stop time is compared against the same
        // instant.
        Date date = new Date();
        while (tenderItem.hasNext()){
            DynamicObject tender = tenderItem.next();
            DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(tender.getPkValue(),
                    TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus");
            if (dataEntity != null && dataEntity.getDynamicObject("supplier") != null){
                //投标供应商
                Object supplierId = dataEntity.getDynamicObject("supplier").getPkValue();
                //招标项目id
                Long id = (Long) tender.get("bidproject.id");
                // Looks for a clarification on this project that is still UNCLARIFIED, has its
                // deadline in the future and has is_again_bidding 0 or a space; clarifysupplier is
                // matched with a prefix LIKE, so supplier id 123 gives the pattern 123%.
                DynamicObject questionClear = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("questionclarify", this.getClass()),"id,billstatus",
                        new QFilter[] {new QFilter("bidproject.id", "=", id), new QFilter("billstatus","=", "UNCLARIFIED"), new QFilter("clarifysupplier", "like", supplierId + "%")
                                ,new QFilter("clarifydeadline", ">", new Date()) ,
                                new QFilter("is_again_bidding", "=", "0").or(new QFilter("is_again_bidding", "=", ' '))});
                if (questionClear != null){
                    tender.set("clearstatus", "UNCLARIFIED");
                }else {
                    tender.set("clearstatus", "");
                }
                String tenderStatus = tender.getString("tenderstatus");
                // A PRETENDERED row has its clearstatus set to null even when a clarification
                // matched above, so the flag only shows for other statuses.
                if (tenderStatus.equals("PRETENDERED")) {
                    tender.set("clearstatus", null);
                }
                // Only the newest negotiation, the first by createtime desc, decides the flag. It
                // must have billstatus A and a stop time after now: a stop time of 10:00 checked
                // at 09:00 gives a positive difference and marks UNNEGOTIATE. Every other case
                // sets null.
                DynamicObject[] onlieBustalk = getOnlieBustalk(id, supplierId);
                if (onlieBustalk != null && onlieBustalk.length > 0){
                    String billstatus = onlieBustalk[0].getString("billstatus");
                    if (StringUtils.equals(billstatus, "A")) {
                        Date offerstoptime = onlieBustalk[0].getDate("offerstoptime");
                        if (offerstoptime.getTime() - date.getTime() > 0){
                            tender.set("negotiatestatus", "UNNEGOTIATE");
                        }else {
                            tender.set("negotiatestatus", null);
                        }
                    }else {
                        tender.set("negotiatestatus", null);
                    }
                }else {
                    tender.set("negotiatestatus", null);
                }
                // The original row object, now carrying the two computed fields, is what goes into
                // the returned page.
                dynamicObjectCollection.add(tender);
            }
        }

        return dynamicObjectCollection;
    }

    /**
     * Loads every negotiation record for the project and supplier pair, newest first by
     * createtime, so callers read index 0 as the current one; an empty array means there is none.
     */
    public DynamicObject[] getOnlieBustalk(Object bidprojectId, Object supplierId) {
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidprojectId);
        QFilter supplierFilter = new QFilter("supplier", "=", supplierId);
        return BusinessDataServiceHelper.load(TenFormTypeConstants.getFormConstant("onlie_bustalk", this.getClass()),
                "id,offerstoptime,bustalktheme,billstatus,submituser", new QFilter[] {bidProjectFilter, supplierFilter}, "createtime desc");
    }

     /**
     * 列表绑定数据后事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Zero means no organisation is known; the revoke parameter is queried only for a non-zero
        // org.
        long orgId = 0L;
        Boolean isallowrevoke = Boolean.FALSE;
        //在采购商和供应商界面不显示
        String appid = this.getClass().getPackage().getName().split("\\.")[2];
        if (StringUtils.equals("ten",appid)){
            // Under ten the org is the first selected main organisation, or 0 when none is
            // selected, which leaves isallowrevoke false and hides the withdraw button.
            orgId = this.getMainOrgId();
        }else{
            // Elsewhere the org comes from the filter selection cached by setFilter. With no
            // cached org the button is shown without asking the system parameter.
            String selectOrgId = getPageCache().get(SelectOrgId);
            if (selectOrgId != null){
                orgId = Long.parseLong(selectOrgId);
            }else{
                isallowrevoke = Boolean.TRUE;
            }
        }
        if (orgId != 0) {
            // Reads the revoke system parameter of the mapped app (bid for ten, rebm for resp) for
            // that org; its answer alone decides visibility.
            isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(), orgId, "revoke");
        }
        if (!isallowrevoke){
            getView().setVisible(Boolean.FALSE, new String[]{"btn_unsubmit"});
        }else{
            getView().setVisible(Boolean.TRUE, new String[]{"btn_unsubmit"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Dispatches on the operation key. Each branch either cancels with a tip, opens a form
        // itself, or lets the operation go on.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        //如果没有选中行，则不进行操作
        if (selectedRows == null || selectedRows.size() == 0) {
            return;
        }

        //批量下载
        if (StringUtils.equals(operateKey, BTN_BATCH_DOWNLOAD)) {
            //权限过滤
            String appId = getView().getFormShowParameter().getAppId();
            // The permission check applies only when the form is shown under ten; other apps skip
            // it. The org is the first selected main org, or -1 when none is selected.
            if (StringUtils.equals("ten",appId)) {
                long orgId = -1;
                List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
                if(mainOrgIds != null && mainOrgIds.size() != 0){
                    orgId = mainOrgIds.get(0);
                }
                // Each operation checks its own permission item against the ten_mytender entity; a
                // denied check shows an error and cancels.
                boolean hasPermission = PermissionUtils.checkPermission("QXX0188", orgId, appId, "ten_mytender");
                if (!hasPermission){
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            //下载标书不允许多选
            if (selectedRows.size() > 1) {
                // Download works on one record, so more than one selected row cancels.
                this.getView().showTipNotification(ResManager.loadKDString("下载标书不允许多选。", "MyTenderListPlugin_1", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            //当前选中行为空则中断
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。", "MyTenderListPlugin_2", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            //通过我投的标找到投标人和投标项目
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderer,bidproject,tenderstatus,bidproject.chargingstage");
            DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
            List<Object> supplierIds = new ArrayList<>();
            // The resolved pay list form picks the supplier lookup: rebm_pay_list uses
            // getRESMSupplierByUserPkArray, anything else the general supplier list. The same ids
            // filter the payment rows and the section list.
            if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
                supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
            } else {
                supplierIds = SupplierUtil.getSupplierPkArray();
            }
            String tenderStatus = myTender.getString("tenderstatus");
            // An abandoned tender cannot download, and the payment checks below never run for it.
            if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("该投标单已做弃标，无法下载标书。",
                        "MyTenderEditPlugin_25", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            List<DynamicObject> tenderFee = new ArrayList<>();
            List<DynamicObject> margins = new ArrayList<>();
            //获取到标书费和投标保证金
            DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("pay_list", this.getClass()), "id,status,realsum,type,modifytime,paytime,sectionname", new QFilter[] {new QFilter("bidproject.id", "=", bidProject.getLong("id")), new QFilter("supplier.id", "in", supplierIds) });
            List<String> sectionNameList = CommonUtil.getUnderTenderSectionList(bidProject.getPkValue(), supplierIds);
            if (tempBidPayArray != null && tempBidPayArray.length > 0){
                List<DynamicObject> tempBidPayList = new ArrayList<>();
                for (DynamicObject tempBidPay : tempBidPayArray) {
                    String type = tempBidPay.getString("type");
                    // A margin row is dropped when its section name, or the localized default
                    // section name when empty, is in the list from
                    // CommonUtil.getUnderTenderSectionList; an empty list keeps every margin.
                    // Non-margin rows are always kept.
                    if ("1".equals(type)) {
                        String sectionName = tempBidPay.getString("sectionname");
                        if (StringUtils.isEmpty(sectionName)){
                            sectionName = ResManager.loadKDString("标段一", "MyTenderEditPlugin_14", "scm-ten-formplugin", new Object[0]);
                        }
                        if (CollectionUtils.isEmpty(sectionNameList) || !sectionNameList.contains(sectionName)){
                            tempBidPayList.add(tempBidPay);
                        }
                    }else {
                        tempBidPayList.add(tempBidPay);
                    }
                }

                if (tempBidPayList != null && tempBidPayList.size() > 0){
                    for (int i = 0; i < tempBidPayList.size(); i++) {
                        String type = tempBidPayList.get(i).getString("type");
                        if ("0".equals(type)){
                            tenderFee.add(tempBidPayList.get(i));
                        }else if ("1".equals(type)){
                            margins.add(tempBidPayList.get(i));
                        }
                    }
                }
            }

            //判断是否有标书费
            Boolean needCancel = Boolean.TRUE; // 是否需要中断操作
            // The decision starts as cancelled. Each of the four cases below (fees only, margins
            // only, both, neither) sets needCancel and tipText, and the final check cancels when
            // needCancel is true or any tip text was set.
            String tipText = ""; // 提示信息
            // Fees only: the first fee row decides. Status 0 or 4 gives the pay-the-fee tip with
            // needCancel still true, status 1 the fee-not-confirmed tip, and any other status lets
            // the download proceed.
            if (tenderFee.size() > 0 && margins.size() == 0) {
                DynamicObject firstTenderFee = tenderFee.get(0);
                if (null != firstTenderFee && ("0".equals(firstTenderFee.getString("status")) || "4".equals(firstTenderFee.getString("status")))) {
                    tipText = ResManager.loadKDString("请先缴纳标书费。", "MyTenderListPlugin_3", "scm-ten-formplugin", new Object[0]);
                } else if (null != firstTenderFee && "1".equals(firstTenderFee.getString("status"))) {
                    tipText = ResManager.loadKDString("采购方未确认标书费，请联系确认。", "MyTenderListPlugin_4", "scm-ten-formplugin", new Object[0]);
                }else{
                    needCancel = Boolean.FALSE;
                }
            }else if (tenderFee.size() == 0 && margins.size() > 0){
                // Margins only: margins block only when the charging stage needs them for
                // backbook. The loop overwrites needCancel for each margin, but a tip set by an
                // earlier margin survives. So statuses 0 then 2 leave needCancel false with a
                // non-empty tip, and the download is still cancelled.
                String chargeStatge = bidProject.getString("chargingstage");
                boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                needCancel = Boolean.FALSE;
                tipText = "";
                if (chargeFlag){
                    for (DynamicObject margin : margins) {
                        if (margin == null) {
                            continue;
                        }
                        if (("0".equals(margin.getString("status")) || "4".equals(margin.getString("status")))) {
                            needCancel = Boolean.TRUE;
                            tipText = ResManager.loadKDString("请缴纳投标保证金。", "MyTenderListPlugin_5", "scm-ten-formplugin", new Object[0]);
                        } else if ("1".equals(margin.getString("status"))) {
                            tipText = ResManager.loadKDString("采购方未确认投标保证金，请联系确认。", "MyTenderListPlugin_6", "scm-ten-formplugin", new Object[0]);
                            needCancel = Boolean.TRUE;
                        }else{
                            needCancel = Boolean.FALSE;
                        }
                    }
                }
            }else if(tenderFee.size() > 0){
                // Both present: the first fee row picks the sub-case, and margins are only looked
                // at after the fee status is known.
                DynamicObject firstTenderFee = tenderFee.get(0);
                if (null != firstTenderFee && ("0".equals(firstTenderFee.getString("status")) || "4".equals(firstTenderFee.getString("status")))) {
                    tipText = ResManager.loadKDString("请先缴纳标书费。", "MyTenderListPlugin_3", "scm-ten-formplugin", new Object[0]);
                } else if (null != firstTenderFee && "1".equals(firstTenderFee.getString("status"))) {
                    tipText = ResManager.loadKDString("采购方未确认标书费，请联系确认。", "MyTenderListPlugin_4", "scm-ten-formplugin", new Object[0]);
                    // With the fee unconfirmed, the tip already forces cancellation even though
                    // needCancel is false. When backbook charging applies, the margin loop only
                    // swaps in a combined fee-and-margin message.
                    String chargeStatge = bidProject.getString("chargingstage");
                    boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                    needCancel = Boolean.FALSE;
                    if (chargeFlag){
                        for (DynamicObject margin : margins) {
                            if (margin == null) {
                                continue;
                            }
                            if (("0".equals(margin.getString("status")) || "4".equals(margin.getString("status")))) {
                                tipText = ResManager.loadKDString("采购方未确认标书费和未缴纳投标保证金，请联系确认。", "MyTenderListPlugin_7", "scm-ten-formplugin", new Object[0]);
                                needCancel = Boolean.TRUE;
                            }
                            else if ("1".equals(margin.getString("status"))) {
                                tipText = ResManager.loadKDString("采购方未确认标书费和投标保证金，请联系确认。", "MyTenderListPlugin_8", "scm-ten-formplugin", new Object[0]);
                                needCancel = Boolean.TRUE;
                            }else{
                                needCancel = Boolean.FALSE;
                            }
                        }
                    }
                }else{
                    // Fee in any other status: margins are judged one by one. An unpaid margin, or
                    // one awaiting confirmation while the fee status is 2, blocks only when
                    // backbook charging applies; the tip is empty whenever it does not.
                    tipText = "";
                    needCancel = Boolean.FALSE;
                    for (DynamicObject margin : margins) {
                        if (null != margin && ("0".equals(margin.getString("status")) || "4".equals(margin.getString("status")))) {
                            String chargeStatge = bidProject.getString("chargingstage");
                            needCancel = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                            tipText = needCancel ? ResManager.loadKDString("请缴纳投标保证金。", "MyTenderListPlugin_5", "scm-ten-formplugin", new Object[0]) : "";
                        } else if (null != margin && firstTenderFee != null && "2".equals(firstTenderFee.getString("status")) && "1".equals(margin.getString("status"))) {
                            String chargeStatge = bidProject.getString("chargingstage");
                            needCancel = ChargeStagePdUtil.statgeIsCharge("backbook", chargeStatge);
                            tipText = needCancel ? ResManager.loadKDString("采购方未确认投标保证金，请联系确认。", "MyTenderListPlugin_6", "scm-ten-formplugin", new Object[0]) : "";
                        }
                    }
                }
            }else if (tenderFee.size() == 0 && margins.size() == 0){
                // Neither fees nor margins: there is nothing to settle, so the download goes on.
                needCancel = Boolean.FALSE;
            }
            if (needCancel || !StringUtils.isEmpty(tipText)) {
                // Records in the page cache under IS_CANNOT_DOWN_FILE that download was refused,
                // then shows the tip and cancels.
                getPageCache().put(IS_CANNOT_DOWN_FILE, "1");
                this.getView().showTipNotification(tipText);
                args.setCancel(true);
                return;
            }

            //投标
        } else if (StringUtils.equals(operateKey, BTN_TENDER)) {
            //权限过滤
            String appId = getAppId();
            if (StringUtils.equals("ten",appId)) {
                long orgId = -1;
                List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
                if(mainOrgIds != null && mainOrgIds.size() != 0){
                    orgId = mainOrgIds.get(0);
                }
                boolean hasPermission = PermissionUtils.checkPermission("QXX0190", orgId, appId, "ten_mytender");
                if (!hasPermission){
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            //投标不允许多选
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("投标不允许多选。", "MyTenderListPlugin_9", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            //当前选中行为空则中断
            ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
            if (sr == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择对应的行。", "MyTenderListPlugin_2", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // The tender's project reference is reloaded as a project record to read its opening
            // type, opening deadline, publish and open flags and charging stage.
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "tenderer,backbidtype,bidproject,tenderstatus,supplier");
            DynamicObject bidProject = myTender.getDynamicObject("bidproject");
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "bidopentype,bidopendeadline,bidpublish,bidopen,chargingstage");
            String chargeStatge = bidProject.getString("chargingstage");
            // When the project's charging stage covers backproject, the payments must allow
            // bidding. The same by-section margin filtering as in the download branch runs first.
            boolean chargeFlag = ChargeStagePdUtil.statgeIsCharge("backproject", chargeStatge);
            if (chargeFlag) {
                List<Object> supplierIds = new ArrayList<>();
                if ("rebm_pay_list".equals(FormTypeConstants.getFormConstant("pay_list", this.getClass()))) {
                    supplierIds = SupplierUtil.getRESMSupplierByUserPkArray();
                } else {
                    supplierIds = SupplierUtil.getSupplierPkArray();
                }
                List<String> sectionNameList = CommonUtil.getUnderTenderSectionList(bidProject.getPkValue(), supplierIds);
                DynamicObject[] tempBidPayArray = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("pay_list", this.getClass()), "id,status,realsum,type,modifytime,paytime,sectionname", new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue()), new QFilter("supplier.id", "in", supplierIds)});
                if (tempBidPayArray != null && tempBidPayArray.length > 0) {
                    List<DynamicObject> tempBidPayList = new ArrayList<>();
                    for (DynamicObject tempBidPay : tempBidPayArray) {
                        String type = tempBidPay.getString("type");
                        if ("1".equals(type)) {
                            String sectionName = tempBidPay.getString("sectionname");
                            if (StringUtils.isEmpty(sectionName)) {
                                sectionName = ResManager.loadKDString("标段一", "MyTenderEditPlugin_14", "scm-ten-formplugin", new Object[0]);
                            }
                            if (CollectionUtils.isEmpty(sectionNameList) || !sectionNameList.contains(sectionName)) {
                                tempBidPayList.add(tempBidPay);
                            }
                        } else {
                            tempBidPayList.add(tempBidPay);
                        }
                    }

                    if (tempBidPayList != null && tempBidPayList.size() > 0) {
                        DynamicObject[] bidPayList = new DynamicObject[tempBidPayList.size()];
                        tempBidPayList.toArray(bidPayList);
                        // isCanCharge returns the literal text true when the payments allow
                        // bidding. Any other value is the tip shown to the user, and the operation
                        // is cancelled.
                        String canCharge = ChargeStagePdUtil.isCanCharge(bidPayList);
                        if (!StringUtils.equals("true", canCharge)) {
                            args.setCancel(true);
                            this.getView().showTipNotification(canCharge);
                            return;
                        }
                    }
                }
            }
            Object tenderStatus = myTender.get("tenderstatus");
            String backBidType = myTender.getString("backbidtype");
            //上下文：投标截标时间
            Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
            // 发标环节
            Boolean bidPublishFlag = bidProject.getBoolean("bidpublish");
            // 开标环节
            Boolean bidOpenFlag = bidProject.getBoolean("bidopen");
            // isDeadline becomes true only when now is strictly after the back deadline from
            // CommonUtil.getBackDeadLineDate; a null deadline never blocks.
            Boolean isDeadline = Boolean.FALSE;
            // The checks run in a fixed order: no publish step, no open step, deadline passed,
            // abandoned, failed, then the status-specific paths. The first rule that fails decides
            // the tip.
            if (!bidPublishFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("本次招标不含有发标环节，不支持投标。", "MyTenderListPlugin_17", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!bidOpenFlag) {
                this.getView().showTipNotification(ResManager.loadKDString("该招标不含有开标环节，不允许投标。", "MyTenderListPlugin_11", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (backDeadLineDate != null) {
                Date date = new Date();
                int compareTo = date.compareTo(backDeadLineDate);
                if (compareTo > 0) {
                    isDeadline = Boolean.TRUE;
                }
            }
            BillShowParameter showParameter = new BillShowParameter();
            // 已经投过标则查询出投标单；可再次投标则查询作废数据
            DynamicObject tenOnlineBidData = BusinessDataServiceHelper.loadSingle(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()), "id,billstatus", new QFilter[]{new QFilter("mytender", "=", selectedRows.getPrimaryKeyValues()[0]), new QFilter("billstatus", "not in", new String[]{"XX", "J","X"})});
            if (isDeadline) {
                this.getView().showTipNotification(ResManager.loadKDString("“投标时间”已经截止不能进行投标。", "MyTenderListPlugin_66", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 获取单据状态
            if (tenderStatus.equals("UNTENDERED")) {
                this.getView().showTipNotification(ResManager.loadKDString("该投标单已做弃标，无法投标。",
                        "MyTenderListPlugin_65", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (tenderStatus.equals("FAILURE")) {
                this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持投标。",
                        "MyTenderListPlugin_63", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Statuses outside this set have no submitted bid yet. Among them only PRETENDERED
            // opens the bid form, and APPLIED, INVITED, ACCEPT_INVITED and UNINVITED get tips.
            // Statuses inside the set take the view-only path.
            if (!tenderStatus.equals("TENDERED")
                    && !tenderStatus.equals("DECIDED")
                    && !tenderStatus.equals("SECTIONAL_DECIDED")
                    && !tenderStatus.equals("UNDECIDED") && !tenderStatus.equals("SIGNED") && !tenderStatus.equals("SECTIONAL_SIGNED")
                    && !tenderStatus.equals("UNSIGNED") && !tenderStatus.equals("REJECTION")) {
                // !isDeadline is always true here, because a passed deadline has already returned
                // above.
                if (tenderStatus.equals("PRETENDERED") && !isDeadline) {
                    // An ongoing or finished bid opening, as judged by
                    // CommonUtil.checkBidOpenStatus, stops bidding with a tip.
                    if (!CommonUtil.checkBidOpenStatus(bidProject, myTender)) {
                        this.getView().showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行投标操作。",
                                "MyTenderEditPlugin_47", "scm-ten-formplugin", new Object[0]));
                        return;
                    }
                    Object onlineBidId = null;
                    Object billStatus = null;
                    // 没有投过标则新增，已投过标则编辑投标单，否则作废直接带出数据编辑
                    if (tenOnlineBidData == null) {
                        DynamicObject[] tenOnlineBidHistoryArray = BusinessDataServiceHelper
                                .load(TenFormTypeConstants.getFormConstant(
                                                "online_bid", this.getClass()),
                                        "id, billstatus",
                                        new QFilter[] { new QFilter("mytender", "=", selectedRows.getPrimaryKeyValues()[0]),
                                                new QFilter("billstatus", "=", "XX" ) }, "createtime desc");
                        if (tenOnlineBidHistoryArray != null && tenOnlineBidHistoryArray.length > 0){
                            DynamicObject tenOnlineBidHistory = tenOnlineBidHistoryArray[0];
                            onlineBidId = OnlineBidUtil.createOnlineBid(appId, tenOnlineBidHistory);//投标单根据作废数据生成一行数据
                        }
                    } else {
                        onlineBidId = tenOnlineBidData.getPkValue();
                    }
                    if (onlineBidId != null){
                        showParameter.setPkId(onlineBidId);
                        showParameter.setStatus(OperationStatus.EDIT);
                    } else {
                        showParameter.setStatus(OperationStatus.ADDNEW);
                    }
                    // The form gets the online bid id (null in add mode), the tender id, the
                    // project id and the app code as custom parameters, and opens in a new main
                    // tab.
                    showParameter.setFormId(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("onlineBidId", onlineBidId);
                    showParameter.setCustomParam("myTenderId", selectedRows.getPrimaryKeyValues()[0]);
                    showParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
                    showParameter.setCustomParam("appId", appId);
                    this.getView().showForm(showParameter);
                } else {
                    // 获取单据状态
                    if (tenderStatus.equals("APPLIED") || tenderStatus.equals("INVITED") ||
                            (tenderStatus.equals(MyTenderStatus.ACCEPT_INVITED.getValue()))) {
                        this.getView().showTipNotification(ResManager.loadKDString("该招标项暂未发标，不支持投标。",
                                "MyTenderListPlugin_64", "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    if (tenderStatus.equals("UNINVITED")) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前状态下不支持投标。",
                                "MyTenderListPlugin_74", "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            } else {
                // A tender already past bidding with no active online bid cannot bid again. When
                // one exists, that bill opens read-only with the same parameters as the edit path.
                if (tenOnlineBidData == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("该招标项已投标，不能再次投标。",
                            "MyTenderListPlugin_75", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                } else {
                    showParameter.setPkId(tenOnlineBidData.getPkValue());
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setFormId(TenFormTypeConstants.getFormConstant("online_bid", this.getClass()));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("onlineBidId", tenOnlineBidData.getPkValue());
                    showParameter.setCustomParam("myTenderId", selectedRows.getPrimaryKeyValues()[0]);
                    showParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
                    showParameter.setCustomParam("appId", appId);
                    this.getView().showForm(showParameter);
                }
            }
        } else if (StringUtils.equals(operateKey, BTN_ONLINE_ANSWER)) {
            // Here the org is resolved before the app check, but it is only used when the app is
            // ten.
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if(mainOrgIds != null && mainOrgIds.size() != 0){
                orgId = mainOrgIds.get(0);
            }
            String appId = getView().getFormShowParameter().getAppId();
            if (StringUtils.equals("ten",appId)){
                boolean hasPermission = PermissionUtils.checkPermission("QXX0189", orgId, appId, "ten_mytender");
                if (!hasPermission){
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            //答疑不允许多选
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("在线答疑不允许多选。", "MyTenderListPlugin_18", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //根据当前选择的投标单找到单据状态
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender",this.getClass()), "tenderstatus,bidproject,bidproject.answerquestiontime,bidproject.bidanswerquestion,bidproject.currentstep");
            DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
            // 获取单据状态和 答疑截止时间
            Object tenderStatus = myTender.get("tenderstatus");
            Object answerQuestionTime = bidProject.get("answerquestiontime");
            Object bidAnswerQuestion = bidProject.get("bidanswerquestion");
            Object currentStep = bidProject.get("currentstep");
            // A null question-step flag does not block; only an explicit false refuses.
            if (bidAnswerQuestion != null && !Boolean.parseBoolean(bidAnswerQuestion.toString())){
                this.getView().showTipNotification(ResManager.loadKDString("该招标项没有答疑环节，不允许进行在线提问。", "MyTenderListPlugin_19", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 状态为空不支持在线答疑
            if (tenderStatus == null) {
                this.getView().showTipNotification(ResManager.loadKDString("当前状态下不支持在线答疑。",
                        "MyTenderListPlugin_21", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 流标状态不允许提问题
            if (MyTenderStatus.FAILURE.getValue().equals(tenderStatus.toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持在线答疑。",
                        "MyTenderListPlugin_20", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 投标前的状态需处于答疑步骤
            if(tenderStatusList(tenderStatus.toString(),Boolean.TRUE)){
                // A null current step skips this check; otherwise its text must contain
                // BidAnswerQuestion.
                if(currentStep != null && !currentStep.toString().contains("BidAnswerQuestion")){
                    this.getView().showTipNotification(ResManager.loadKDString("当前状态下不支持在线答疑。",
                            "MyTenderListPlugin_21", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (tenderStatus != null && MyTenderStatus.UNINVITED.getValue().equals(tenderStatus.toString())){
                    this.getView().showTipNotification(ResManager.loadKDString("未入围供应商不可发起提问。",
                            "MyTenderListPlugin_59", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 答疑截止时间与当前时间对比
                if (answerQuestionTime != null){
                    // The deadline is cast to Date and compared with now. Any exception here is
                    // only printed, and the flow goes on to the question form.
                    try {
                        Date date = new Date();
                        int compareTo = date.compareTo((Date) answerQuestionTime);
                        if (compareTo > 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("“答疑时间”已截止，不允许进行答疑。",
                                    "MyTenderListPlugin_22", "scm-ten-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else if(tenderStatusList(tenderStatus.toString(),Boolean.FALSE)){
                this.getView().showTipNotification(ResManager.loadKDString("当前状态下不支持在线答疑。",
                        "MyTenderListPlugin_21", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            BillShowParameter showParameter = new BillShowParameter();
             // 根据我的投标pk值、保存状态查找问题单
             QFilter[] filters = {new QFilter("mytender", "=", selectedRows.getPrimaryKeyValues()[0]),
                     new QFilter("billstatus", "=", BillStatusEnum.SAVE.getVal())};
            // A question still in SAVE status for this tender reopens for editing; otherwise a new
            // question bill opens. Either way the tender id goes along as mytenderId.
            DynamicObject question = BusinessDataServiceHelper.loadSingle(TenFormTypeConstants.getFormConstant("question",this.getClass()), "billstatus",
                    filters);
            if (question != null){
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setPkId(question.getPkValue());
            } else {
                showParameter.setStatus(OperationStatus.ADDNEW);
            }
            showParameter.setFormId(TenFormTypeConstants.getFormConstant("question",this.getClass()));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("mytenderId", selectedRows.getPrimaryKeyValues()[0]);
            this.getView().showForm(showParameter);

        } else if (StringUtils.equals(operateKey, "unsubmit")) {
            //权限过滤
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if(mainOrgIds != null && mainOrgIds.size() != 0){
                orgId = mainOrgIds.get(0);
            }
            String appId = getView().getFormShowParameter().getAppId();
            if (StringUtils.equals("ten",appId)){
                boolean hasPermission = PermissionUtils.checkPermission("QXX0293", orgId, appId, "ten_mytender");
                if (!hasPermission){
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // Reads the selection again. More than one row is refused just below, so the loop
            // further down handles a single record.
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            //只允许单选
            if (rows != null && rows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("撤标不允许多选。", "MyTenderListPlugin_73", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //根据系统参数判断是否允许撤标
            long orgSelectId = 0;
            // Picks the org whose revoke parameter is checked. Under ten it is the selected main
            // org. Elsewhere it is the org cached by setFilter or, when nothing is cached, the org
            // of the selected tender record.
            String appid = this.getClass().getPackage().getName().split("\\.")[2];
            if (StringUtils.equals("ten",appid)){
                orgSelectId = this.getMainOrgId();
            }else{
                String selectOrgId = getPageCache().get(SelectOrgId);
                if (selectOrgId != null){
                    orgSelectId = Long.parseLong(selectOrgId);
                }else{
                    for (ListSelectedRow selectedRow : rows) {
                        Object myTenderPkValue = selectedRow.getPrimaryKeyValue();
                        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderPkValue, TenFormTypeConstants.getFormConstant("mytender",this.getClass()), "org");
                        DynamicObject org = myTender.getDynamicObject("org");
                        if (org != null){
                            orgSelectId = org.getLong("id");
                        }
                    }
                }
            }
            // Withdrawal stops when the revoke system parameter is off for that org.
            Boolean isallowrevoke = RevokeBidUtil.getSystemParameter(this.getFromAppId(), orgSelectId, "revoke");
            if (!isallowrevoke) {
                this.getView().showTipNotification(ResManager.loadKDString("你选择的记录未启用允许撤标，不允许撤标。", "MyTenderListPlugin_24", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (rows != null && rows.size() > 0) {
                //当前系统时间
                long nowTime = new Date().getTime();
                for (ListSelectedRow row : rows) {
                    Object myTenderPkValue = row.getPrimaryKeyValue();
                    // The key is cached before any check, so confirmCallBack can find the tender
                    // once the user answers. A later refusal leaves the key cached, but no confirm
                    // is shown.
                    this.getPageCache().put(MYTENDERPKCACHE, myTenderPkValue.toString());
                    DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderPkValue, TenFormTypeConstants.getFormConstant("mytender",this.getClass()), "tenderstatus,bidproject,tenderer,supplier,backbidtype");
                    DynamicObject bidproject = (DynamicObject) myTender.get("bidproject");
                    // Only TENDERED records can be withdrawn.
                    if (!StringUtils.equals(MyTenderStatus.TENDERED.getValue(), myTender.getString("tenderstatus"))) {
                        setCancelAndShowTip(ResManager.loadKDString("仅允许对当前状态为已投标的数据进行撤标操作。", "MyTenderListPlugin_26", "scm-ten-formplugin", new Object[0]), args);
                        return;
                    }
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "bidopentype");
                    //投标截标时间
                    Date backDeadLineDate = CommonUtil.getBackDeadLineDate(myTender.getString("backbidtype"), project.getPkValue());
                    // Withdrawal is refused once the back deadline has passed; a null deadline
                    // never blocks.
                    if (backDeadLineDate != null){
                        long dateTime = backDeadLineDate.getTime();
                        if (nowTime > dateTime) {
                            this.getView().showTipNotification(ResManager.loadKDString("已到“截标时间”，不允许撤标。", "MyTenderEditPlugin_28", "scm-ten-formplugin", new Object[0]));
                            args.setCancel(true);
                            return;
                        }
                    }
                    if (!CommonUtil.checkBidOpenStatus(project, myTender)) {
                        this.getView().showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行撤标操作。",
                                "MyTenderEditPlugin_48", "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // Looks up the tender's online bid not in INVALIDXX status; with none there is
                    // nothing to revoke, and the operation is refused.
                    DynamicObject onlineBid = BusinessDataServiceHelper.loadSingle(TenFormTypeConstants.getFormConstant("online_bid",this.getClass()), "id,bidpublishid,sectionentry,fromrebackflag", new QFilter[]{new QFilter("mytender", "=", myTenderPkValue),new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
                    if (onlineBid != null) {
                        boolean fromReBackFlag = false;
                        // If any section entry carries fromrebackflag, the checks against the bid
                        // publish bill are skipped.
                        DynamicObjectCollection sectionEntryCol = onlineBid.getDynamicObjectCollection("sectionentry");
                        for (DynamicObject sectionEntry : sectionEntryCol) {
                            if (sectionEntry.getBoolean("fromrebackflag")) {
                                fromReBackFlag = true;
                                break;
                            }
                        }
                        if (!fromReBackFlag) {
                            //判断多轮在发标之后撤标是否允许
                            Object tenderSupplierID = myTender.getDynamicObject("supplier").getPkValue();
                            Object bidPublishId = onlineBid.get("bidpublishid");
                            // Otherwise the publish bill named by bidpublishid must be neither
                            // INVALID nor ADJUSTING. The supplier must also appear in at least one
                            // of its sections with a tender strategy other than UNNEEDBID, so a
                            // supplier listed only with UNNEEDBID is refused.
                            DynamicObject bidpublish = BusinessDataServiceHelper.loadSingle(bidPublishId, FormTypeConstants.getFormConstant("bidpublish", this.getClass()));
                            if (BillStatusEnum.INVALID.getVal().equals(bidpublish.get("billstatus")) || BillStatusEnum.ADJUSTING.getVal().equals(bidpublish.get("billstatus"))) {
                                this.getView().showTipNotification(ResManager.loadKDString("再次发标后，不允许撤标", "MyTenderListPlugin_32", "scm-ten-formplugin", new Object[0]));
                                args.setCancel(true);
                                return;
                            }
                            //判断重新发标的供应商中是否有该供应商
                            DynamicObjectCollection publishSectionColl = bidpublish.getDynamicObjectCollection("bidsection");
                            boolean isRetender = false;
                            for (int i = 0; i<publishSectionColl.size(); i++){
                                DynamicObject publishSection = publishSectionColl.get(i);
                                DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
                                for (DynamicObject supplierEntry : supplierEntryColl) {
                                    Long supplierID = supplierEntry.getDynamicObject("supplier").getLong("id");
                                    String tenderstrategy = supplierEntry.getString("tenderstrategy");
                                    if (tenderSupplierID.equals(supplierID) && !"UNNEEDBID".equals(tenderstrategy)) {
                                        isRetender = true;
                                    }
                                }
                            }
                            if (!isRetender) {
                                setCancelAndShowTip(ResManager.loadKDString("再次发标后，不允许撤标",
                                        "MyTenderListPlugin_32", "scm-ten-formplugin", new Object[0]), args);
                                return;
                            }

                        }
                        // The revocation waits for the answer: the operation is cancelled now, and
                        // confirmCallBack with UNSUBMITMESSAGE performs it on Yes.
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(UNSUBMITMESSAGE, this);
                        String confirmTip = ResManager.loadKDString("请确认是否撤标？", "MyTenderListPlugin_34", "scm-ten-formplugin",
                                new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        args.setCancel(true);
                        continue;
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("不存在在线投标单，不允许撤标", "MyTenderEditPlugin_50",  "scm-ten-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }

        } else if (StringUtils.equals(operateKey, BTN_CLARIFY)) {
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if(mainOrgIds != null && mainOrgIds.size() != 0){
                orgId = mainOrgIds.get(0);
            }
            //权限过滤
            String appId = getView().getFormShowParameter().getAppId();
            if (StringUtils.equals("ten",appId)){
                boolean hasPermission = PermissionUtils.checkPermission("QXX0191", orgId, appId, "ten_mytender");
                if (!hasPermission){
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if (selectedRows != null && selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("澄清不允许多选。", "MyTenderListPlugin_35", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Among statuses only FAILURE is refused; the rest depends on whether an unclarified
            // clarification exists.
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender",this.getClass()), "bidproject,supplier,tenderstatus");
            Object tenderstatus = myTender.get("tenderstatus");
            if (tenderstatus.equals("FAILURE")) {
                this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持澄清。",
                        "MyTenderListPlugin_36", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject bidproject = myTender.getDynamicObject("bidproject");
            //拿到招标项目和供应商pkValue
            Object bidprojectId = bidproject.getPkValue();
            Object supplierId = myTender.getDynamicObject("supplier").getPkValue();
            DynamicObject clarifyQest = questionClarifyService.getUnclarifiedData(bidprojectId, supplierId);
            if (clarifyQest == null){
                this.getView().showTipNotification(ResManager.loadKDString("不存在有效的待澄清业务，不允许澄清。",
                        "MyTenderListPlugin_37", "scm-ten-formplugin", new Object[0]));
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("supplierId", supplierId);
            showParameter.setCustomParam("bidprojectId", bidprojectId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The form id is built from the package's app segment (ten gives
            // ten_questionclarify_show), and the form gets the supplier and project ids as
            // parameters.
            showParameter.setFormId(this.getClass().getPackage().getName().split("\\.")[2] + "_questionclarify_show");
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(operateKey, NEGOTIATE)){
            long orgId = -1;
            List<Long> mainOrgIds = ((ListView) this.getView()).getSelectedMainOrgIds();
            if(mainOrgIds != null && mainOrgIds.size() != 0){
                orgId = mainOrgIds.get(0);
            }
            //权限过滤
            String appId = getView().getFormShowParameter().getAppId();
            if (StringUtils.equals("ten",appId)){
                boolean hasPermission = PermissionUtils.checkPermission("SWTP007", orgId, appId, "ten_mytender");
                if (!hasPermission){
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "MyTenderListPlugin_0", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            if (selectedRows != null && selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("商务谈判不允许多选。", "MyTenderListPlugin_38", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender",this.getClass()), "bidproject,supplier,tenderstatus");
            Object tenderstatus = myTender.get("tenderstatus");
            if (tenderstatus.equals("FAILURE")) {
                this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持商务谈判。",
                        "MyTenderListPlugin_39", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            DynamicObject bidproject = myTender.getDynamicObject("bidproject");
            //拿到招标项目和供应商pkValue
            Object bidprojectId = bidproject.getPkValue();
            Object supplierId = myTender.getDynamicObject("supplier").getPkValue();

            // As in ListTender, index 0 is the newest negotiation record. No record, billstatus B,
            // or a stop time already past all refuse.
            DynamicObject[] onlieBustalk = getOnlieBustalk(bidprojectId, supplierId);

            if (onlieBustalk == null || onlieBustalk.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("不存在有效的待商务谈判，不允许商务谈判。",
                        "MyTenderListPlugin_40", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String billstatus = onlieBustalk[0].getString("billstatus");
            if (StringUtils.equals(billstatus,"B")){
                this.getView().showTipNotification(ResManager.loadKDString("不存在有效的待商务谈判，不允许商务谈判。",
                        "MyTenderListPlugin_40", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Date offerstoptime = onlieBustalk[0].getDate("offerstoptime");
            // Remaining time in milliseconds. A stop time equal to now gives 0 and still passes;
            // only a negative value refuses.
            long time = offerstoptime.getTime() - new Date().getTime();
            if (time < 0){
                this.getView().showTipNotification(ResManager.loadKDString("已过报价截止时间，不允许商务谈判。",
                        "MyTenderListPlugin_41", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Opens the negotiation bill itself by its key, passing negotiatetabpage as the text
            // false.
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setPkId(onlieBustalk[0].getPkValue());
            showParameter.setCustomParam("onlieBustalkId", onlieBustalk[0].getPkValue());
            showParameter.setCustomParam("negotiatetabpage", "false");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId(TenFormTypeConstants.getFormConstant("onlie_bustalk",this.getClass()));
            this.getView().showForm(showParameter);
        }else if (StringUtils.equals(operateKey, "untender")) {
            // No permission check is made for abandoning. The record must be single and
            // PRETENDERED.
            if (selectedRows != null && selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("弃标不允许多选。", "MyTenderListPlugin_42", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(selectedRows.getPrimaryKeyValues()[0], TenFormTypeConstants.getFormConstant("mytender",this.getClass()), "bidproject,supplier,tenderstatus,backbidtype");
            // 获取单据状态
            Object tenderStatus = myTender.get("tenderstatus");
            // 待投标状态下才允许弃标
            if (!MyTenderStatus.PRETENDERED.getValue().equals(tenderStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持待投标的数据进行弃标",
                        "MyTenderListPlugin_43", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject bidProject = myTender.getDynamicObject("bidproject");
            DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "bidopentype,bidopendeadline,bidpublish,bidopen");
            // 发标环节
            Boolean bidPublish = project.getBoolean("bidpublish");
            // 开标环节
            Boolean bidOpen = project.getBoolean("bidopen");
            Boolean isDeadline = Boolean.FALSE;
            String backBidType = myTender.getString("backbidtype");
            //上下文：投标截标时间
            Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
            // The deadline is compared only when the project has a publish step; without one,
            // neither the open-step check nor the deadline check runs.
            if (bidPublish) {
                if (!bidOpen) {
                    this.getView().showTipNotification(ResManager.loadKDString("该招标不含有开标环节，不支持弃标。", "MyTenderListPlugin_44", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                if (backDeadLineDate != null){
                    Date date = new Date();
                    int compareTo = date.compareTo(backDeadLineDate);
                    if (compareTo > 0) {
                        isDeadline = Boolean.TRUE;
                    }
                }
            }
            if (isDeadline) {
                this.getView().showTipNotification(ResManager.loadKDString("投标时间已经截止不能进行弃标", "MyTenderListPlugin_45", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object supplierId = myTender.getDynamicObject("supplier").getPkValue();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("supplierId", supplierId);
            showParameter.setCustomParam("bidProjectId", bidProject.getPkValue());
            showParameter.setCustomParam("myTenderId", myTender.getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The confirmation form id is the list entity's app code plus _untender_confirm. It
            // opens modally with the supplier, project and tender ids.
            showParameter.setFormId(this.getAppId()+"_untender_confirm");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Tests whether status is in one of two fixed groups. With flag true it is the pre-bidding
     * group (UNINVITED, INVITED, ACCEPT_INVITED, PRETENDERED, TENDERED, UNTENDERED); with flag
     * false, the post-bidding group (UNINVITED, DECIDED, SECTIONAL_DECIDED, UNDECIDED,
     * SECTIONAL_SIGNED, SIGNED, FAILURE). UNINVITED belongs to both.
     */
    protected Boolean tenderStatusList(String status,Boolean flag){
        String[] tenderStatus = null;
        if(flag){
            tenderStatus = new String[]{MyTenderStatus.UNINVITED.getValue(),MyTenderStatus.INVITED.getValue(),MyTenderStatus.ACCEPT_INVITED.getValue(),
                    MyTenderStatus.PRETENDERED.getValue(), MyTenderStatus.TENDERED.getValue(), MyTenderStatus.UNTENDERED.getValue()};
        }else{
            tenderStatus = new String[]{MyTenderStatus.UNINVITED.getValue(),MyTenderStatus.DECIDED.getValue(),
                    MyTenderStatus.SECTIONAL_DECIDED.getValue(),MyTenderStatus.UNDECIDED.getValue(),MyTenderStatus.SECTIONAL_SIGNED.getValue(),
                    MyTenderStatus.SIGNED.getValue(),MyTenderStatus.FAILURE.getValue()};
        }
        return Arrays.asList(tenderStatus).contains(status);
    }

    /**
     * Builds a withdrawal message for the bid-opening bill and sends it to project members.
     * myTenderPkValue must parse as a long.
     */
    private void sendMessage(DynamicObject bidproject, DynamicObject supplier, DynamicObject bidopen, String myTenderPkValue) {
        // 开标单id
        Object id = bidopen.get("id");
        // 招标项目名称
        String projectName = bidproject.getString("name");
        //给项目成员发送撤标消息
        HashMap<String, Object> msgParam = new HashMap<>();
        msgParam.put("pkId", id);
        // The tender key travels as a long, parsed from the cached text key that confirmCallBack
        // passes in.
        msgParam.put("id", Long.parseLong(myTenderPkValue));
        msgParam.put("title",
                String.format(ResManager.loadKDString("您好，您有一条<%s>供应商撤标消息，请及时处理。",
                                "MyTenderListPlugin_46", "scm-ten-formplugin", new Object[0]), projectName));
        msgParam.put("content", String.format(
                ResManager.loadKDString("您好，供应商%1$s已撤销 <%2$s>投标内容。",
                        "MyTenderListPlugin_47", "scm-ten-formplugin", new Object[0]),
                supplier.getString("name"), projectName));
        // Under ten the message targets the bid app's bid open form and the ten withdrawal
        // template; any other app code targets the rebm counterparts.
        if ("ten".equals(this.getAppId())){
            msgParam.put("appId", "bid");
            msgParam.put("formId", "bid_bidopen");
            msgParam.put("msgentity", "ten_mytender");
            msgParam.put("tplScene", "ten_mytender_withdraw");
        }else{
            msgParam.put("appId", "rebm");
            msgParam.put("formId", "rebm_bidopen");
            msgParam.put("msgentity", "resp_mytender");
            msgParam.put("tplScene", "resp_mytender_withdraw");
        }
        // urlParams names the formId and pkId entries used to build the message link, so the link
        // opens the bid open bill.
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        msgParam.put("operation", "unsubmit");
        //消息接收人
        List<Long> receiveUserIds = new ArrayList<>();
        HashSet<DynamicObject> memberSet = new HashSet<>();
        // Recipients are the project members whose comma-separated respbusiness contains 06, 11 or
        // 12, plus any member flagged isdirector. They are gathered in a set before their user ids
        // are collected.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
        for (DynamicObject member : memberColl) {
            String[] values = member.getString("respbusiness").split(",");
            if (values != null && values.length > 0){
                for (int i = 0; i < values.length; i++) {
                    if ("06".equals(values[i]) || "11".equals(values[i]) || "12".equals(values[i])){
                        memberSet.add(member.getDynamicObject("user"));
                    }
                }
            }
            if (member.getBoolean("isdirector")){
                memberSet.add(member.getDynamicObject("user"));
            }
        }
        if (!memberSet.isEmpty()) {
            for (DynamicObject memberUser : memberSet) {
                receiveUserIds.add(memberUser.getLong("id"));
            }
        }
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds);
    }

    /**
     * 获取应用编码
     */
    public String getAppId() {
        // Reads the app of the bill entity behind the billlistap control; getFromAppId instead
        // maps the package segment.
        BillList view = (BillList) getView().getControl("billlistap");
        return ((BillEntityType) view.getEntityType()).getAppId();
    }

    /**
     * Shows the tip, then cancels; used by the withdrawal branch.
     */
    private void setCancelAndShowTip(String showTip, BeforeDoOperationEventArgs args) {
        this.getView().showTipNotification(showTip);
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Acts only on a Yes to the withdrawal confirm. A No or any other callback leaves
        // everything unchanged.
        if (UNSUBMITMESSAGE.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String myTenderId = this.getPageCache().get(MYTENDERPKCACHE);
            if (StringUtils.isNotEmpty(myTenderId)){
                // Re-queries the online bid not in INVALIDXX status by the cached tender key. If
                // none is found, nothing is revoked and no tip is shown.
                DynamicObject onlineBidTemp = BusinessDataServiceHelper.loadSingle(TenFormTypeConstants.getFormConstant("online_bid",this.getClass()), "id", new QFilter[]{new QFilter("mytender", "=", Long.valueOf(myTenderId)), new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
                if (onlineBidTemp != null) {
                    // The online bid is loaded with all its fields so BidRevokeUtil.revokeBid and
                    // the message can read its project and supplier.
                    DynamicObject onlineBidEntity = BusinessDataServiceHelper.loadSingle(onlineBidTemp.getPkValue(), TenFormTypeConstants.getFormConstant("online_bid",this.getClass()));
                    BidRevokeUtil.revokeBid(onlineBidEntity);
                    //通知项目成员撤标，消息链接到开标单
                    DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id", new QFilter[]{new QFilter("bidproject", "=", onlineBidEntity.getDynamicObject("bidproject").getPkValue()), new QFilter("billstatus", "not in", new String[]{"X", "XX", "J"})});
                    // Members are told only when the project has a bid open bill outside statuses
                    // X, XX and J; the list refresh and success tip follow either way.
                    if (bidOpen != null) {
                        sendMessage(onlineBidEntity.getDynamicObject("bidproject"), onlineBidEntity.getDynamicObject("supplier"), bidOpen, myTenderId);
                    }
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("撤标成功。","MyTenderListPlugin_50","scm-ten-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 操作事件后事件
     *
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        // The follow-up runs only when there is no result or a successful one.
        if (opResult == null || opResult.isSuccess()){
            if (StringUtils.equals(operateKey, BTN_BATCH_DOWNLOAD)) {
                ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
                // The files are fetched here, after the payment checks in beforeDoOperation have
                // let the operation through.
                itemClickBatchDownload(sr);
            }else if ("viewhistory".equals(operateKey)){
                ListSelectedRow sr = ((IListView) this.getView()).getCurrentSelectedRowInfo();
                // The tender is loaded with all its fields to read its project and supplier keys.
                DynamicObject myTender = BusinessDataServiceHelper.loadSingle(sr.getPrimaryKeyValue(), TenFormTypeConstants.getFormConstant("mytender", this.getClass()));
                Object bidProjectId = myTender.getDynamicObject("bidproject").getPkValue();
                Object supplier = myTender.getDynamicObject("supplier").getPkValue();
                String appId = this.getClass().getPackage().getName().split("\\.")[2];
                // The history list opens only when BidHistoryUtil finds history for this app,
                // project and supplier. It lists the app's online_bid bills in single-select mode,
                // with viewhistory and the ids as custom parameters.
                if (BidHistoryUtil.haveTenderHistory(appId, bidProjectId,supplier)){
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setCustomParam("bidProjectId",bidProjectId);
                    listShowParameter.setCustomParam("viewhistory", "viewhistory");
                    listShowParameter.setCustomParam("myTenderId", myTender.getPkValue());
                    listShowParameter.setCustomParam("supplier", supplier);
                    listShowParameter.setMultiSelect(false);
                    listShowParameter.setHasRight(true);
                    listShowParameter.setCaption(ResManager.loadKDString("投标历史列表","MyTenderListPlugin_51","scm-ten-formplugin", new Object[0]));
                    listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    listShowParameter.setBillFormId(appId + "_" + "online_bid");
                    this.getView().showForm(listShowParameter);
                }else {
                    this.getView().showTipNotification(ResManager.loadKDString("您当前选择的记录未发生历史投标业务。", "MyTenderListPlugin_52", "scm-ten-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Downloads the bid documents of the latest publish bill for the selected tender, after its
     * own status checks. An abandoned tender returns silently, while no publish step, FAILURE,
     * UNINVITED or a not-yet-published status (APPLIED, INVITED, ACCEPT_INVITED) each show a tip.
     */
    private void itemClickBatchDownload(ListSelectedRow sr) {
        Long pkValue = (Long) sr.getPrimaryKeyValue();
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(pkValue, TenFormTypeConstants.getFormConstant("mytender", this.getClass()), "bidproject,tenderstatus");
        String tenderStatus = myTender.getString("tenderstatus");
        if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
            return;
        }
        DynamicObject bidProject = (DynamicObject) myTender.get("bidproject");
        // The publish flag here comes from the project's bid mode, while the bidding branch reads
        // the project's own bidpublish field.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "bidopendeadline,bidmode.bidpublish,isseparatedoc");
        DynamicObject bidMode = (DynamicObject) project.get("bidmode");
        Boolean isPublish = bidMode.getBoolean("bidpublish");
        if (!isPublish) {
            this.getView().showTipNotification(ResManager.loadKDString("本次招标不含有发标环节，不支持下载标书。", "MyTenderListPlugin_53", "scm-ten-formplugin", new Object[0]));
            return;
        }
        if (tenderStatus.equals("FAILURE")) {
            this.getView().showTipNotification(ResManager.loadKDString("该招标项已流标，不支持下载标书。", "MyTenderListPlugin_54", "scm-ten-formplugin", new Object[0]));
            return;
        }
        if (tenderStatus.equals("UNINVITED")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前状态下不支持下载标书。", "MyTenderListPlugin_55", "scm-ten-formplugin", new Object[0]));
            return;
        }
        if (tenderStatus.equals("APPLIED") || tenderStatus.equals("INVITED")
                || (tenderStatus.equals(MyTenderStatus.ACCEPT_INVITED.getValue()))) {
            this.getView().showTipNotification(ResManager.loadKDString("该招标项暂未发标，不支持下载标书。", "MyTenderListPlugin_56", "scm-ten-formplugin", new Object[0]));
            return;
        }

        DynamicObject bidPublish = null;
        // Takes the newest publish bill in status P, J or XX by createtime; none means nothing was
        // published.
        DynamicObject[] bidPublishArr = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "bidprojectnumber", new QFilter[] { new QFilter("bidproject", "=", bidProject.getLong("id")),
                new QFilter("billstatus", "in", new String[] { "P", "J", "XX"})}, "createtime desc");
        if (bidPublishArr.length > 0) {
            bidPublish = bidPublishArr[0];
        }

        if (bidPublish != null) {
            // All three attachment panels are read up front, and isseparatedoc decides which of
            // them are used.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                    FormTypeConstants.getFormConstant("bidpublish", this.getClass()),
                    bidPublish.getPkValue().toString(),
                    "attachmentpanel");
            List<Map<String, Object>> comAttachments = AttachmentServiceHelper.getAttachments(
                    FormTypeConstants.getFormConstant("bidpublish", this.getClass())
                    , bidPublish.getPkValue().toString(), "com_attachmentpanel");
            List<Map<String, Object>> techAttachments = AttachmentServiceHelper.getAttachments(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), bidPublish.getPkValue().toString(), "tech_attachmentpanelap");
            boolean isseparatedoc = project.getBoolean("isseparatedoc");
            // Separate documents: the technical then the commercial attachments are each sent for
            // download by their url entry. The no-file tip shows only when both panels are empty.
            if (isseparatedoc) {
                Boolean flag = Boolean.FALSE;
                if (techAttachments != null && techAttachments.size() != 0) {
                    for (int i = 0; i < techAttachments.size(); i++) {
                        Map<String, Object> map = techAttachments.get(i);
                        getView().download(map.get("url").toString());
                    }
                    flag = Boolean.TRUE;
                }
                if (comAttachments != null && comAttachments.size() != 0) {
                    for (int i = 0; i < comAttachments.size(); i++) {
                        Map<String, Object> map = comAttachments.get(i);
                        getView().download(map.get("url").toString());
                    }
                    flag = Boolean.TRUE;
                }
                if (!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无可下载的标书文件。", "MyTenderListPlugin_57", "scm-ten-formplugin", new Object[0]));
                }
            } else {
                // Combined documents: only the main attachment panel is used.
                if (attachments != null && attachments.size() != 0) {
                    for (int i = 0; i < attachments.size(); i++) {
                        Map<String, Object> map = attachments.get(i);
                        getView().download(map.get("url").toString());
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无可下载的标书文件。", "MyTenderListPlugin_57", "scm-ten-formplugin", new Object[0]));
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有发标，无法下载文件。", "MyTenderListPlugin_58", "scm-ten-formplugin", new Object[0]));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //重置选择的组织
        List<QFilter> filters = e.getQFilters();
        // An empty filter list clears the cached org; otherwise the loop below decides.
        if (filters.size() == 0){
            this.getPageCache().put(SelectOrgId, null);
        }
        //记录过滤条件中选择的组织
        for (QFilter qFilter : filters) {
            // Scans until an org.id filter. A single value or a one-element collection is cached
            // as text ([101] caches 101), while several orgs cache null. Each non-org filter
            // before it writes null, so with no org filter the cache ends as null.
            if (qFilter.getProperty().equals("org.id")) {
                Object orgValue = qFilter.getValue();
                // Several orgs come as a collection: only a single org is cached.
                if (orgValue instanceof Collection) {
                    orgValue = ((Collection<?>) orgValue).size() == 1 ? ((Collection<?>) orgValue).iterator().next() : null;
                }
                this.getPageCache().put(SelectOrgId, orgValue == null ? null : orgValue.toString());
                break;
            } else {
                this.getPageCache().put(SelectOrgId, null);
            }
        }
        //通过投标人查询
        for (int i = 0; i < filters.size(); i++) {
			final QFilter qFilter = filters.get(i);
			// A filter on the tenderer's user name is replaced in place by a tenderer in-list.
			// Names are matched in pur_supuser with the same operator and value, and the linked
			// user keys are collected; a name matching nobody gives an empty list.
			if (qFilter.getProperty().equals("supplieruser.name")) {
				DynamicObject[] purSupUserArray = BusinessDataServiceHelper.load("pur_supuser", "user",
						new QFilter[] { new QFilter("name", qFilter.getCP(), qFilter.getValue()) });
				final List<Object> purSupUserIdSet = new ArrayList<Object>(purSupUserArray.length);
				for (final DynamicObject purSupUserOne : purSupUserArray) {
                    DynamicObject purSupUserUser = purSupUserOne.getDynamicObject("user");
					if (purSupUserUser != null) {
						purSupUserIdSet.add(purSupUserUser.getPkValue());
					}
				}
				filters.set(i, new QFilter("tenderer", "in", purSupUserIdSet));
			}
		}
        // Restricts the list to records of this app's mytender entity type.
        filters.add(new QFilter("entitytypeid", "=", TenFormTypeConstants.getFormConstant("mytender",this.getClass())));
        //供应商用户
        List<Object> supplierPkArray= SupplierUtil.getSupplierPkArray();
        // Under rebm the supplier list comes from the user-bound lookup, and the account filter
        // below is skipped.
        if ("rebm".equals(this.getFromAppId())) {
            supplierPkArray = SupplierUtil.getRESMSupplierByUserPkArray();
        }
        if (!"rebm".equals(this.getFromAppId())) {
            QFilter tendererFilter = null;
            String userID = RequestContext.get().getUserId();
            //判断当前登录人是主账号, true-是
            DynamicObject partnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "bizpartner, isAdmin", new QFilter[]{new QFilter("user", "=", Long.parseLong(userID))});
            if (partnerUser != null){
                //获取到供应商userId
                DynamicObject partner = partnerUser.getDynamicObject("bizpartner");
                DynamicObjectCollection partnerUserColl = partner == null ? null : QueryServiceHelper.query("bos_bizpartneruser", "user", new QFilter[]{new QFilter("bizpartner", "=", partner.getPkValue())});
                if (partnerUser.getBoolean("isAdmin") && partnerUser.getDynamicObject("bizpartner") != null){
                    //主账号
                    List<Long> userIDList = new ArrayList<>();
                    for (DynamicObject aPartnerUser : partnerUserColl) {
                        userIDList.add(aPartnerUser.getLong("user"));
                    }
                    tendererFilter = new QFilter("tenderer", "in", userIDList);
                    if (supplierPkArray != null && supplierPkArray.size() > 0){
                        filters.add(new QFilter("supplier", "in", supplierPkArray));
                    }
                    filters.add(tendererFilter);
                }else {
                    //子账号
                    filters.add(new QFilter("tenderer", "=", Long.parseLong(userID)));
                }
            }
        }

        String appId = this.getView().getFormShowParameter().getAppId();
        //刷新我的投标待发标数据
        if (supplierPkArray != null) {
            // Before the query runs, each supplier's tender bidding status is refreshed through
            // myTenderService with the show parameter's app code.
            for (Object pk : supplierPkArray) {
                myTenderService.refreshMyTenderBiddingStatus(pk,appId);
            }
        }
        // The base setFilter is called only after the filter list has been changed above.
        super.setFilter(e);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// Narrows the picker for the tenderer user-name filter to users of the current user's
		// business partner.
		if ("supplieruser.name".equals(args.getFieldName())){
            Long userID = Long.parseLong(RequestContext.get().getUserId());
            DynamicObject partnerUser = BusinessDataServiceHelper.loadSingle("bos_bizpartneruser", "bizpartner, isAdmin", new QFilter[]{new QFilter("user", "=", userID)});
            // Default condition, replaced below; it stays only for a non-admin under rebm.
            QFilter qFilter = new QFilter("id", "!=", "0");
            if (partnerUser != null){
                DynamicObject partner = partnerUser.getDynamicObject("bizpartner");
                if (partner != null){
                    DynamicObjectCollection partnerUserColl = QueryServiceHelper.query("bos_bizpartneruser", "user", new QFilter[]{new QFilter("bizpartner", "=", partner.getLong("id"))});
                    // Admin: any user of the partner. Non-admin outside rebm: only the current
                    // user. The chosen condition is then ANDed with the partner key; with no
                    // partner account or no partner, no custom filter is added.
                    if (partnerUser.getBoolean("isAdmin") && partnerUser.getDynamicObject("bizpartner") != null){
                        //主账号
                        List<Long> userIDList = new ArrayList<>();
                        for (DynamicObject aPartnerUser : partnerUserColl) {
                            userIDList.add(aPartnerUser.getLong("user"));
                        }
                        qFilter = new QFilter("user", "in", userIDList);
                    }else {
                        if (!"rebm".equals(this.getFromAppId())) {
                            //子账号
                            qFilter = new QFilter("user", "=", userID);
                        }
                    }
                    //获取当前 登录人/主账号绑定的供应商
                    args.addCustomQFilter(qFilter.and("bizpartner","=", Long.parseLong(partner.getPkValue().toString())));
                }
            }
        }
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * Maps the package's app segment to the app whose system parameters are read: ten gives bid,
     * resp gives rebm, and anything else an empty string.
     */
    private String getFromAppId() {
        String appid = this.getClass().getPackage().getName().split("\\.")[2];
        if (StringUtils.equals("ten",appid)){
            return "bid";
        }else if (StringUtils.equals("resp",appid)){
            return "rebm";
        }
        return "";
    }

    private long getMainOrgId(){
        // Returns the first selected main organisation of the list, or 0 when none is selected.
        IListView listView = (IListView) this.getView();
        List<Long> orgIds = listView.getSelectedMainOrgIds();
        long orgId = 0;
        if (orgIds != null && orgIds.size() > 0){
            orgId = orgIds.get(0);
        }
        return orgId;
    }

    /**
     * 判断是否是采购商界面
     * @return
     */
    private boolean isResp(){
        // True only when the show parameter's app code is resp or reten.
        boolean isResp = false;
        String appId = this.getView().getFormShowParameter().getAppId();
        if (appId.equals("resp") || appId.equals("reten")){
            isResp = true;
        }
        return isResp;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // When the list is shown with a non-empty viewhistory parameter, both the common and the
        // scheme filter columns are emptied, so the filter panel offers no fields.
        FormShowParameter parameter = getView().getFormShowParameter();
        String viewhistory = (String) parameter.getCustomParam("viewhistory");
        Boolean enable = StringUtils.isNotEmpty(viewhistory);
        if (enable) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            commonFilterColumns.clear();
            schemeFilterColumns.clear();
        }
    }
}
