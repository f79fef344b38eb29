/*
 * Checks the online bid form, which shows one tab per bid section and opens a section detail form
 * inside each tab on demand. setUp resets the stores and the attachment, message, permission and
 * parameter helpers, signs in user 9001 from a fixed IP, and builds the linked project, tender,
 * bid publish and bid open records. Tests open the bid with open(), fill details found by detail()
 * through the parent's page cache, then save, submit or revoke. They assert on the bill, its
 * section entries, bid-open rows, supplier files, tender records and sent messages. Refusals are
 * checked with assertRefused, which reads the last notification.
 */
package kd.scm.ten.formplugin.onlinebid;

import static kd.scm.ten.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.MessageCenterServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class TenOnlineBidEditPluginTest {

    /**
     * Milliseconds in a day, used to move deadlines one day into the past or future.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Shared fixtures built in setUp; some tests replace project and tender with their own.
     */
    private DynamicObject org, supplier, other, taxRate, project, tender, publish, bidOpen;

    /** Supplier "Acme" of user 9001 in sections S1, S3 (PRETENDERED), S2 (UNTENDERED), S4 (TENDERED earlier). */
    @BeforeEach
    void setUp() {
        DataStore.clear();
        AttachmentServiceHelper.clear();
        MessageCenterServiceHelper.clear();
        PermissionServiceHelper.clear();
        SystemParamServiceHelper.clear();
        // The user links to the supplier through bizpartner 77. The login IP reappears as
        // supplier_ip and drives the same-IP check in submitConfirmsBid.
        RequestContext.get().setUserId("9001");
        RequestContext.get().setLoginIP("10.1.1.8");
        org = save(create("bos_org"));
        save(create("bos_bizpartneruser", "user", 9001L, "bizpartner", 77L));
        supplier = save(create("bd_supplier", "bizpartner", 77L, "createorg", org, "name", "Acme"));
        // Other belongs to bizpartner 78, which no user is linked to, so it only shows up as a
        // second bidder.
        other = save(create("bd_supplier", "bizpartner", 78L, "name", "Other"));
        taxRate = save(create("bd_taxrate", "taxrate", new BigDecimal("13")));
        project = project(true, "S1", "S2", "S3", "S4");
        // Member ids 101 to 104 get these roles and index 2 (id 103) is director;
        // submitConfirmsBid expects messages for 101, 102 and 103 only.
        String[] roles = { "06", "11,12", "02", "02" };
        for (int i = 0; i < roles.length; i++) {
            add(project, "memberentity", "user", save(create("bos_user", "id", 101L + i)), "respbusiness", roles[i],
                    "isdirector", i == 2);
        }
        save(project);
        // Statuses map by index to S1 to S4; only S1 and S3 are open for bidding.
        tender = tender(project, "PRETENDERED", "UNTENDERED", "PRETENDERED", "TENDERED");
        publish = create("bid_bidpublish", "bidproject", project, "billstatus", "C");
        bidOpen = create("bid_bidopen", "bidproject", project, "billstatus", "D", "createtime", new Date());
        for (DynamicObject section : project.getDynamicObjectCollection("bidsection")) {
            String name = section.getString("sectionname");
            // Acme must bid in every published section.
            add(add(publish, "bidsection", "sectionname", name), "supplierentry", "supplier", supplier,
                    "tenderstrategy", "NEEDBID");
            DynamicObject openSection = add(bidOpen, "bidsection", "sectionname", name);
            // Acme comes first and Other second in each open section, which fixes the row order
            // read in submitConfirmsBid.
            add(openSection, "supplierentry", "supplier", supplier);
            add(openSection, "supplierentry", "supplier", other);
        }
        // S1 already holds a quote line of the supplier for the same material
        add(bidOpen.getDynamicObjectCollection("bidsection").get(0), "supplierdetail", "seq", 1, "pursupplier", supplier,
                "materialid", section("S1").getDynamicObjectCollection("projectentry").get(0).get("materialid"),
                "materialdes", "bolt", "inclutaxprice", BigDecimal.ONE);
        save(publish);
        save(bidOpen);
    }

    /**
     * Opens a new bid after flagging S1 in the tender as coming from a re-back.
     */
    @Test
    void openNewBid() {
        set(tender.getDynamicObjectCollection("entry").get(0), "fromrebackflag", true);
        save(tender);
        FormView view = open(null);
        List<String> pages = new ArrayList<>();
        for (Map<String, Object> page : items(view)) {
            pages.add(page.get("name") + ":" + page.get("hidden"));
        }
        // Only PRETENDERED sections get visible tabs; UNTENDERED S2 and TENDERED S4 are hidden.
        assertEquals("[S1:false, S2:true, S3:false, S4:true]", pages.toString());
        DynamicObject bill = view.getModel().getDataEntity();
        // Only PRETENDERED sections are marked for the current round.
        assertEquals("S1:PRETENDERED:true S2:UNTENDERED:false S3:PRETENDERED:true S4:TENDERED:false ", sections(bill));
        assertEquals("S1;S3; " + supplier.getPkValue() + " " + project.getPkValue() + " " + tender.getPkValue() + " 1 第一次 "
                + publish.getPkValue() + " PRETENDERED", bill.getString("sectionnamelist") + " " + bill.getString("supplier")
                + " " + bill.getString("bidproject") + " " + bill.getString("mytender") + " " + bill.get("rounds") + " "
                + bill.get("listrounds") + " " + bill.get("bidpublishid") + " " + bill.get("tenderstatus"));
        // The bid-back deadline is copied from the project's bid-open deadline.
        assertEquals(project.getDate("bidopendeadline").getTime(), bill.getDate("bidbackdeadline").getTime());
        // the first visible section's detail opens inside its tab
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        // The detail opens as a new bill inside the tab whose key is S1's section id.
        assertEquals("ten_online_bid_detail ADDNEW " + id("S1"), shown.getFormId() + " " + shown.getStatus() + " "
                + shown.getOpenStyle().getTargetKey());
        // Each project section has one project entry, so the detail has one line.
        DynamicObject detail = detail(view, "S1").getModel().getDataEntity();
        assertEquals("S1 PRETENDERED 1", detail.getString("sectionname") + " " + detail.getString("sectionstatus") + " "
                + detail.getDynamicObjectCollection("supplierdetail").size());
        // S1 came from a re-back: its entry keeps the flag and its detail shows the re-back panel
        assertEquals("true true", bill.getDynamicObjectCollection("sectionentry").get(0).getBoolean("fromrebackflag")
                + " " + detail(view, "S1").getVisible("rebackpanle"));
        Tab tab = view.getControl("sectiontab");
        tab.selectTab(id("S3"));
        // Selecting S3 again must not open a second detail for it.
        tab.selectTab(id("S3"));
        tab.selectTab(id("S1"));
        // S1's detail and one S3 detail make two shown forms, so reselecting a tab reuses its
        // view.
        assertEquals(2, view.getShownForms().size());
        assertEquals("S3", detail(view, "S3").getModel().getDataEntity().getString("sectionname"));
    }

    @Test
    void openSavedDraft() {
        // a draft copied from an invalidated bid: its single section still says TENDERED, the tender says PRETENDERED
        project = project(false, "Lot");
        tender = tender(project, "PRETENDERED");
        DynamicObject draft = create("ten_online_bid", "billstatus", "A", "bidproject", project, "supplier", supplier,
                "mytender", tender, "backbidway", "1", "backbidtype", "TECHANDBUSS");
        add(draft, "sectionentry", "projectsectionid", id("Lot"), "sectionname", "Lot", "sectionstatus", "TENDERED",
                "currentroundflag", false, "enablemultisection", false);
        save(draft);
        DynamicObject stored = save(create("ten_online_bid_detail", "onlinebidid", draft.getPkValue(), "projectsectionid",
                id("Lot"), "sectionname", "Lot", "sectionstatus", "TENDERED", "bidproject", project));
        FormView view = open(draft.getPkValue());
        // With one section the tab is named 投标信息 rather than after the section.
        assertEquals("投标信息 false", items(view).get(0).get("name") + " " + items(view).get(0).get("hidden"));
        // The entry status comes from the tender, not from the draft's TENDERED, and the name list
        // keeps its trailing semicolon.
        assertEquals("Lot:PRETENDERED:true  Lot;", sections(view.getModel().getDataEntity()) + " "
                + view.getModel().getDataEntity().getString("sectionnamelist"));
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        // The stored detail is opened for edit by its own pk instead of as a new bill.
        assertEquals("EDIT " + stored.getPkValue(), shown.getStatus() + " " + shown.getPkId());
        assertEquals("PRETENDERED", detail(view, "Lot").getModel().getDataEntity().getString("sectionstatus"));
    }

    @Test
    void submitConfirmsBid() {
        // Another supplier already bid on S1 from the same IP, which should mark Acme's S1 row as
        // an illegal bid.
        save(create("bid_tenderrecord", "bidproject", project, "supplier", other, "sectionname", "S1", "loginip",
                "10.1.1.8", "istender", true));
        FormView view = submitted();
        DynamicObject bill = load(view.getModel().getDataEntity());
        // Submitted sections S1 and S3 become TENDERED, and S2 and S4 keep their states.
        assertEquals("B TENDERED S1:TENDERED:true S2:UNTENDERED:false S3:TENDERED:true S4:TENDERED:false ",
                bill.getString("billstatus") + " " + bill.getString("tenderstatus") + " " + sections(bill));
        DynamicObject[] details = BusinessDataServiceHelper.load("ten_online_bid_detail", "id",
                new QFilter[] { new QFilter("onlinebidid", "=", bill.getPkValue()), new QFilter("billstatus", "=", "B"),
                        new QFilter("sectionstatus", "=", "TENDERED") });
        assertEquals(2, details.length);

        DynamicObject open = load(bidOpen);
        List<String> rows = new ArrayList<>();
        for (DynamicObject section : open.getDynamicObjectCollection("bidsection")) {
            for (DynamicObject row : section.getDynamicObjectCollection("supplierentry")) {
                rows.add(section.getString("sectionname") + ":" + row.getBoolean("supplier_istender") + ":"
                        + row.getBigDecimal("supplier_tenderprice").stripTrailingZeros().toPlainString() + ":"
                        + row.getInt("supplier_techfile") + row.getInt("supplier_comfile") + row.getInt("supplier_otherfile")
                        + ":" + row.getString("supplier_ip") + ":" + row.getBoolean("isillegalbid"));
            }
        }
        // Each row reads section:bid flag:price:technical, commercial and other file
        // counts:IP:illegal. Acme's price is 2 × 50 = 100 and Other's rows stay empty.
        assertEquals("[S1:true:100:110:10.1.1.8:true, S1:false:0:000:null:false, S2:false:0:000:null:false, "
                + "S2:false:0:000:null:false, S3:true:100:110:10.1.1.8:false, S3:false:0:000:null:false, S4:false:0:000:null:false, "
                + "S4:false:0:000:null:false]", rows.toString());
        // the S1 line is matched and repriced, S3 gets a new line
        assertEquals("1:50 1:50", quoteLines(open, 0) + " " + quoteLines(open, 2));
        DynamicObject[] files = BusinessDataServiceHelper.load("bid_supplier_file", "id", null);
        // Two submitted sections times a technical and a business file give four supplier files,
        // each with one attachment.
        assertEquals(4, files.length);
        for (DynamicObject file : files) {
            assertEquals(1, AttachmentServiceHelper.getAttachments("bid_supplier_file", file.getPkValue(), "attachmentpanelap").size());
        }
        assertEquals(2, records(true));
        assertEquals("TENDERED", load(tender).getString("tenderstatus"));
        // Message recipients are compared sorted, so their order does not matter.
        assertEquals("[101, 102, 103]", new TreeSet<>(MessageCenterServiceHelper.getSentMessages().get(0).getUserIds()).toString());
    }

    /** Save, then submit: the saved sections show percents again, so rates are divided once; invite and other files count. */
    @Test
    void saveThenSubmitKeepsTaxRates() {
        // An invitation file goes on the bid and an other-file goes on the S1 detail.
        FormView view = open(null);
        fill(detail(view, "S1"));
        ((AttachmentPanel) view.getControl("inviteattachment")).getAttachmentData().add(file());
        ((AttachmentPanel) detail(view, "S1").getControl("otherattachment")).getAttachmentData().add(file());
        assertEquals(true, view.invokeOperation("save").isSuccess());
        FormView s1 = detail(view, "S1");
        DynamicObject line = s1.getModel().getDataEntity().getDynamicObjectCollection("supplierdetail").get(0);
        // After save the detail reopens for edit, and the rate shows as a percent again.
        assertEquals("EDIT 13", s1.getFormShowParameter().getStatus() + " " + plain(line.getBigDecimal("taxrate")));
        // 2 × 16.50 = 33.00，税额 33 × 0.13 / 1.13 = 3.80
        s1.getModel().setValue("inclutaxprice", new BigDecimal("16.50"), 0);
        assertEquals("3.80", line.getString("taxamount"));
        ((Tab) view.getControl("sectiontab")).selectTab(id("S3"));
        fill(detail(view, "S3"));
        assertEquals(true, view.invokeOperation("submit").isSuccess());

        DynamicObject stored = load(s1.getModel().getDataEntity()).getDynamicObjectCollection("supplierdetail").get(0);
        DynamicObject open = load(bidOpen).getDynamicObjectCollection("bidsection").get(0);
        DynamicObject row = open.getDynamicObjectCollection("supplierentry").get(0);
        // The stored rate stays 0.13 rather than 0.0013; the bid-open row and quote line carry the
        // same fraction and one file of each extra kind.
        assertEquals("0.13 3.8 0.13 0.13 1 1", plain(stored.getBigDecimal("taxrate")) + " "
                + plain(stored.getBigDecimal("taxamount")) + " " + plain(row.getBigDecimal("supplier_taxrate")) + " "
                + plain(open.getDynamicObjectCollection("supplierdetail").get(0).getBigDecimal("taxrate")) + " "
                + row.getInt("supplier_tenfile") + " " + row.getInt("supplier_otherfile"));
    }

    /** A draft saved from the form is reopened with the tender's statuses: an abandoned section is hidden. */
    @Test
    void savedDraftFollowsTender() {
        // Saves a draft with S1 filled, then marks S3 as UNTENDERED in the tender.
        FormView view = open(null);
        fill(detail(view, "S1"));
        assertEquals(true, view.invokeOperation("save").isSuccess());
        DynamicObject myTender = load(tender);
        set(myTender.getDynamicObjectCollection("entry").get(2), "sectionstatus", "UNTENDERED");
        save(myTender);
        List<String> pages = new ArrayList<>();
        for (Map<String, Object> page : items(open(view.getModel().getDataEntity().getPkValue()))) {
            pages.add(page.get("name") + ":" + page.get("hidden"));
        }
        // Reopened, the draft hides S3 along with S2 and S4.
        assertEquals("[S1:false, S2:true, S3:true, S4:true]", pages.toString());
    }

    /**
     * Submit checks run in order: bid open in progress, abandoned tender, then missing section
     * data.
     */
    @Test
    void submitRefusals() {
        FormView view = open(null);
        // Status B on the bid open counts as an in-progress or finished opening, while D lets
        // bidding go on.
        save(set(bidOpen, "billstatus", "B"));
        assertRefused(view, "submit", "存在进行中或已完成的开标业务，无法进行投标操作。");
        save(set(bidOpen, "billstatus", "D"));
        save(set(tender, "tenderstatus", "UNTENDERED"));
        assertRefused(view, "submit", "该投标单已做弃标，无法投标。");
        save(set(tender, "tenderstatus", "PRETENDERED"));
        fill(detail(view, "S1"));
        // S3 was never opened and has no stored detail
        assertRefused(view, "submit", "S3未填写数据");
        // A refused submit leaves no saved bid.
        assertEquals(0, BusinessDataServiceHelper.load("ten_online_bid", "id", null).length);
        // a save is replayed on the open S1 detail, which is linked to the saved bill
        assertEquals(true, view.invokeOperation("save").isSuccess());
        assertEquals(1, BusinessDataServiceHelper.load("ten_online_bid_detail", "id", new QFilter[] {
                new QFilter("onlinebidid", "=", view.getModel().getDataEntity().getPkValue()) }).length);
    }

    /**
     * Calls the detail validator directly on a stored detail, changing one field at a time to
     * reach each message.
     */
    @Test
    void detailChecksByBackBidTypeAndRateBidding() {
        FormView view = open(null);
        // The plugin under test is the first plugin on the form.
        TenOnlineBidEditPlugin plugin = (TenOnlineBidEditPlugin) view.getPlugins().get(0);
        DynamicObject detail = create("ten_online_bid_detail", "bidproject", project, "sectionname", "S1", "sectionstatus",
                "PRETENDERED", "backbidtype", "TECHANDBUSS");
        DynamicObject line = add(detail, "supplierdetail", "qty", 2);
        save(detail);
        assertEquals("请填写S1分录税率名称。", check(view, plugin, "save", detail));
        set(line, "bd_taxrate", taxRate);
        attach(save(detail), "techattachment");
        // Only the technical file exists, so the business file is reported missing.
        assertEquals("请输入S1的”商务标书附件“。", check(view, plugin, "save", detail));
        // technical only: no tax rate needed, the technical file is
        set(line, "bd_taxrate", null);
        save(set(detail, "backbidtype", "TECHNICAL"));
        AttachmentServiceHelper.clear();
        // Attachments are cleared, so the technical file is missing even though the stored detail
        // changed.
        assertEquals("请输入S1的”技术标书附件“。", check(view, plugin, "save", detail));
        set(line, "bd_taxrate", taxRate);
        attach(save(set(detail, "backbidtype", "BUSSINESS", "tenderprice", new BigDecimal("-1"))), "busattachment");
        assertEquals("S1的“投标报价”需输入有效值。", check(view, plugin, "save", detail));
        save(set(detail, "tenderprice", BigDecimal.TEN));
        save(set(project, "busdeadline", new Date(System.currentTimeMillis() - DAY)));
        // A past business deadline does not block save.
        assertEquals("ok", check(view, plugin, "save", detail));
        // The same past deadline blocks submit.
        assertEquals("投标时间已经截止不能进行投标。", check(view, plugin, "submit", detail));
        // rate bidding: no tax-rate or price checks, a negative work period fails; single-section texts name no section
        save(set(project, "isratebidding", true, "enablemultisection", false));
        set(line, "bd_taxrate", null);
        // Rate bidding skips the rate and price checks, so only the workday of -1 fails.
        save(set(detail, "tenderprice", new BigDecimal("-1"), "workday", -1));
        assertEquals("“工期”需输入有效值。", check(view, plugin, "save", detail));
        save(set(detail, "sectionstatus", "TENDERED"));
        // With the section already TENDERED, submit passes although workday is -1 and the deadline
        // has passed.
        assertEquals("ok", check(view, plugin, "submit", detail));
    }

    /**
     * Submits, then revokes; the first unsubmit only asks for confirmation and changes nothing.
     */
    @Test
    void revokeBid() {
        FormView view = submitted();
        permitRevoke();
        assertFalse(view.invokeOperation("unsubmit").isSuccess());
        assertEquals("请确认是否撤标？", view.getConfirmMessage());
        assertEquals("B", load(view.getModel().getDataEntity()).getString("billstatus"));

        // Confirming performs the revoke.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("撤标成功。", last(view));
        DynamicObject bill = view.getModel().getDataEntity();
        // The bill returns to draft with tender status and section states restored, and the revoke
        // count becomes 1.
        assertEquals("A PRETENDERED 1 S1:PRETENDERED:true S2:UNTENDERED:false S3:PRETENDERED:true S4:TENDERED:false ",
                bill.getString("billstatus") + " " + bill.getString("tenderstatus") + " " + bill.getInt("revokebidnumber") + " "
                        + sections(bill));
        assertEquals("A", detail(view, "S1").getModel().getDataEntity().getString("billstatus"));
        DynamicObject open = load(bidOpen);
        assertFalse(open.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                .getBoolean("supplier_istender"));
        // All of Acme's S1 quote lines are removed, the seeded one too. Supplier files are gone,
        // and each of the two sections gets a non-bid record.
        assertEquals("0 0 PRETENDERED 2", quoteLines(open, 0).length() + " "
                + BusinessDataServiceHelper.load("bid_supplier_file", "id", null).length + " "
                + load(tender).getString("tenderstatus") + " " + records(false));
    }

    /**
     * Revoke checks in order: permission, org parameter, deadline, bid open state, then the
     * publish.
     */
    @Test
    void revokeRefusals() {
        FormView view = open(null);
        assertRefused(view, "unsubmit", "没有操作权限。");
        PermissionServiceHelper.grant(9001L, (Long) org.getPkValue(), "ten", "ten_mytender", "QXX0293");
        // Permission alone is not enough; the org parameter set in permitRevoke is also required.
        assertRefused(view, "unsubmit", "当前组织不允许撤标。");
        permitRevoke();
        save(set(project, "bidopendeadline", new Date(System.currentTimeMillis() - DAY)));
        assertRefused(view, "unsubmit", "已到“截标时间”，不允许撤标。");
        save(set(project, "bidopendeadline", new Date(System.currentTimeMillis() + DAY)));
        save(set(bidOpen, "billstatus", "B"));
        assertRefused(view, "unsubmit", "存在进行中或已完成的开标业务，无法进行撤标操作。");
        save(set(bidOpen, "billstatus", "D"));
        // A publish status other than C counts as a re-publish.
        save(set(publish, "billstatus", "X"));
        assertRefused(view, "unsubmit", "再次发标后，不允许撤标");
        save(set(publish, "billstatus", "C"));
        for (DynamicObject section : publish.getDynamicObjectCollection("bidsection")) {
            set(section.getDynamicObjectCollection("supplierentry").get(0), "tenderstrategy", "UNNEEDBID");
        }
        save(publish);
        // A strategy of UNNEEDBID for Acme is refused with the same message as a re-publish.
        assertRefused(view, "unsubmit", "再次发标后，不允许撤标");
    }

    /** Opens the bid, fills S1 and S3 and submits it. */
    private FormView submitted() {
        // Selecting S3 first opens its detail; S1's opens with the form.
        FormView view = open(null);
        ((Tab) view.getControl("sectiontab")).selectTab(id("S3"));
        fill(detail(view, "S1"));
        fill(detail(view, "S3"));
        // The notifications are shown only when the submit fails.
        assertEquals(true, view.invokeOperation("submit").isSuccess(), view.getNotifications().toString());
        return view;
    }

    /** A quote of 2 x 50 at 13% with a technical and a business file. */
    private void fill(FormView detail) {
        // Each section has qty 2, so the quote is 2 × 50 at 13%.
        detail.getModel().setValue("bd_taxrate", taxRate.getPkValue(), 0);
        detail.getModel().setValue("inclutaxprice", new BigDecimal("50"), 0);
        ((AttachmentPanel) detail.getControl("techattachment")).getAttachmentData().add(file());
        ((AttachmentPanel) detail.getControl("busattachment")).getAttachmentData().add(file());
    }

    /**
     * Both the permission and the bid app parameter "revoke" for the org are needed before any
     * later revoke check runs.
     */
    private void permitRevoke() {
        PermissionServiceHelper.grant(9001L, (Long) org.getPkValue(), "ten", "ten_mytender", "QXX0293");
        SystemParamServiceHelper.setAppParameter("bid", (Long) org.getPkValue(), "revoke", true);
    }

    /**
     * No confirm message means the refusal came before the revoke confirmation.
     */
    private static void assertRefused(FormView view, String operation, String message) {
        assertFalse(view.invokeOperation(operation).isSuccess());
        assertEquals(message, last(view));
        assertNull(view.getConfirmMessage());
    }

    /**
     * Clears notifications so last() returns this call's message, and reloads the detail so stored
     * values are validated.
     */
    private static String check(FormView view, TenOnlineBidEditPlugin plugin, String operation, DynamicObject detail) {
        view.getNotifications().clear();
        return plugin.validatorOnlineBidDetail("ten", operation, load(detail), null) ? "ok" : last(view);
    }

    /**
     * The pk is passed both as the bill pk and as the onlineBidId parameter; null opens a new bid.
     */
    private FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("ten_online_bid");
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setPkId(pk);
        parameter.setCustomParam("onlineBidId", pk);
        parameter.setCustomParam("myTenderId", tender.getPkValue());
        parameter.setCustomParam("bidProjectId", project.getPkValue());
        parameter.setCustomParam("appId", "ten");
        return FormView.show(parameter);
    }

    /**
     * The parent keeps each section detail's view id in its page cache under "subSectionPage_"
     * plus the section id.
     */
    private FormView detail(FormView view, String sectionName) {
        return (FormView) view.getView(view.getPageCacheValue("subSectionPage_" + id(sectionName)));
    }

    /**
     * The first custom control meta holds the tab pages, each a map with name and hidden.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(FormView view) {
        return (List<Map<String, Object>>) view.getCustomControlMetas().get(0).get("items");
    }

    /**
     * Each entry is written as name:status:current-round flag plus a trailing space.
     */
    private static String sections(DynamicObject bill) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : bill.getDynamicObjectCollection("sectionentry")) {
            text.append(row.get("sectionname") + ":" + row.get("sectionstatus") + ":" + row.getBoolean("currentroundflag") + " ");
        }
        return text.toString();
    }

    /** The supplier's quote lines in a bid-open section as seq:price. */
    private String quoteLines(DynamicObject open, int section) {
        // Only lines whose pursupplier matches Acme's id are listed, joined by commas, so no match
        // gives an empty string.
        List<String> lines = new ArrayList<>();
        for (DynamicObject line : open.getDynamicObjectCollection("bidsection").get(section)
                .getDynamicObjectCollection("supplierdetail")) {
            if (supplier.getString("id").equals(line.getString("pursupplier"))) {
                lines.add(line.getInt("seq") + ":" + line.getBigDecimal("inclutaxprice").stripTrailingZeros().toPlainString());
            }
        }
        return String.join(",", lines);
    }

    /**
     * Counts Acme's tender records that have the given bid flag.
     */
    private int records(boolean isTender) {
        return BusinessDataServiceHelper.load("bid_tenderrecord", "id", new QFilter[] {
                new QFilter("supplier", "=", supplier.getPkValue()), new QFilter("istender", "=", isTender) }).length;
    }

    /**
     * Each section has workload 30 and one material line with qty 2, and the bid-open deadline is
     * a day ahead.
     */
    private DynamicObject project(boolean multiSection, String... sectionNames) {
        DynamicObject bidProject = create("bid_project", "entitytypeid", "bid_project", "org", org, "enablemultisection",
                multiSection, "bidtype", "MATERIAL", "bidopendeadline", new Date(System.currentTimeMillis() + DAY));
        for (String name : sectionNames) {
            DynamicObject section = add(bidProject, "bidsection", "sectionname", name, "workload", 30);
            add(section, "projectentry", "materialid", save(create("bd_material", "name", name)), "materialdes", "bolt",
                    "qty", 2);
        }
        return save(bidProject);
    }

    /**
     * Statuses apply to the project's sections by index, so passing fewer statuses leaves the
     * later sections without entries.
     */
    private DynamicObject tender(DynamicObject bidProject, String... statuses) {
        DynamicObject myTender = create("ten_mytender", "bidproject", bidProject, "supplier", supplier, "tenderstatus",
                "PRETENDERED", "backbidway", "1", "backbidtype", "TECHANDBUSS");
        for (int i = 0; i < statuses.length; i++) {
            DynamicObject section = bidProject.getDynamicObjectCollection("bidsection").get(i);
            add(myTender, "entry", "projectsection", section, "sectionname", section.getString("sectionname"),
                    "sectionstatus", statuses[i]);
        }
        return save(myTender);
    }

    private String id(String sectionName) {
        return section(sectionName).getString("id");
    }

    /**
     * Returns null for an unknown name, and id() would then throw.
     */
    private DynamicObject section(String sectionName) {
        for (DynamicObject section : project.getDynamicObjectCollection("bidsection")) {
            if (sectionName.equals(section.getString("sectionname"))) {
                return section;
            }
        }
        return null;
    }

    private static Map<String, Object> file() {
        return Collections.<String, Object>singletonMap("name", "bid.pdf");
    }

    /**
     * Uploads one file to the stored detail's panel, which the validator looks at.
     */
    private static void attach(DynamicObject detail, String panelKey) {
        AttachmentServiceHelper.upload("ten_online_bid_detail", detail.getPkValue(), panelKey,
                Collections.singletonList(file()));
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Returns null when there are no notifications, which the refusal asserts would report.
     */
    private static String last(FormView view) {
        List<String> notifications = view.getNotifications();
        return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1);
    }
}
