/*
 * Handles the supplier "register" operation for a tender announcement: a validator checks and
 * prepares the request, and the transaction step records the enrollment and notifies project
 * members. The validator rejects a supplier that is already enrolled for the announcement, a
 * passed enrollment deadline, incomplete contact details, and a malformed email or mobile number.
 * It then records the chosen invitation sections in isCheckList and maps them to project sections
 * in projectSectionMap. registration reads that shared state, so it depends on validation having
 * already run on the same plugin instance. It appends enrollment rows to the supplier invitation
 * and saves a new MyTender record with one entry per section, and then sendMessage loads that
 * record and messages the responsible project users.
 */
package kd.scm.ten.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;
import kd.scm.bid.business.basedata.serviceImpl.SupplierStatisticServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.ten.common.constant.TenFormTypeConstants;
import kd.scm.ten.common.util.BackBidWayUtil;
import kd.scm.ten.formplugin.util.SupplierUtil;

public class TenRegistrationOperationServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * Operation key that triggers both the validator and registration; the remaining constants are
     * field and entry keys on the registration form and the supplier invitation.
     */
    private static final String ITEM_REGISTER="register";
    private static final String ENROLLSUPPLIER = "enrollsupplier";
    private static final String ENROLLSUPPLIERCONTACT = "enrollsuppliercontact";
    private static final String ENROLLCONTACTPHONE = "enrollcontactphone";
    private static final String ENROLLADDRESS = "enrolladdress";
    private static final String ENROLLFAX = "enrollfax";
    private static final String ENROLLEMAIL = "enrollemail";
    private static final String BIDPROJECT="bidproject";
    private static final String ANNOUNCEMENT="announcement";
    private static final String BIDENROLLSECTION="bidenrollsection";
    private static final String SUPPLIERENROLLENTRY="supplierenrollentry";
    private final static String NOTE              = "note";
    private final static String INSTRUCTION       = "instruction";
    private static final String ATTACHMENT_PANEL_AP = "attachmentpanelap";

    /**
     * Maps a project section's name to its project section object, filled by the validator from
     * the project's bidsection collection.
     */
    private HashMap<String, DynamicObject> projectSectionIDMap = new HashMap<String, DynamicObject>();
    /**
     * Maps an invitation section pk to the matching project section; registration reads it to fill
     * the MyTender entries.
     */
    private HashMap<Long, DynamicObject> projectSectionMap = new HashMap<Long, DynamicObject>();
    /**
     * Holds, as strings, the pks of the invitation sections the supplier chose, or the single
     * default section when multi-section is off. These three fields live on the plugin instance
     * and nothing here clears them.
     */
    Set<String> isCheckList = new HashSet<String>(16);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ValidatorRegister());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These contact fields are read both by the validator, through getValue, and by
        // registration.
        List<String> keys = e.getFieldKeys();
        keys.add(ENROLLSUPPLIER);
        keys.add(ENROLLSUPPLIERCONTACT);
        keys.add(ENROLLCONTACTPHONE);
        keys.add(ENROLLADDRESS);
        keys.add(ENROLLFAX);
        keys.add(ENROLLEMAIL);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        if (StringUtils.equals(ITEM_REGISTER, key)) {
            // Only the first selected record is registered; the validator likewise checks only the
            // first.
            DynamicObject data = datas[0];
            registration(data);
        }
    }

    /**
     * Synchronized so that two registration calls on this plugin instance cannot interleave their
     * reads of the shared section state.
     */
    public synchronized void registration(DynamicObject data) {

        Object announcementId = data.get("announcement");
        Object enrollsuppliercontact = data.get("enrollsuppliercontact");
        Object enrollcontactphone = data.get("enrollcontactphone");
        Object enrolladdress = data.get("enrolladdress");
        Object enrollfax = data.get("enrollfax");
        Object enrollemail = data.get("enrollemail");
        Object bidprojectid = data.get("bidproject");
        Object note = data.get("note");
        Object instruction = data.get("instruction");
        DynamicObject bidProject =
            BusinessDataServiceHelper.loadSingle(bidprojectid, FormTypeConstants.getFormConstant("project",
                this.getClass()));
        DynamicObject supplier = null;
        // getAppId yields "ten" for this package, so the supplier is resolved from the project and
        // its org; under another application segment the current supplier comes from
        // getRESMSupplier instead.
        if ("ten".equals(getAppId())) {
            supplier =
                SupplierUtil.getSupplierByOrg(bidprojectid,
                    bidProject.getDynamicObject("org").getPkValue());
        } else {
            supplier = SupplierUtil.getRESMSupplier();
        }
        // Finds the project's supplier invitation, skipping invalid bills, and loads it with the
        // enrollment-section properties listed in getSupplierInvitationProperties.
        DynamicObject supplierInvitation =
            BusinessDataServiceHelper.loadSingle(
                FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()),
                getSupplierInvitationProperties(),
                new QFilter[] {new QFilter("bidproject", "=", Long.parseLong(bidprojectid.toString())),
                    new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal())});
        if (supplierInvitation != null) {
            DynamicObjectCollection bidSectionColl = supplierInvitation.getDynamicObjectCollection(BIDENROLLSECTION);
            // 获取报名邀请文件的附件份数
            String registerInviteFileFormId = getAppId() + "_register_invite_file";
            DynamicObject registerInviteFile = BusinessDataServiceHelper.loadSingle(registerInviteFileFormId, "id", new QFilter[] {
                new QFilter("type", "=", "register"),
                new QFilter("supplierId", "=", supplier.getPkValue()),
                new QFilter("bidprojectid", "=", bidProject.getPkValue()),
                new QFilter("announcementid", "=", Long.valueOf(announcementId.toString()))});
            // Stays 0 when no invite-file record matches the supplier, project and announcement,
            // or when it has no attachments in the attachment panel.
            int attachmentCount = 0;
            if (registerInviteFile != null) {
                List<Map<String, Object>> attachmentList = AttachmentServiceHelper.getAttachments(registerInviteFileFormId,
                    registerInviteFile.getPkValue(), ATTACHMENT_PANEL_AP);
                if (!CollectionUtils.isEmpty(attachmentList)) {
                    attachmentCount = attachmentList.size();
                }
            }

            ISupplierStatisticService suppStatService = new SupplierStatisticServiceImpl();
            String entityName = FormTypeConstants.getFormConstant("supplierstatistic", this.getClass());
            // getSupplierStatistic returns the statistic record for the supplier, and the next
            // line reloads it by id so that the full object is stored on each enrollment row.
            DynamicObject supplierStatistic = suppStatService.getSupplierStatistic((Long)supplier.getPkValue(), entityName);
            supplierStatistic = BusinessDataServiceHelper.loadSingle(supplierStatistic.get("id"), entityName);
            for (int i = 0; i < bidSectionColl.size(); i++) {
                Object pkValue = bidSectionColl.get(i).getPkValue();
                if (null != pkValue) {
                    int size = 0;
                    // Only sections that the validator put in isCheckList get a new enrollment
                    // row.
                    if (isCheckList.contains(pkValue.toString())) {
                        DynamicObjectCollection supplierRollEntryCol =
                            bidSectionColl.get(i).getDynamicObjectCollection(SUPPLIERENROLLENTRY);
                        // The new row's seq continues the existing rows: with 2 rows already
                        // present, the new one gets seq 3.
                        size = supplierRollEntryCol.size();

                    DynamicObject supplierRollEntry = supplierRollEntryCol.addNew();
                    supplierRollEntry.set("enrollsupplier", supplier);
                    supplierRollEntry.set("enrollsuppliercontact", enrollsuppliercontact);
                    supplierRollEntry.set("enrollcontactphone", enrollcontactphone);
                    supplierRollEntry.set("enrollemail", enrollemail);
                    supplierRollEntry.set("enrolladdress", enrolladdress);
                    supplierRollEntry.set("enrollfax", enrollfax);
                    supplierRollEntry.set("enrollstatus", "ENROLLED");
                    supplierRollEntry.set("seq", size + 1);
                    supplierRollEntry.set("announcement", announcementId);
                    supplierRollEntry.set("enrollsupplierstatistic", supplierStatistic);
                    supplierRollEntry.set("applyuser", RequestContext.get().getCurrUserId());
                    supplierRollEntry.set("instructionsign", instruction);
                    supplierRollEntry.set("notesign", note);
                    // Stores the count of attachments found on the register invite file, not the
                    // files themselves.
                    supplierRollEntry.set("registerfile", attachmentCount);
                    }
                }
            }
            // The invitation is saved before the MyTender is built; when no invitation exists, the
            // method returns without creating a MyTender or sending a message.
            SaveServiceHelper.save(new DynamicObject[] {supplierInvitation});
        } else {
            return;
        }

        // Only the publish date and title are loaded, because the MyTender copies just those from
        // the announcement.
        DynamicObject announcement = BusinessDataServiceHelper.loadSingle(
            TenFormTypeConstants.getFormConstant("apply", this.getClass()), "publishdate, annotitle", 
            new QFilter[] {
                new QFilter("id", "=", Long.parseLong(announcementId.toString()))
            });
        
        DynamicObject myTender =
            new DynamicObject(
                EntityMetadataCache.getDataEntityType(TenFormTypeConstants.getFormConstant("mytender", this.getClass())));
        //我的标讯名称，以便区分
        myTender.set("name", announcement.getString("annotitle"));
        // The MyTender is created already in status "C" and marked as applied, as a public bid.
        myTender.set("billstatus", "C");
        myTender.set("org", bidProject.getDynamicObject("org"));
        myTender.set("bidproject", bidProject);
        myTender.set("ispublicbid", Boolean.TRUE);
        myTender.set("tenderstatus", MyTenderStatus.APPLIED);
        myTender.set("publishdate", announcement.getDate("publishdate"));
        myTender.set("announcement", announcement);
        myTender.set("tenderer", RequestContext.get().getUserId());
        myTender.set("supplier", supplier);
        myTender.set("createtime", new Date());
        myTender.set("entitytypeid", TenFormTypeConstants.getFormConstant("mytender", this.getClass()));

        String backBidWay = bidProject.getString("backbidway");
        String docType = bidProject.getString("doctype");
        // The back-bid type is derived from the project's back-bid way together with its document
        // type, and both are copied onto the MyTender.
        String backType = BackBidWayUtil.getBackBidType(backBidWay, docType);
        myTender.set("backbidway", backBidWay);
        myTender.set("backbidtype", backType);

        DynamicObjectCollection myTenderEntryColl = myTender.getDynamicObjectCollection("entry");
        // One MyTender entry per chosen section, with seq counting from 0. Because isCheckList is
        // a HashSet, the entry order follows the set's iteration order, not the order in which
        // sections were chosen.
        Iterator<String> iterator = isCheckList.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            String sectionId = iterator.next();
            DynamicObject myTenderEntry = myTenderEntryColl.addNew();
            // Looks up the project section through the map the validator filled, keyed by the
            // invitation section pk parsed back to a Long.
            DynamicObject projectSection = projectSectionMap.get(Long.parseLong(sectionId));
            myTenderEntry.set("projectSection", projectSection);
            myTenderEntry.set("seq", index);
            myTenderEntry.set("sectionname", projectSection.get("sectionname"));
            myTenderEntry.set("sectionstatus", MyTenderStatus.APPLIED);
            index++;
        }
        SaveServiceHelper.save(new DynamicObject[] {myTender});

        // Runs after the MyTender save so that sendMessage can load the new record.
        sendMessage(announcementId, supplier, bidProject);
    }
    /**
     * Runs before the transaction, stops at the first failing rule with one error message, and
     * leaves isCheckList and projectSectionMap filled for registration.
     */
    private class ValidatorRegister extends AbstractValidator {

        @Override
        public void validate() {

            String key = this.getOperateKey();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            if (StringUtils.equals(ITEM_REGISTER, key)) {
                ExtendedDataEntity dataEntity = dataEntities[0];
                Object enrollemail = dataEntity.getValue(ENROLLEMAIL);
                Object enrollcontactphone = dataEntity.getValue(ENROLLCONTACTPHONE);
                Object enrollsuppliercontact = dataEntity.getValue(ENROLLSUPPLIERCONTACT);
                Object enrolladdress = dataEntity.getValue(ENROLLADDRESS);
                Object bidprojectid = dataEntity.getValue(BIDPROJECT);
                Object announcementId = dataEntity.getValue(ANNOUNCEMENT);
                // This always resolves the supplier through the project's org, whatever the
                // application, and loads the project through the literal "bid_project" form.
                Object orgPk =
                    BusinessDataServiceHelper.loadSingle(bidprojectid, "bid_project")
                        .getDynamicObject("org").getPkValue();
                DynamicObject supplier = SupplierUtil.getSupplierByOrg(bidprojectid, orgPk);
                String supplierId = supplier.getPkValue().toString();
                QFilter enrollSupplierFilter = new QFilter(ENROLLSUPPLIER, "=", Long.parseLong(supplierId));
                DynamicObject[] supplierenrollentry = BusinessDataServiceHelper.load(
                    TenFormTypeConstants.getFormConstant("supplierenrollentry", this.getClass()), "announcement",
                    new QFilter[] {enrollSupplierFilter});
                // Collects the non-blank announcement ids, as strings, of every enrollment row for
                // this supplier; a match with the form's announcement means it is already
                // enrolled.
                Set<String> announcementIds = new HashSet<String>();
                for (int i = 0; i < supplierenrollentry.length; i++) {
                    if (!StringUtils.isBlank(supplierenrollentry[i].getString("announcement"))) {
                        announcementIds.add(supplierenrollentry[i].getString("announcement"));
                    }
                }
                if (announcementIds.contains(announcementId)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("该招标公告已经处理，请刷新列表后重新操作。", "TenRegistrationOperationServicePlugin_0",
                            "scm-ten-opplugin", new Object[0]));
                    return;
                }
                DynamicObject bidProject =
                    BusinessDataServiceHelper.loadSingle(bidprojectid,
                        FormTypeConstants.getFormConstant("project", this.getClass()), "enrolldeadline");
                Object enrollDeadline = bidProject.get("enrolldeadline");
                // The deadline is parsed from the value's string form. When parsing fails, the
                // exception is only printed and the deadline check is skipped.
                String endTime = enrollDeadline.toString();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date deadline = format.parse(endTime);
                    Date now = new Date();
                    int compareTo = now.compareTo(deadline);
                    // A positive compareTo means the current time is past the deadline;
                    // registering exactly at the deadline still passes.
                    if (compareTo > 0) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("本次招标报名已截止。", "TenRegistrationOperationServicePlugin_1", "scm-ten-opplugin",
                                new Object[0]));
                        return;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Contact, phone, address and email must all be non-blank; fax is not checked
                // here.
                if (!(StringUtils.isNotBlank(enrollsuppliercontact.toString())
                    && StringUtils.isNotBlank(enrollcontactphone.toString())
                    && StringUtils.isNotBlank(enrolladdress.toString())
                    && StringUtils.isNotBlank(enrollemail.toString()))) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("您的报名信息未填写完全，请填写完成后再报名。", "TenRegistrationOperationServicePlugin_2",
                            "scm-ten-opplugin", new Object[0]));
                    return;
                }
                String emailRegexRule = "@";
                String emailDotRule = ".";
                String[] split = enrollemail.toString().split(emailRegexRule);
                // Accepts 11 digits beginning with 1, such as "13800000000"; spaces, a plus sign
                // or an area code fail.
                String phoneRegex = "^1[0-9]{10}$";
                if (split == null || split.length <= 1 || split[1].startsWith(emailDotRule)
                    || split[1].endsWith(emailDotRule) || !split[1].contains(emailDotRule)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("“邮箱”格式不正确。", "TenRegistrationOperationServicePlugin_3",
                            "scm-ten-opplugin", new Object[0]));
                    return;
                }
                if (!enrollcontactphone.toString().matches(phoneRegex)) {
                    this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("“联系电话”格式不正确。", "TenRegistrationOperationServicePlugin_4",
                            "scm-ten-opplugin", new Object[0]));
                    return;
                }
                
                DynamicObject bid_project = BusinessDataServiceHelper.loadSingle(
                    bidprojectid, FormTypeConstants.getFormConstant("project", this.getClass()), 
                    "enablemultisection, org, bidsection, bidsection.sectionname");
                // Indexes the project's sections by name, so that invitation sections can be
                // matched to them through their entrysectionname.
                for (DynamicObject projectSection : bid_project.getDynamicObjectCollection("bidsection")) {
                    projectSectionIDMap.put(projectSection.getString("sectionname"), projectSection);
                }
                Boolean enablemultisection = (Boolean)bid_project.get("enablemultisection");
                DynamicObjectCollection colls = SupplierUtil.getSupplierInvitation(bidprojectid.toString());
                if (enablemultisection) {
                    for (DynamicObject temp : colls) {
                        // Each invitation section has a checkbox field named "section" followed by
                        // its pk; for pk 1001 the field is "section1001".
                        Boolean isCheck = (Boolean)dataEntity.getValue("section" + temp.getPkValue());
                        if (isCheck) {
                            isCheckList.add(temp.getPkValue().toString());
                            // A chosen section whose name matches no project section is still
                            // added to isCheckList, but it gets no projectSectionMap entry.
                            if (projectSectionIDMap.containsKey(temp.getString("entrysectionname"))) {
                                projectSectionMap.put((Long)temp.getPkValue(), projectSectionIDMap.get(temp.getString("entrysectionname")));
                            }
                        }
                        
                    } 
                    // At least one section must be ticked; the error reuses the "incomplete
                    // information" message.
                    if (isCheckList.isEmpty()) {
                        this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("您的报名信息未填写完全，请填写完成后再报名。", "TenRegistrationOperationServicePlugin_2",
                                "scm-ten-opplugin", new Object[0]));
                        return;
                    }
                } else {
                    // Without multi-section, the first invitation section is always used, and it
                    // is mapped by its entrysectionname.
                    Long tempID = (Long)colls.get(0).getPkValue();
                    isCheckList.add(tempID.toString());
                    projectSectionMap.put(tempID, projectSectionIDMap.get(colls.get(0).getString("entrysectionname")));
                }
            }
        }
    }

    private void sendMessage(Object announcementId, DynamicObject supplier, DynamicObject bidProject) {

        // 发送消息
        String.format(ResManager.loadKDString("您好，您有一条<%s>报名消息，请及时处理。", "TenRegistrationOperationServicePlugin_5",
            "scm-ten-opplugin", new Object[0]), bidProject.getString("name"));
        HashMap<String, Object> msgParam = new HashMap<>();
        String purTypeName = "";
        // Reloads the full project to read its purchase type name, which stays empty when the
        // project or its purtype is absent.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
        DynamicObject supplierInvi =
            BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("supplierinvitation", this.getClass()),
                "id", new QFilter[] {new QFilter("bidproject.id", "=", bidProject.getPkValue())});
        if (project != null) {
            DynamicObject purTypeObj = project.getDynamicObject("purtype");
            if (purTypeObj != null) {
                purTypeName = purTypeObj.getString("name");
            }
        }

        // Reads the newest MyTender for this project and supplier, which registration has just
        // saved.
        DynamicObject[] tender = BusinessDataServiceHelper.load(
            TenFormTypeConstants.getFormConstant("mytender", this.getClass()),
            "id,entry,entry.sectionname,supplier,entry.projectsection",
            new QFilter[] {new QFilter("bidproject.id", "=", bidProject.getPkValue()).and(
                new QFilter("supplier", "=", supplier.getPkValue()))}, "createtime desc");
        // Takes the first, newest MyTender, the one registration just saved.
        msgParam.put("id", tender[0].getPkValue());
        msgParam.put("pkId", supplierInvi.getPkValue());
        msgParam.put("projectId", bidProject.getPkValue());
        msgParam.put("message", "message");
        msgParam.put("purtype", purTypeName);
        msgParam.put("title", null);
        msgParam.put("operation", "btn_tender");
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));
        // The message targets either the bid or the rebm forms, depending on which
        // supplier-invitation form the constants resolve to for this class.
        String appId = "bid_supplierinvitation".equals(FormTypeConstants.getFormConstant("supplierinvitation",
            this.getClass())) ? "bid" : "rebm";
        String notifyType = null;
        if ("bid".equals(appId)) {
            msgParam.put("msgentity", "ten_mytender");
            msgParam.put("formId", "bid_supplierinvitation");
            msgParam.put("appId", "bid");
            notifyType =
                MessageChannelUtil.getNotifyType("tenregister", "ten_mytender");
        } else {
            msgParam.put("msgentity", "resp_mytender");
            msgParam.put("formId", "rebm_supplierinvitation");
            msgParam.put("appId", "rebm");
            notifyType =
                MessageChannelUtil.getNotifyType("tenregister", "resp_mytender");
        }
        msgParam.put("tplScene", "tenregister");
        // Recipients are project members whose comma-separated respbusiness contains "02", plus
        // every director. The set drops duplicate users, and the lambda below turns each one into
        // its id.
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
        HashSet<DynamicObject> memberSet = new HashSet<>();
        for (DynamicObject member : memberColl) {
            String[] values = member.getString("respbusiness").split(",");
            if (values != null && values.length > 0) {
                for (int m = 0; m < values.length; m++) {
                    if ("02".equals(values[m])) {
                        memberSet.add(member.getDynamicObject("user"));
                    }
                }
            }
            if(member.getBoolean("isdirector")){
                memberSet.add(member.getDynamicObject("user"));
            }
        }
        List<Long> receiveUserIds = memberSet.stream().map((item) -> {
            return item.getLong("id");
        }).collect(Collectors.toList());
        msgParam.put("content", null);
        MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
    }

    /**
     * Takes the third segment of the package name: "kd.scm.ten.opplugin" splits into kd, scm, ten
     * and opplugin, giving "ten".
     */
    private String getAppId() {
        return this.getClass().getPackage().getName().split("\\.")[2];
    }

    /**
     * Property list for loading the supplier invitation, covering the enrollment sections and
     * every enrollment-row field that registration sets.
     */
    public String getSupplierInvitationProperties() {
        return "bidsection,supplierentry,supplierentry,bidenrollsection,supplierenrollentry.enrollsupplier,supplierenrollentry.enrollsuppliercontact,supplierenrollentry.enrollcontactphone,supplierenrollentry.enrollemail,supplierenrollentry.enrolladdress,supplierenrollentry.enrollfax,supplierenrollentry.enrollstatus,supplierenrollentry.seq,supplierenrollentry.announcement,supplierenrollentry.enrollsupplierstatistic,supplierenrollentry.applyuser,supplierenrollentry.applydate,supplierenrollentry.instructionsign,supplierenrollentry.notesign,supplierenrollentry.attachmentsign,supplierenrollentry.registerfile";
    }


}
