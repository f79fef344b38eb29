/*
 * Runs the edit form of an online bid that covers the sections of one bid project, with one tab
 * per section and each tab holding an embedded `<appId>_online_bid_detail` child bill.
 * getSectionList builds the per-section maps, and the same list drives the tab metadata, the
 * runtime tab pages, the header and entry data, and the section loops of every operation hook.
 * Child pages open lazily per tab, and their page ids are cached under SUB_SECTION_PAGE plus the
 * section id. Submit is checked across all sections first, and afterDoOperation then replays it on
 * open children. Unsubmit always ends in a confirm box whose "revoke" callback does the revoke
 * inside a transaction.
 */
package kd.scm.ten.formplugin.onlinebid;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidBackTypeEnum;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.AppIdUtil;
import kd.scm.ten.common.util.CommonUtil;
import kd.scm.ten.formplugin.util.BidRevokeUtil;
import kd.scm.ten.formplugin.util.ConfirmBidUtil;
import kd.scm.ten.formplugin.util.PermissionUtils;
import kd.scm.ten.formplugin.util.RevokeBidUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

/**
 * Form plugin that also listens for tab selection; registerListener attaches it to the
 * "sectiontab" control, so tabSelected receives the section id of each tab the user clicks.
 */
public class TenOnlineBidEditPlugin extends AbstractFormPlugin implements TabSelectListener {

    /**
     * Page-cache key that holds the section id of the first visible tab; createTabPageAp writes it
     * only while no value is cached, and afterBindData reads it to open that section's child page.
     */
    private static String FIRST_TAB_KEY = "onlineTenderTabKey";

    /**
     * 分录子页面缓存key
     */
    private static String SUB_SECTION_PAGE = "subSectionPage_";

    /**
     * Used as a full page-cache key with no suffix; initOnlineBidData stores the resolved supplier
     * id under it.
     */
    private static String SUPPLIER = "onlineBidSupplier_";

    /**
     * Shared helper instance; afterDoOperation calls it to confirm the bid once a submit has
     * succeeded.
     */
    private ConfirmBidUtil confirmBidUtil = new ConfirmBidUtil();

    @Override
    public void beforeBindData(EventObject e) {
        // The custom params bidProjectId, appId and onlineBidId come from whoever opened the form.
        // The section list is rebuilt here so the model entries and the runtime tab pages match
        // what loadCustomControlMetas sent as metadata.
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        Object onlineBidId = formShowParameter.getCustomParam("onlineBidId");

        //获取所有标段列表
        List<Map<String, Object>> sectionList = this.getSectionList(appId, onlineBidId, bidProjectId);
        //在线投标单据赋值
        this.initOnlineBidData(sectionList);
        //生成tab页
        TabAp dynamicPanel = createDynamicTabAp(sectionList);
        Container myFldPanel = (Container) this.getView().getControl("sectiontab");
        // Only the tab pages of the freshly built TabAp are taken; they are appended to the
        // existing "sectiontab" container rather than replacing it.
        myFldPanel.getItems().addAll(((Container) dynamicPanel.buildRuntimeControl()).getItems());
        // Indexing the added tab pages lets the view resolve them by key, for example as the
        // InContainer target used in showSectionChildView.
        this.getView().createControlIndex(myFldPanel.getItems());
        // initOnlineBidData filled the model through setValue, and this resets the dirty flag so
        // that programmatic filling does not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, once the tab pages exist, so the first child page can be embedded
        // into its tab.
        super.afterBindData(e);
        //展示首标段信息
        String firstTabKey = this.getPageCache().get(FIRST_TAB_KEY);
        if (StringUtils.isNotBlank(firstTabKey)) {
            //显示子单据
            this.showSectionChildView(firstTabKey, false);
        }
    }

    /**
     * 初始化投标单据的数据
     *
     * @param sectionList 标段列表
     */
    public void initOnlineBidData(List<Map<String, Object>> sectionList) {
        // Fills the header and the section entries from the section list. New bills get every
        // header field. Existing bills in SAVE status only get their entries rebuilt, and the new
        // section statuses are pushed onto their stored detail bills. Bills in any other status
        // keep their entries. The return deadline is refreshed in every case.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object myTenderId = formShowParameter.getCustomParam("myTenderId");
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        OperationStatus status = formShowParameter.getStatus();
        DynamicObject onlineBidEntity = this.getView().getModel().getDataEntity(true);
        // Loads the full my-tender record; its node, back-bid way, back-bid type and its pk are
        // copied to the header below.
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId, TenFormTypeConstants.getFormConstant("mytender", this.getClass()));
        DynamicObject bidProject = null;
        DynamicObject supplier = null;
        // For the "resp" app, the supplier comes from the RESM lookup and the project from
        // rebm_bidproject_f7. For any other app, the project comes from bidproject_f7 and the
        // supplier is resolved from the project pk and its org.
        if (appId.equals("resp")) {
            supplier = SupplierUtil.getRESMSupplier();
            bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "rebm_bidproject_f7");
        } else {
            bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bidproject_f7");
            Object orgPk = bidProject.getDynamicObject("org").getPkValue();
            supplier = SupplierUtil.getSupplierByOrg(bidProject.getPkValue(), orgPk);
        }
        // Caches the supplier id as a string; getString("id") requires the supplier lookup above
        // to have returned a record.
        this.getPageCache().put(SUPPLIER, supplier.getString("id"));

        DynamicObjectCollection sectionEntryCol = onlineBidEntity.getDynamicObjectCollection("sectionentry");
        StringBuilder sectionNameSb = new StringBuilder();
        // For a new bill, entries are rebuilt from scratch, and the names of PRETENDERED sections
        // are joined with ";". For example, A (PRETENDERED), B (UNTENDERED) and C (PRETENDERED)
        // give "A;C;".
        if (OperationStatus.ADDNEW.equals(status)) {
            //清除分录信息
            sectionEntryCol.clear();

            //标段信息
            for (Map<String, Object> sectionMap : sectionList) {
                //新增标段分录
                DynamicObject sectionEntry = sectionEntryCol.addNew();
                sectionEntry.set("projectsectionid", sectionMap.get("sectionid"));
                sectionEntry.set("sectionname", sectionMap.get("sectionname"));
                sectionEntry.set("sectionstatus", sectionMap.get("sectionstatus"));
                sectionEntry.set("enablemultisection", sectionMap.get("enablemultisection"));
                sectionEntry.set("currentroundflag", sectionMap.get("currentroundflag"));
                sectionEntry.set("fromrebackflag", sectionMap.get("fromrebackflag"));
                // toString() requires every section map to carry a non-null sectionstatus, which
                // both branches of getSectionList set.
                String sectionStatus = sectionMap.get("sectionstatus").toString();
                if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                    String value = sectionMap.get("sectionname") + ";";
                    sectionNameSb.append(value);
                }
            }
            //获取有效的招标发布单
            QFilter[] filter = new QFilter[] {new QFilter("bidproject", "=", bidProject.getPkValue()),
                    new QFilter("billstatus", "not in", new String[] {"X", "J"})};
            // Picks one bid-publish record of this project whose billstatus is outside the
            // excluded codes. If none matches, bidpublishid stays empty, and validatorRevoke later
            // loads the publish record by that value.
            DynamicObject bidPublish = BusinessDataServiceHelper
                .loadSingle(
                    FormTypeConstants.getFormConstant("bidpublish", this.getClass()),
                    "id", filter);
            if (bidPublish != null) {
                this.getModel().setValue("bidpublishid", bidPublish.getPkValue());
            }
            // The StringBuilder itself is passed as the field value; with no pretendered sections
            // it is empty.
            this.getModel().setValue("sectionnamelist", sectionNameSb);
            this.getModel().setValue("supplier", supplier);
            this.getModel().setValue("bidproject", bidProject.getPkValue());
            this.getModel().setValue("mytender", myTender.getPkValue());
            this.getModel().setValue("node", myTender.getString("node"));
            this.getModel().setValue("tenderstatus", MyTenderStatus.PRETENDERED.getValue());
            this.getModel().setValue("backbidway", myTender.get("backbidway"));
            this.getModel().setValue("backbidtype", myTender.get("backbidtype"));
            // A new bill always starts at round 1; listrounds is the localized round label filled
            // with the Chinese numeral produced from "1".
            this.getModel().setValue("rounds", 1);
            this.getModel().setValue("listrounds", String.format(ResManager.loadKDString("第%s次", "TenOnlineBidEditPlugin_0", "scm-ten-formplugin", new Object[0]),
                    CommonUtil.toChinese("1")));
        } else {
            // For an existing bill, entries are rebuilt only in SAVE status, where getSectionList
            // has already replaced each status with the my-tender one.
            String billStatus = onlineBidEntity.getString("billstatus");
            if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
                //清除分录信息
                sectionEntryCol.clear();
                // Maps section id to its current status, so the stored detail bills below can take
                // the same status; the id cast holds because getSectionList always stores
                // sectionid as a String.
                Map<String, String> sectionListMap = new HashMap<String, String>(16);
                //标段信息
                for (Map<String, Object> sectionMap : sectionList) {
                    //新增标段分录
                    DynamicObject sectionEntry = sectionEntryCol.addNew();
                    sectionEntry.set("projectsectionid", sectionMap.get("sectionid"));
                    sectionEntry.set("sectionname", sectionMap.get("sectionname"));
                    sectionEntry.set("sectionstatus", sectionMap.get("sectionstatus"));
                    sectionEntry.set("enablemultisection", sectionMap.get("enablemultisection"));
                    sectionEntry.set("currentroundflag", sectionMap.get("currentroundflag"));
                    sectionEntry.set("fromrebackflag", sectionMap.get("fromrebackflag"));
                    String sectionStatus = sectionMap.get("sectionstatus").toString();
                    if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                        String value = sectionMap.get("sectionname") + ";";
                        sectionNameSb.append(value);
                    }
                    sectionListMap.put((String) sectionMap.get("sectionid"), sectionStatus);
                }
                //标段名称列表
                this.getModel().setValue("sectionnamelist", sectionNameSb);
                String formId = appId + "_" + "online_bid_detail";
                // Loads only the detail bills of this online bid whose section is still in the
                // list, with just the fields needed to rewrite sectionstatus.
                DynamicObject[] onlineBidDetailArray = BusinessDataServiceHelper.load(formId, "id,projectsectionid,sectionstatus",
                        new QFilter[] {
                                new QFilter("onlinebidid", "=", onlineBidEntity.getPkValue()),
                                new QFilter("projectsectionid", "in", sectionListMap.keySet())
                            });
                if (onlineBidDetailArray != null && onlineBidDetailArray.length > 0) {
                    for (DynamicObject onlineBidDetail : onlineBidDetailArray) {
                        String projectSectionId = onlineBidDetail.getString("projectsectionid");
                        String sectionStatus = sectionListMap.get(projectSectionId);
                        onlineBidDetail.set("sectionstatus", sectionStatus);
                    }
                    // Persists the new statuses straight to storage, independent of whether the
                    // user later saves the parent form.
                    SaveServiceHelper.update(onlineBidDetailArray);
                }
            }
        }
        //获取投标截止日期
        Date backDeadLineDate = CommonUtil.getBackDeadLineDate(myTender.getString("backbidtype"), bidProjectId);
        this.getModel().setValue("bidbackdeadline", backDeadLineDate);
    }

    /**
     * 监听tab选中事件
     *
     * @param tabSelectEvent tab选中事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The tab key equals the section id set in createTabPageAp; passing false means a tab
        // already opened once is not rebuilt on later clicks.
        String tabKey = tabSelectEvent.getTabKey();
        this.showSectionChildView(tabKey, false);
    }

    /**
     * 打开标段子页面
     *
     * @param tabKey      标段tab key
     * @param refreshFlag 是否强制重新打开
     */
    public void showSectionChildView(String tabKey, boolean refreshFlag) {
        //判断当前tab下标段子页面id缓存是否存在
        String subPageId = this.getPageCache().get(SUB_SECTION_PAGE + tabKey);
        //缓存存在并且不强制重新打开则直接返回
        if (subPageId != null && !refreshFlag) {
            // A cached page id means this section's child page is already embedded; only
            // refreshFlag true forces a new one, and the callers here always pass false.
            return;
        }
        //获取投标单据ID
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        // Reads the parent form's params again, because the child page receives them bundled with
        // section-specific values.
        Object myTenderId = formShowParameter.getCustomParam("myTenderId");
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        //获取投标单据
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // The child form id is built from the app id, for example "ten" gives
        // "ten_online_bid_detail"; getSectionList and validatorOnlineBidDetail build the same id
        // the same way.
        String formId = appId + "_" + "online_bid_detail";
        BillShowParameter subParameter = new BillShowParameter();
        subParameter.setFormId(formId);
        //分录编辑新增  如果投标子单据为空 则默认为新增
        OperationStatus status = OperationStatus.ADDNEW;
        // Looks for an existing detail bill of this online bid and section. If one is found, the
        // child opens in EDIT status on that pk; otherwise it stays in ADDNEW status.
        DynamicObject subOnlineTender = BusinessDataServiceHelper.loadSingle(formId, "id",
                new QFilter[] {
                        new QFilter("onlinebidid", "=", dataEntity.getPkValue()),
                        new QFilter("projectsectionid", "=", tabKey)
                    });
        //存在则以编辑状态打开投标子单据
        if (subOnlineTender != null) {
            subParameter.setPkId(subOnlineTender.getPkValue());
            status = OperationStatus.EDIT;
        }
        // Indexes the section entries by section id. tabKey must be one of these ids, which holds
        // because the tab pages were keyed from the same section list.
        Map<String, DynamicObject> sectionMap = new HashMap<String, DynamicObject>();
        DynamicObjectCollection sectionEntryCol = dataEntity.getDynamicObjectCollection("sectionentry");
        for (DynamicObject sectionEntry : sectionEntryCol) {
            sectionMap.put(sectionEntry.getString("projectsectionid"), sectionEntry);
        }
        subParameter.setHasRight(true);
        subParameter.setStatus(status);
        OpenStyle openStyle = new OpenStyle();
        // InContainer with the section id as target key embeds the child bill inside the tab page
        // carrying that key.
        openStyle.setShowType(ShowType.InContainer);
        openStyle.setTargetKey(tabKey);
        subParameter.setOpenStyle(openStyle);
        // All values travel to the child under the single custom param "parentParam". The supplier
        // id is read from the header field set by initOnlineBidData, so that field must be filled.
        Map<String, Object> customParamMap = new HashMap<String, Object>();
        customParamMap.put("myTenderId", myTenderId);
        customParamMap.put("bidProjectId", bidProjectId);
        customParamMap.put("appId", appId);
        customParamMap.put("sectionId", tabKey);
        DynamicObject sectionEntry = sectionMap.get(tabKey);
        customParamMap.put("sectionName", sectionEntry.getString("sectionname"));
        customParamMap.put("sectionStatus", sectionEntry.getString("sectionstatus"));
        customParamMap.put("onlineBidId", dataEntity.getPkValue());
        customParamMap.put("backBidWay", dataEntity.get("backbidway"));
        customParamMap.put("backBidType", dataEntity.get("backbidtype"));
        customParamMap.put("fromReBackBid", sectionEntry.getBoolean("fromrebackflag"));
        Object supplierId = dataEntity.getDynamicObject("supplier").getPkValue();
        customParamMap.put("supplierId", supplierId);
        subParameter.setCustomParam("parentParam", customParamMap);
        this.getView().showForm(subParameter);
        // The page id is cached only after showForm; beforeDoOperation, afterDoOperation and
        // confirmCallBack look up the child view through this entry.
        this.getPageCache().put(SUB_SECTION_PAGE + tabKey, subParameter.getPageId());
    }

    /**
     * 注册回掉事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast requires "sectiontab" to be a Tab control; without this registration
        // tabSelected never fires.
        Control sectionTab = this.getView().getControl("sectiontab");
        ((Tab) sectionTab).addTabSelectListener(this);
    }

    /**
     * 加载自定义控件
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // Supplies the tab page metadata for "sectiontab" before the form is built. Params are
        // read from the event source because this hook gets its own show parameter.
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        String appId = (String) formShowParameter.getCustomParam("appId");
        Object onlineBidId = formShowParameter.getCustomParam("onlineBidId");
        //获取所有标段列表
        List<Map<String, Object>> sectionList = this.getSectionList(appId, onlineBidId, bidProjectId);
        //计算标段所有的分录页签
        TabAp tab = createDynamicTabAp(sectionList);
        // The replacement metadata carries only the control id and its generated items, so the tab
        // pages are rendered by the client under the existing "sectiontab" control.
        Map<String, Object> mapHead = new HashMap<String, Object>();
        mapHead.put("id", "sectiontab");
        mapHead.put("items", tab.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * 创建TabAp 页签
     *
     * @param list 标段信息列表
     * @return TabAp 页签
     */
    public TabAp createDynamicTabAp(List<Map<String, Object>> list) {
        // Builds one TabPageAp per section in list order; an empty list yields a TabAp with no
        // pages.
        TabAp tab = new TabAp();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = list.get(i);
            //设置tab唯一标识
            tab.setKey("sectiontab" + i);
            //构造TabPage
            TabPageAp tpa = createTabPageAp(map);
            tab.getItems().add(tpa);
        }
        return tab;
    }

    /**
     * 构建 TabPage
     *
     * @param map 标段信息
     * @return 标段页签
     */
    public TabPageAp createTabPageAp(Map<String, Object> map) {
        // The Boolean values are unboxed in the checks below, so each map must hold non-null
        // enablemultisection and currentroundflag values; getSectionList sets both in either
        // branch.
        String sectionId = (String) map.get("sectionid");
        String sectionName = (String) map.get("sectionname");
        Boolean enableMultiSection = (Boolean) map.get("enablemultisection");
        String sectionStatus = (String) map.get("sectionstatus");
        Boolean currentRoundFlag = (Boolean) map.get("currentroundflag");

        // Key and id are both the section id, which later serves as the tab key, the InContainer
        // target and the suffix of the child-page cache key.
        TabPageAp tpa = new TabPageAp();
        tpa.setKey(sectionId);
        tpa.setId(sectionId);
        boolean hidden = false;
        // UNTENDERED sections are always hidden; any other section is shown only when it belongs
        // to the current round. For example, PRETENDERED with a true flag is visible, while
        // TENDERED with a false flag is hidden.
        if (MyTenderStatus.UNTENDERED.getValue().equals(sectionStatus)) {
            //未投标标段tab隐藏
            hidden = true;
        } else {
            if (!currentRoundFlag) {
                //非本轮投标的标段隐藏
                hidden = true;
            } else if (currentRoundFlag) {
                //是本轮投标则显示
                hidden = false;
            }
        }
        tpa.setHidden(hidden);
        // A single-section project labels its only tab with the generic localized bid-info text; a
        // multi-section project uses each section's name.
        if (!enableMultiSection) {
            tpa.setName(new LocaleString(ResManager.loadKDString("投标信息","TenOnlineBidEditPlugin_1", "scm-ten-formplugin", new Object[0])));
        } else {
            tpa.setName(new LocaleString(sectionName));
        }

        // Because the value is written only while absent, the first visible section wins. It is
        // kept across the metadata pass and the runtime pass, whichever of them runs first.
        IPageCache pageCache = this.getPageCache();
        if (pageCache != null && !hidden) {
            String firstTabKey = pageCache.get(FIRST_TAB_KEY);
            if (firstTabKey == null) {
                pageCache.put(FIRST_TAB_KEY, sectionId);
            }
        }
        FlexPanelAp fpa = new FlexPanelAp();
        fpa.setKey("container");
        fpa.setId("container");
        fpa.setWidth(new LocaleString("100%"));
        fpa.setBackColor("#EBEEF2");
        return tpa;
    }

    /**
     * 根据投标应用标识获取招标应用标识
     *
     * @param appId 投标应用标识
     * @return 招标应用标识
     */
    public String getBidAppId(String appId) {
        // Maps "ten" to "bid"; every other value, null included, maps to "rebm".
        if ("ten".equals(appId)) {
            appId = "bid";
        } else {
            appId = "rebm";
        }
        return appId;
    }

    /**
     * 在线投标单据操作执行之前事件
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only "unsubmit" and "submit" are checked here; every other operation passes through
        // unchanged.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        DynamicObject onlineBidEntity = this.getModel().getDataEntity(true);
        BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
        Object myTenderId = formShowParameter.getCustomParam("myTenderId");
        String appId = (String) formShowParameter.getCustomParam("appId");

        // validatorRevoke cancels the operation on every path, either after a failed check or
        // after showing the confirm box, so the actual revoke runs only in confirmCallBack.
        if ("unsubmit".equals(operateKey)) {
            //撤标校验
            this.validatorRevoke(onlineBidEntity, args);
        } else if ("submit".equals(operateKey)) {
            //校验开标状态
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", "bidopentype");
            DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId, "ten_mytender", "backbidtype,tenderstatus");
            // A false result means bid opening has started or finished for this tender, so
            // submitting is blocked before any section is examined.
            if (!CommonUtil.checkBidOpenStatus(bidProject, myTender)) {
                this.getView().showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行投标操作。","MyTenderEditPlugin_47", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //校验单据状态
            String tenderStatus = myTender.getString("tenderstatus");
            // An abandoned tender cannot be submitted; this reads the tender-level status, not the
            // status of any section.
            if (MyTenderStatus.UNTENDERED.getValue().equals(tenderStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("该投标单已做弃标，无法投标。", "TenOnlineBidEditPlugin_28", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Checks every section in order, and the first failing section cancels the operation
            // and stops the loop. Open child views are validated from their live data; other
            // PRETENDERED sections must already have a stored detail bill.
            List<Map<String, Object>> sectionList = this.getSectionList(appId, onlineBidEntity.getPkValue(), bidProjectId);
            for (Map<String, Object> sectionMap : sectionList) {
                String tabKey = (String) sectionMap.get("sectionid");
                String sectionName = (String) sectionMap.get("sectionname");
                String sectionStatus = (String) sectionMap.get("sectionstatus");
                String sonPageId = this.getPageCache().get(SUB_SECTION_PAGE + tabKey);
                // A cached id whose view can no longer be found is handled like a child that was
                // never opened.
                if (sonPageId != null && null != this.getView().getView(sonPageId)) {
                    IFormView subView = this.getView().getView(sonPageId);
                    //校验子页面数据
                    if ("submit".equals(operateKey)) {
                        DynamicObject onlineBidDetailEntity = subView.getModel().getDataEntity(true);
                        boolean validatorResult = validatorOnlineBidDetail(appId, operateKey, onlineBidDetailEntity, subView);
                        if (!validatorResult) {
                            args.setCancel(true);
                            return;
                        }
                    }
                } else {
                    //如果是投标标段则需要子单据是否存在
                    if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                        String formId = appId + "_" + "online_bid_detail";
                        // Only sections the supplier is bidding on are checked here; a section in
                        // any other status without an open child is skipped.
                        DynamicObject subOnlineTenderTemp = BusinessDataServiceHelper.loadSingle(formId, "id",
                                new QFilter[] {
                                        new QFilter("onlinebidid", "=", onlineBidEntity.getPkValue()),
                                        new QFilter("projectsectionid", "=", tabKey)
                                    });
                        // A pretendered section whose tab was never opened and that has no stored
                        // detail bill has no bid data, so submit is refused with that section's
                        // name.
                        if (subOnlineTenderTemp == null) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未填写数据", "TenOnlineBidEditPlugin_2",
                                    "scm-ten-formplugin", new Object[0]), sectionName));
                            args.setCancel(true);
                            return;
                        }
                        // Reloads the detail bill in full, because the lookup above fetched only
                        // its id and validation reads many more fields.
                        DynamicObject subOnlineTender = BusinessDataServiceHelper.loadSingle(subOnlineTenderTemp.getPkValue(), formId);
                        //校验子分录
                        boolean validatorResult = validatorOnlineBidDetail(appId, operateKey, subOnlineTender, null);
                        if (!validatorResult) {
                            //阻断操作执行
                            args.setCancel(true);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * 校验投标开标状态
     */
    public void validatorBidTender() {
        // Only shows a notification when the return deadline has passed or a bid opening is
        // underway or finished; it neither returns a result nor cancels anything.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        // Deadline is computed from the bill's back-bid type and its bid project, so both header
        // fields must be filled.
        Date backDeadLineDate = CommonUtil.getBackDeadLineDate(dataEntity.getString
                ("backbidtype"), bidProject.getPkValue());
        //存在截止时间时校验是否已超过截止时间
        if (backDeadLineDate != null) {
            // compareTo > 0 means the current time is strictly after the deadline; a null deadline
            // skips the check.
            Date date = new Date();
            int compareTo = date.compareTo(backDeadLineDate);
            //大于0为已超过截止时间
            if (compareTo > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("“投标时间”已经截止不能进行投标。","MyTenderEditPlugin_21", "scm-ten-formplugin", new Object[0]));
                return;
            }
        }

        //校验项目是否存在进行中的开标业务
        DynamicObject[] bidOpenArr = BusinessDataServiceHelper.load(
                "bid_bidopen", "billstatus,opentype",
                new QFilter[] {
                    new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                    new QFilter("billstatus", "not in", new String[] {"XX", "J"})
            });
        // Among the project's bid-open records outside the excluded statuses, any record whose
        // status is neither DISBEGIN nor SAVE blocks bidding.
        if (bidOpenArr != null) {
            for (int i = 0; i < bidOpenArr.length; i++) {
                DynamicObject tempOpen = bidOpenArr[i];
                if (!BillStatusEnum.DISBEGIN.getVal().equals(tempOpen.getString("billstatus")) && !BillStatusEnum.SAVE.getVal().equals(tempOpen.getString("billstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行投标操作。","MyTenderEditPlugin_47", "scm-ten-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }

    /**
     * 在线投标单据操作执行成功之后事件
     *
     * @param args 操作执行参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs only after the parent operation succeeded, and then mirrors it onto the child
        // bills.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // A null or failed result leaves the child pages untouched.
        if (operationResult != null && operationResult.isSuccess()) {
            DynamicObject onlineBidEntity = this.getModel().getDataEntity(true);
            BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
            String appId = (String) formShowParameter.getCustomParam("appId");
            List<Map<String, Object>> sectionList = this.getSectionList(appId, onlineBidEntity.getPkValue(), bidProjectId);
            // For save, submit and unsubmit, the same operation key is invoked on every child page
            // that has been opened; sections whose tab was never opened are not touched here.
            if ("save".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey)) {
                for (Map<String, Object> sectionMap : sectionList) {
                    String tabKey = String.valueOf(sectionMap.get("sectionid"));
                    String sectionName = String.valueOf(sectionMap.get("sectionname"));
                    String sonPageId = this.getPageCache().get(SUB_SECTION_PAGE + tabKey);
                    // A section without a cached id or without a live view yields null and is
                    // skipped.
                    IFormView subView = this.getView().getView(sonPageId);
                    //如果子页面缓存不为空，则调用子页面的相关操作
                    if (subView != null) {
                        BizLog.log("投标子页面缓存不为空，开始调用子页面操作方法，标段名称：" + sectionName);
                        //save和submit需要处理投标子单据和投标单据之间的数据关联
                        if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                            // The parent pk exists only after its save succeeded, so linking each
                            // child to the parent has to happen here, before the child runs the
                            // same operation. On submit the child section is also marked TENDERED
                            // first.
                            onlineBidEntity.set("id", onlineBidEntity.getPkValue());
                            DynamicObject subDataEntity = subView.getModel().getDataEntity();
                            subDataEntity.set("onlinebidid", onlineBidEntity.getPkValue());
                            if ("submit".equals(operateKey)) {
                                subDataEntity.set("sectionstatus", MyTenderStatus.TENDERED.getValue());
                            }
                        }
                        // The child result is logged whether it succeeds or fails, but a failing
                        // child does not undo the parent operation.
                        OperationResult subOperationResult = subView.invokeOperation(operateKey);
                        BizLog.log("投标子页面缓存不为空，调用子页面操作" + operateKey + "方法，返回结果：" + subOperationResult.isSuccess());
                        // On child success it is refreshed, and sendFormAction pushes the child
                        // view's pending changes to the client.
                        if (subOperationResult.isSuccess()) {
                            subView.invokeOperation("refresh");
                            this.getView().sendFormAction(subView);
                        }
                    }
                }
            }
            // Bid confirmation runs only after submit, once the children were processed, and the
            // parent is then refreshed to show the new state.
            if ("submit".equals(operateKey)) {
                //确认投标
                confirmBidUtil.confirmBid(onlineBidEntity);
                //刷新页面
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 点击撤标按钮之后弹出弹框进行确认逻辑处理
     *
     * @param messageBoxClosedEvent 弹框点击事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on the "revoke" confirm opened by validatorRevoke, and only when the user
        // answers Yes.
        if ("revoke".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            DynamicObject onlineBidEntity = this.getModel().getDataEntity(true);
            BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Object bidProjectId = formShowParameter.getCustomParam("bidProjectId");
            String appId = (String) formShowParameter.getCustomParam("appId");
            // TX.required joins or opens a transaction. Any Throwable marks it for rollback and is
            // rethrown, and try-with-resources closes the handle on both paths.
            try (TXHandle h = TX.required("revoke")) {
                try {
                    BidRevokeUtil.revokeBid(onlineBidEntity);
                    this.getView().invokeOperation("refresh");
                    // After the revoke, every section whose child page is still open is refreshed
                    // and pushed to the client, so the tabs show the revoked state.
                    List<Map<String, Object>> sectionList = this.getSectionList(appId, onlineBidEntity.getPkValue(), bidProjectId);
                    for (Map<String, Object> sectionMap : sectionList) {
                        String tabKey = (String) sectionMap.get("sectionid");
                        String sonPageId = this.getPageCache().get(SUB_SECTION_PAGE + tabKey);
                        if (sonPageId != null) {
                            IFormView subView = this.getView().getView(sonPageId);
                            if (subView != null) {
                                subView.invokeOperation("refresh");
                                this.getView().sendFormAction(subView);
                            }
                        }
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("撤标成功。","TenOnlineBidEditPlugin_3", "scm-ten-formplugin", new Object[0]));
                } catch (Throwable e) {
                    //出现异常回滚事务
                    h.markRollback();
                    // Rethrowing lets the error reach the caller, so the success notification is
                    // shown only when nothing failed.
                    throw e;
                }
            }
        }
    }

    /**
     * 获取标书标段列表
     *
     * @param tenAppId     投标应用id
     * @param onlineBidId  投标单据id
     * @param bidProjectId 招标项目id
     * @return 所有标段列表信息
     * List[Maps["sectionId":"标段id","sectionName":"标段名称"]]
     */
    public List<Map<String, Object>> getSectionList(String tenAppId, Object onlineBidId, Object bidProjectId) {
        // Returns one map per section with sectionid, sectionname, sectionstatus,
        // currentroundflag, enablemultisection and fromrebackflag. Sections come from the saved
        // bill's entries when the bill exists, and otherwise from the supplier's my-tender
        // entries.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Map<String, Object> sectionMap = null;
        DynamicObject onlineBidData = null;

        Map<String, Object> myTenderSectionStatusMap = new HashMap<String, Object>();
        //获取所有标段信息
        String projectProperties = "id,bidopentype,bidsection,bidsection.sectionname,enablemultisection";
        // Project is loaded from bid_project; its enablemultisection value is used only when no
        // online bid is saved yet.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", projectProperties);
        // The supplier pk list is widened with the RESM supplier for the "resp" app, so the
        // my-tender lookup matches that supplier as well.
        List<Object> pkSet = SupplierUtil.getSupplierPkArray();
        if ("resp".equals(tenAppId)) {
            DynamicObject currentSupplier = SupplierUtil.getRESMSupplier();
            pkSet.add(currentSupplier.getPkValue());
        }
        //投标标段信息
        DynamicObject myTender = BusinessDataServiceHelper
                .loadSingle(tenAppId + "_mytender",
                        "entry,projectsection,sectionname,sectionstatus,fromrebackflag",
                        new QFilter[] {new QFilter("supplier", "in", pkSet),
                                new QFilter("bidproject", "=", bidProjectId)});
        // The my-tender lookup must find a record; its entry collection provides the latest status
        // of every section.
        DynamicObjectCollection tenderEntryCol = myTender.getDynamicObjectCollection("entry");
        // Keyed by section name, so when two entries share a name the later entry's status wins.
        for (DynamicObject tenderEntry : tenderEntryCol) {
            String sectionName = tenderEntry.getString("sectionname");
            String sectionStatus = tenderEntry.getString("sectionstatus");
            myTenderSectionStatusMap.put(sectionName, sectionStatus);
        }
        //标段信息处理
        if (onlineBidId != null && !"0".equals(onlineBidId.toString())) {
            onlineBidData = BusinessDataServiceHelper.loadSingle(onlineBidId, tenAppId + "_online_bid");
        }
        // Copies each stored section entry. For a bill in SAVE status, its status is replaced by
        // the my-tender status found by section name, and the round flag is recomputed from it.
        if (onlineBidData != null) {
            String billStatus = onlineBidData.getString("billstatus");
            //获取投标分录标段
            DynamicObjectCollection sectionEntryCol = onlineBidData.getDynamicObjectCollection("sectionentry");
            for (DynamicObject sectionEntry : sectionEntryCol) {
                sectionMap = new HashMap<String, Object>();
                String sectionName = sectionEntry.getString("sectionname");
                sectionMap.put("sectionid", sectionEntry.getString("projectsectionid"));
                sectionMap.put("sectionname", sectionName);
                sectionMap.put("sectionstatus", sectionEntry.getString("sectionstatus"));
                sectionMap.put("currentroundflag", sectionEntry.getBoolean("currentroundflag"));
                sectionMap.put("enablemultisection", sectionEntry.getBoolean("enablemultisection"));
                sectionMap.put("fromrebackflag", sectionEntry.getBoolean("fromrebackflag"));
                if (BillStatusEnum.SAVE.getVal().equals(billStatus)) {
                    // Every stored section name must exist in my tender, or this lookup returns
                    // null. Example: a stored TENDERED entry whose my-tender status is now
                    // PRETENDERED becomes PRETENDERED with currentroundflag true.
                    String sectionStatus = myTenderSectionStatusMap.get(sectionName).toString();
                    sectionMap.put("sectionstatus", sectionStatus);
                    if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                        sectionMap.put("currentroundflag", Boolean.TRUE);
                    } else {
                        sectionMap.put("currentroundflag", Boolean.FALSE);
                    }
                }
                result.add(sectionMap);
            }
        } else {
            // Without a saved bill, each my-tender entry becomes a section. Its id is the project
            // section pk as a string, and the multi-section flag is the project-level value shared
            // by every section.
            for (DynamicObject tenderEntry : tenderEntryCol) {
                String sectionName = tenderEntry.getString("sectionname");
                String sectionStatus = tenderEntry.getString("sectionstatus");
                DynamicObject projectSection = tenderEntry.getDynamicObject("projectsection");
                sectionMap = new HashMap<String, Object>();
                sectionMap.put("sectionid", String.valueOf(projectSection.getPkValue()));
                sectionMap.put("sectionname", sectionName);
                sectionMap.put("sectionstatus", sectionStatus);
                sectionMap.put("enablemultisection", project.getBoolean("enablemultisection"));
                sectionMap.put("fromrebackflag", tenderEntry.getBoolean("fromrebackflag"));
                // Only sections the supplier is bidding on count as the current round; every other
                // status gets false, which hides its tab in createTabPageAp.
                if (MyTenderStatus.PRETENDERED.getValue().equals(sectionStatus)) {
                    sectionMap.put("currentroundflag", Boolean.TRUE);
                } else {
                    sectionMap.put("currentroundflag", Boolean.FALSE);
                }
                result.add(sectionMap);
            }
        }
        return result;
    }

    /**
     * 在线投标单据回退至初始状态
     *
     * @param tenAppId        投标应用标识
     * @param operateKey      操作标识
     * @param onlineBidEntity 在线投标单据
     */
    public void rollbackStatus(String tenAppId, String operateKey, DynamicObject onlineBidEntity) {
        // Acts only for "submit". It sets billstatus to "A" on this bill and on every detail bill
        // linked to it, then writes both directly and refreshes the status field in the view.
        if ("submit".equals(operateKey)) {
            onlineBidEntity.set("billstatus", "A");
            // Loads all detail bills of this online bid, not just the open ones, so no child bill
            // keeps a different status.
            DynamicObject[] subOnlineTenderArray = BusinessDataServiceHelper.load(tenAppId + "_online_bid_detail", "id,billstatus",
                    new QFilter[] {new QFilter("onlinebidid", "=", onlineBidEntity.getPkValue())});
            for (DynamicObject subOnlineTender : subOnlineTenderArray) {
                subOnlineTender.set("billstatus", "A");
            }
            SaveServiceHelper.update(subOnlineTenderArray);
            SaveServiceHelper.update(onlineBidEntity);
            this.getView().updateView("billstatus");
        }
    }

    /**
     * 校验撤标业务
     *
     * @param onlineBidEntity 在线投标单据
     * @param args            事件参数
     */
    public void validatorRevoke(DynamicObject onlineBidEntity, BeforeDoOperationEventArgs args) {
        // 校验供应商安全组的撤标权限
        DynamicObject bidProject = onlineBidEntity.getDynamicObject("bidproject");
        // The bid app id is the entity type id up to its first underscore, for example
        // "bid_project" gives "bid"; it selects both the tender app and the system parameter
        // below.
        String bidAppId = bidProject.getString("entitytypeid").split("_")[0];
        DynamicObject org = bidProject.getDynamicObject("org");
        String tenAppId = AppIdUtil.getTenAppId(bidAppId);
        // The permission check applies only when the tender app is "ten"; other apps go straight
        // to the revoke-parameter check.
        if (StringUtils.equals("ten", tenAppId)) {
            boolean hasPermission = PermissionUtils.checkPermission("QXX0293", (Long) org.getPkValue(), tenAppId, "ten_mytender");
            if (!hasPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。","TenOnlineBidEditPlugin_4", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // 判断是否允许撤标
        Boolean isAllowRevoke = RevokeBidUtil.getSystemParameter(bidAppId, (Long) org.getPkValue(), "revoke");
        // The org-level "revoke" system parameter must allow revoking; a false value stops the
        // revoke with a notice.
        if (!isAllowRevoke) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织不允许撤标。","TenOnlineBidEditPlugin_5", "scm-ten-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // My tender is reloaded with its status, project, supplier and back-bid type, because the
        // open-status check and the supplier match below need them.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object myTenderId = formShowParameter.getCustomParam("myTenderId");
        DynamicObject myTender = BusinessDataServiceHelper.loadSingle(myTenderId, TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
                "tenderstatus,bidproject,supplier,backbidtype");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(),
                FormTypeConstants.getFormConstant("project", this.getClass()), "bidopentype");
        // The deadline is compared in milliseconds, and revoking is refused only when now is
        // strictly later; with no deadline this check is skipped.
        Date backDeadLineDate = CommonUtil.getBackDeadLineDate(myTender.getString("backbidtype"), project.getPkValue());
        if (backDeadLineDate != null) {
            long nowTime = new Date().getTime();
            long dateTime = backDeadLineDate.getTime();
            if (nowTime > dateTime) {
                this.getView().showTipNotification(ResManager.loadKDString("已到“截标时间”，不允许撤标。","MyTenderEditPlugin_28", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        //校验是否存在开标业务
        if (!CommonUtil.checkBidOpenStatus(project, myTender)) {
            this.getView().showTipNotification(ResManager.loadKDString("存在进行中或已完成的开标业务，无法进行撤标操作。","MyTenderEditPlugin_48", "scm-ten-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        
        // The bill counts as a returned bid when any section entry carries fromrebackflag; such
        // bills skip the bid-publish checks below.
        boolean fromReBackFlag = false;
        DynamicObjectCollection sectionEntryCol = onlineBidEntity.getDynamicObjectCollection("sectionentry");
        for (DynamicObject sectionEntry : sectionEntryCol) {
            if (sectionEntry.getBoolean("fromrebackflag")) {
                fromReBackFlag = true;
                break;
            }
        }

        //非回标的投标单需校验招标发布单状态及供应商是否需要再次投标
        if (!fromReBackFlag) {
            // bidpublishid was set on creation in initOnlineBidData, and the publish record loaded
            // from it must exist for the status read below.
            Object bidPublishId = this.getModel().getValue("bidpublishid");
            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(bidPublishId, FormTypeConstants.getFormConstant("bidpublish", this.getClass()));
            // An INVALID or ADJUSTING publish record means bidding was reissued, so revoking is
            // refused.
            if (BillStatusEnum.INVALID.getVal().equals(bidPublish.get("billstatus")) || BillStatusEnum.ADJUSTING.getVal().equals(bidPublish.get("billstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("再次发标后，不允许撤标","TenOnlineBidEditPlugin_6", "scm-ten-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            } else {
                // Otherwise the supplier may revoke only if some published section lists it with a
                // tender strategy other than "UNNEEDBID"; one such entry in any section is enough.
                Object tenderSupplierId = myTender.getDynamicObject("supplier").getPkValue();
                DynamicObjectCollection publishSectionColl = bidPublish.getDynamicObjectCollection("bidsection");
                boolean isReTender = false;
                for (int i = 0; i < publishSectionColl.size(); i++) {
                    DynamicObject publishSection = publishSectionColl.get(i);
                    DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
                    for(DynamicObject supplierEntry : supplierEntryColl) {
                        Long supplierID = supplierEntry.getDynamicObject("supplier").getLong("id");
                        String tenderStrategy = supplierEntry.getString("tenderstrategy");
                        if (tenderSupplierId.equals(supplierID) && (!"UNNEEDBID".equals(tenderStrategy))) {
                            isReTender = true;
                        }
                    }
                }
                // No such supplier entry means the supplier is not expected to bid again, and it
                // gets the same refusal as a reissued publish.
                if (!isReTender) {
                    this.getView().showTipNotification(ResManager.loadKDString("再次发标后，不允许撤标","TenOnlineBidEditPlugin_6", "scm-ten-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }

        //弹出撤标确认框，确认后在回调中执行撤标
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("revoke", this);
        String confirmTip = ResManager.loadKDString("请确认是否撤标？","TenOnlineBidEditPlugin_12", "scm-ten-formplugin", new Object[0]);
        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        // Cancelling here even after the confirm box is shown keeps the platform unsubmit from
        // running; the revoke happens only in the callback.
        args.setCancel(true);
    }

    /**
     * 在线投标子单据分录校验
     *
     * @param appId                  投标应用标识
     * @param operateKey             操作key
     * @param onlineBidDetailEntity  投标单据
     * @param subView                标段子页面，未打开时为null
     * @return 校验结果
     */
    public boolean validatorOnlineBidDetail(String appId, String operateKey, DynamicObject onlineBidDetailEntity, IFormView subView) {
        // Returns false at the first failed rule, after showing a notice that names the section
        // when the project has several sections. Sections not in PRETENDERED status, and
        // operations other than save or submit, pass with true.
        String selectProperties = "enablemultisection,isratebidding,ismaterialpur,bidopendeadline,doctype,bidtype";
        // Reloads the project from the bid app's "_project" entity with only the fields needed
        // below; the rules below read it, so the detail must carry a bid project.
        DynamicObject bidProject = onlineBidDetailEntity.getDynamicObject("bidproject");
        if (bidProject != null) {
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), AppIdUtil.getBidAppId(appId) + "_project", selectProperties);
        }
        // The status is read from the detail bill itself; afterDoOperation sets it to TENDERED
        // only after submit, so it is PRETENDERED while validation runs.
        String sectionStatus = onlineBidDetailEntity.getString("sectionstatus");
        //只需要校验投标状态的分录
        if ("PRETENDERED".equals(sectionStatus)) {
            // These flags are unboxed in the rules below, so the project must hold non-null values
            // for them.
            Boolean enableMultiSection = bidProject.getBoolean("enablemultisection");
            Boolean isRateBidding = bidProject.getBoolean("isratebidding");
            String backBidType = onlineBidDetailEntity.getString("backbidtype");
            String bidType = bidProject.getString("bidtype");
            String sectionName = onlineBidDetailEntity.getString("sectionname");
            //获取技术标和商务标附件
            List<Map<String, Object>> techFileList;
            List<Map<String, Object>> busFileList;
            //子页面已打开时从附件面板获取附件
            if (subView != null) {
                AttachmentPanel techPanel = (AttachmentPanel) subView.getControl("techattachment");
                techFileList = techPanel.getAttachmentData();
                AttachmentPanel busPanel = (AttachmentPanel) subView.getControl("busattachment");
                busFileList = busPanel.getAttachmentData();
            } else {
                //子页面未打开时从附件服务查询
                String formId = appId + "_" + "online_bid_detail";
                // Both attachment lists are queried by the detail bill pk and the panel key the
                // child form uses.
                techFileList = AttachmentServiceHelper.getAttachments(formId, onlineBidDetailEntity.getPkValue(), "techattachment");
                busFileList = AttachmentServiceHelper.getAttachments(formId, onlineBidDetailEntity.getPkValue(), "busattachment");
            }
            // Every rule below applies to both save and submit, except the deadline check, which
            // is for submit only.
            if (StringUtils.equals(operateKey, "submit") || StringUtils.equals(operateKey, "save")) {
                //判断是否维护了分录税率，非费率招标方式
                if (!isRateBidding && !BidBackTypeEnum.TECHNICAL.getValue().equals(backBidType)) {
                    // Outside rate bidding, and unless the return type is TECHNICAL, every
                    // supplierdetail row of a non-PROJECT bid type must name a tax rate; the first
                    // row without one fails.
                    DynamicObjectCollection supplierDetail = onlineBidDetailEntity.getDynamicObjectCollection("supplierdetail");
                    for (int i = 0; i < supplierDetail.size(); i++) {
                        DynamicObject row = supplierDetail.get(i);
                        if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                            DynamicObject bd_taxrate = row.getDynamicObject("bd_taxrate");
                            if (bd_taxrate == null) {
                                // The same pattern repeats below: the message includes the section
                                // name only for multi-section projects, so the user can tell which
                                // tab failed.
                                if (enableMultiSection) {
                                    this.getView().showTipNotification(String.format(ResManager
                                                    .loadKDString("请填写%s分录税率名称。", "TenOnlineBidEditPlugin_30",
                                                            "scm-ten-formplugin", new Object[0]),
                                            sectionName));
                                } else {
                                    this.getView().showTipNotification(ResManager
                                            .loadKDString("请填写分录税率名称。",
                                                    "TenOnlineBidEditPlugin_29",
                                                    "scm-ten-formplugin", new Object[0]));
                                }
                                return false;
                            }
                        }
                    }
                }

                //根据回标类型判断附件是否为必录项
                if (BidBackTypeEnum.TECHNICAL.getValue().equals(backBidType)) {
                    // A TECHNICAL return needs technical attachments, a BUSSINESS return needs
                    // business attachments, and any other return type needs both.
                    if (techFileList.isEmpty() || techFileList.size() == 0) {
                        if (enableMultiSection) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入%s的”技术标书附件“。", "TenOnlineBidEditPlugin_15",
                                    "scm-ten-formplugin", new Object[0]), sectionName));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请输入的”技术标书附件“。", "TenOnlineBidEditPlugin_17",
                                    "scm-ten-formplugin", new Object[0]));
                        }
                        return false;
                    }

                } else if (BidBackTypeEnum.BUSSINESS.getValue().equals(backBidType)) {
                    if (busFileList.isEmpty() && busFileList.size() == 0) {
                        if (enableMultiSection) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入%s的”商务标书附件“。", "TenOnlineBidEditPlugin_18",
                                    "scm-ten-formplugin", new Object[0]), sectionName));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请输入的“商务标书附件”。", "TenOnlineBidEditPlugin_19",
                                    "scm-ten-formplugin", new Object[0]));
                        }
                        return false;
                    }
                } else {
                    // For any other back-bid type, the technical attachments are checked first, so
                    // a section missing both reports the technical ones.
                    if (techFileList.isEmpty() || techFileList.size() == 0) {
                        if (enableMultiSection) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入%s的”技术标书附件“。", "TenOnlineBidEditPlugin_15",
                                    "scm-ten-formplugin", new Object[0]), sectionName));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请输入的”技术标书附件“。", "TenOnlineBidEditPlugin_17",
                                    "scm-ten-formplugin", new Object[0]));
                        }
                        return false;
                    }

                    if (busFileList.isEmpty() || busFileList.size() == 0) {
                        if (enableMultiSection) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("请输入%s的”商务标书附件“。", "TenOnlineBidEditPlugin_18",
                                    "scm-ten-formplugin", new Object[0]), sectionName));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("请输入的“商务标书附件”。", "TenOnlineBidEditPlugin_19",
                                    "scm-ten-formplugin", new Object[0]));
                        }
                        return false;
                    }
                }

                // The deadline is checked only on submit, so saving a draft past the deadline is
                // still allowed.
                if (StringUtils.equals(operateKey, "submit")) {
                    //校验是否已超过投标截止时间
                    Boolean isBeforeDeadline = Boolean.TRUE;
                    // No deadline for this back-bid type means no time limit, so the check is
                    // skipped.
                    Date backDeadLineDate = CommonUtil.getBackDeadLineDate(backBidType, bidProject.getPkValue());
                    if (backDeadLineDate != null) {
                        Date date = new Date();
                        // compareTo > 0 means the current time is strictly after the deadline,
                        // which blocks the submit.
                        int compareTo = date.compareTo(backDeadLineDate);
                        //大于0为已超过截止时间
                        if (compareTo > 0) {
                            //投标时间已经截止不能进行投标
                            isBeforeDeadline = Boolean.FALSE;
                        }
                        if (!isBeforeDeadline) {
                            this.getView()
                                    .showTipNotification(ResManager
                                            .loadKDString("投标时间已经截止不能进行投标。",
                                                    "TenOnlineBidEditPlugin_20",
                                                    "scm-ten-formplugin", new Object[0]));
                            return false;
                        }
                    }
                }

                //校验投标报价
                if (!isRateBidding) {
                    // Outside rate bidding the quote must be non-null and not negative; zero
                    // passes, for example 0.00 is accepted and -1 is rejected.
                    BigDecimal tenderPrice = onlineBidDetailEntity.getBigDecimal("tenderprice");
                    if (tenderPrice.compareTo(BigDecimal.ZERO) < 0) {
                        if (enableMultiSection) {
                            String str = String.format(
                                    ResManager.loadKDString("%s的“投标报价”需输入有效值。",
                                            "TenOnlineBidEditPlugin_26", "scm-ten-formplugin",
                                            new Object[0]), sectionName);
                            this.getView().showTipNotification(str);
                        } else {
                            this.getView().showTipNotification(ResManager
                                    .loadKDString("“投标报价”需输入有效值。", "TenOnlineBidEditPlugin_23",
                                            "scm-ten-formplugin", new Object[0]));
                        }
                        return false;
                    }
                }

                if (isRateBidding) {
                    // Under rate bidding the rate only has to be present; any value, negative
                    // included, passes this check.
                    BigDecimal rate = onlineBidDetailEntity.getBigDecimal("rate");
                    if (rate == null) {
                        if (enableMultiSection) {
                            String str = String.format(
                                    ResManager.loadKDString("%s的“综合费率”需输入有效值。",
                                            "TenOnlineBidEditPlugin_31", "scm-ten-formplugin",
                                            new Object[0]), sectionName);
                            this.getView().showTipNotification(str);
                        } else {
                            this.getView().showTipNotification(ResManager
                                    .loadKDString("“综合费率”需输入有效值。",
                                            "TenOnlineBidEditPlugin_32",
                                            "scm-ten-formplugin", new Object[0]));
                        }
                        return false;
                    }

                    //校验工期
                    Integer workDay = onlineBidDetailEntity.getInt("workday");
                    // The work period fails only when negative, so zero passes.
                    if (workDay < 0) {
                        if (enableMultiSection) {
                            String str = String.format(
                                    ResManager.loadKDString("%s的“工期”需输入有效值。", "TenOnlineBidEditPlugin_27",
                                            "scm-ten-formplugin", new Object[0]), sectionName);
                            this.getView().showTipNotification(str);
                        } else {
                            this.getView().showTipNotification(ResManager
                                    .loadKDString("“工期”需输入有效值。", "TenOnlineBidEditPlugin_25",
                                            "scm-ten-formplugin", new Object[0]));
                        }
                        return false;
                    }
                }
            }
        }
        // Reached when the section is not pretendered, the operation is neither save nor submit,
        // or every rule above passed.
        return true;
    }


}
