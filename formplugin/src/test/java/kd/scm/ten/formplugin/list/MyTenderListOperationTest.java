/*
 * Tests the my-tender list's operations: downloading bid documents, tendering, online Q&A,
 * revoking, clarifying, negotiating, abandoning and viewing history. Each test opens the list with
 * selected rows and runs one operation many times. Between runs it changes one stored condition,
 * so each guard is passed and the next one shows up, in the order the guards fire. Successful runs
 * are checked through the form they open, which shown() turns into text. The helpers build
 * pay-list rows, publications with attachments, and online bids.
 */
package kd.scm.ten.formplugin.list;

import static kd.scm.ten.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MessageCenterServiceHelper;
import kd.bos.servicehelper.MessageInfo;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

class MyTenderListOperationTest extends MyTenderListFixture {

    /**
     * Expected run() results. A "cancel: " prefix means the operation failed. Entries without it,
     * such as NO_PUBLICATION, are messages shown while the operation itself succeeded.
     */
    private static final String TECH = "tech_attachmentpanelap";
    private static final String DOWNLOAD = "btn_batch_download";
    private static final String NO_RIGHT = "cancel: 没有操作权限。";
    private static final String FEE_UNPAID = "cancel: 请先缴纳标书费。";
    private static final String FEE_UNCONFIRMED = "cancel: 采购方未确认标书费，请联系确认。";
    private static final String MARGIN_UNCONFIRMED = "cancel: 采购方未确认投标保证金，请联系确认。";
    private static final String TENDERED = "cancel: 该招标项已投标，不能再次投标。";
    private static final String NO_PUBLICATION = "没有发标，无法下载文件。";
    private static final String NO_PUBLISH_STEP = "cancel: 本次招标不含有发标环节，不支持投标。";
    private static final String NO_ROW = "cancel: 请选择要执行的数据。";

    @Test
    void downloadBidDocuments() {
        // This tender has two sections, S1 PRETENDERED and S2 UNTENDERED; a second single-section
        // tender is selected with it to test the multi-select rule.
        DynamicObject tender = tender(project, user, "PRETENDERED", "PRETENDERED", "UNTENDERED");
        ListView list = openList(tender, tender(project, user, "PRETENDERED"));
        // Before any grant, the permission check is the first to fail.
        assertEquals(NO_RIGHT, run(list, DOWNLOAD));
        grant("QXX0188");
        assertEquals("cancel: 下载标书不允许多选。", run(list, DOWNLOAD));
        // Only one row is selected from here on, so the multi-select rule no longer blocks.
        list.selectRows(tender.getPkValue());
        save(set(project, "chargingstage", "backbook", "isseparatedoc", true));
        // A pay-list row of type "0" is the bid fee (see the table in paymentDecisions); status
        // "0" makes it unpaid.
        DynamicObject fee = save(payment("0", "0", null));
        assertEquals(FEE_UNPAID, run(list, DOWNLOAD));
        // The blocked download is also recorded in the page cache as "1".
        assertEquals("1", list.getPageCacheValue("isCannotDownFile"));

        // With the fee at status "2", an unpaid margin row for S2 does not stop the download; the
        // next check is for a publication.
        save(set(fee, "status", "2"));
        save(payment("1", "0", "S2"));
        assertEquals(NO_PUBLICATION, run(list, DOWNLOAD));
        // The three publications are created at times 1, 2 and 3 with statuses P, J and A.
        DynamicObject old = publication("P", 1, TECH, "old.doc");
        DynamicObject newest = publication("J", 2, TECH, "tech.doc");
        publication("A", 3, TECH, "draft.doc");
        upload(newest, "com_attachmentpanel", "com.doc");
        upload(old, "attachmentpanel", "all.doc");
        // Only the status-J publication (created at 2) supplies files, from its tech panel and its
        // com panel. The later A draft and the old P one's general panel add nothing.
        assertEquals("null", run(list, DOWNLOAD));
        assertEquals(Arrays.asList("tech.doc", "com.doc"), list.getDownloads());
        // With separate documents turned off, the same data gives no downloadable files.
        save(set(project, "isseparatedoc", false));
        assertEquals("暂无可下载的标书文件。", run(list, DOWNLOAD));
    }

    @Test
    void tender() {
        DynamicObject tender = tender(project, user, "PRETENDERED");
        ListView list = openList(tender);
        assertEquals(NO_RIGHT, run(list, "btn_tender"));
        grant("QXX0190");
        save(set(project, "chargingstage", "backproject", "bidopen", false));
        // A fee at status "1" counts as paid but not confirmed by the buyer.
        DynamicObject fee = save(payment("0", "1", null));
        assertEquals(FEE_UNCONFIRMED, run(list, "btn_tender"));
        save(set(fee, "status", "2"));
        assertEquals("cancel: 该招标不含有开标环节，不允许投标。", run(list, "btn_tender"));
        save(set(project, "bidopen", true, "bidopendeadline", later(-1000)));
        assertEquals("cancel: “投标时间”已经截止不能进行投标。", run(list, "btn_tender"));
        save(set(project, "bidopendeadline", later(DAY)));
        // A bid open in status "O" blocks tendering; after it is set to "D", the guard passes.
        // This message comes without "cancel: ".
        DynamicObject bidOpen = save(create("bid_bidopen", "bidproject", project, "billstatus", "O"));
        assertEquals("存在进行中或已完成的开标业务，无法进行投标操作。", run(list, "btn_tender"));
        save(set(bidOpen, "billstatus", "D"));

        String[] keys = { "onlineBidId", "myTenderId", "bidProjectId", "appId" };
        String params = " myTenderId=" + tender.getPkValue() + " bidProjectId=" + project.getPkValue() + " appId=ten";
        // With no online bid yet, a new online bid form opens with onlineBidId null.
        run(list, "btn_tender");
        assertEquals("ten_online_bid ADDNEW pk=null onlineBidId=null" + params, shown(list, keys));
        // An existing bid in status A is opened for edit.
        DynamicObject bid = save(onlineBid(tender, "A", 1));
        run(list, "btn_tender");
        assertEquals("ten_online_bid EDIT pk=" + bid.getPkValue() + " onlineBidId=" + bid.getPkValue(),
                shown(list, "onlineBidId"));
        // When every online bid is in status XX, a new bill opens. It is stored with status A and
        // the remark of the newest XX bid (created at 2), so it is a copy of that bid.
        save(set(bid, "billstatus", "XX"));
        save(set(onlineBid(tender, "XX", 2), "remark", "newest"));
        run(list, "btn_tender");
        Object copy = ((BillShowParameter) list.getShownForms().get(list.getShownForms().size() - 1)).getPkId();
        assertEquals("ten_online_bid EDIT pk=" + copy + " onlineBidId=" + copy, shown(list, "onlineBidId"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(copy, "ten_online_bid");
        assertEquals("A newest", stored.getString("billstatus") + " " + stored.getString("remark"));

        // Once the tender is TENDERED, the same copy opens read-only (VIEW).
        save(set(load(tender), "tenderstatus", "TENDERED"));
        run(list, "btn_tender");
        assertEquals("ten_online_bid VIEW pk=" + copy + " onlineBidId=" + copy + params, shown(list, keys));
    }

    @Test
    void onlineAnswer() {
        DynamicObject tender = tender(project, user, "PRETENDERED");
        // Every Q&A condition starts out failing: no answer step, a current step without Q&A, and
        // a deadline already past. Each later save fixes one of them.
        save(set(project, "bidanswerquestion", false, "currentstep", "BidPublish", "answerquestiontime", later(-1000)));
        ListView list = openList(tender);
        grant("QXX0189");
        assertEquals("cancel: 该招标项没有答疑环节，不允许进行在线提问。", run(list, "btn_online_answer"));
        save(set(project, "bidanswerquestion", true));
        assertEquals("cancel: 当前状态下不支持在线答疑。", run(list, "btn_online_answer"));
        // currentstep is a comma list, and it has to contain BidAnswerQuestion.
        save(set(project, "currentstep", "BidPublish,BidAnswerQuestion"));
        assertEquals("cancel: “答疑时间”已截止，不允许进行答疑。", run(list, "btn_online_answer"));
        save(set(project, "answerquestiontime", later(DAY)));
        run(list, "btn_online_answer");
        assertEquals("ten_question ADDNEW pk=null mytenderId=" + tender.getPkValue(), shown(list, "mytenderId"));
        // An existing question in status A is opened for edit instead of creating a new one.
        DynamicObject question = save(create("ten_question", "mytender", tender, "billstatus", "A"));
        run(list, "btn_online_answer");
        assertEquals("ten_question EDIT pk=" + question.getPkValue() + " mytenderId=" + tender.getPkValue(),
                shown(list, "mytenderId"));
        save(set(load(tender), "tenderstatus", "FAILURE"));
        assertEquals("cancel: 该招标项已流标，不支持在线答疑。", run(list, "btn_online_answer"));
    }

    @Test
    void revokeFromTheList() {
        DynamicObject tender = tender(project, user, "TENDERED");
        // The publication is in status J, and its supplier row says the supplier does not need to
        // bid (UNNEEDBID).
        DynamicObject publish = create("bid_bidpublish", "bidproject", project, "billstatus", "J");
        DynamicObject row = set(publish.getDynamicObjectCollection("bidsection").addNew()
                .getDynamicObjectCollection("supplierentry").addNew(), "supplier", supplier, "tenderstrategy", "UNNEEDBID");
        save(publish);
        // The online bid is TENDERED in status B, and its first section is TENDERED too; it points
        // to the publication above.
        DynamicObject bid = set(onlineBid(tender, "B", 1), "tenderstatus", "TENDERED", "bidpublishid", publish.getPkValue());
        set(bid.getDynamicObjectCollection("sectionentry").get(0), "sectionstatus", "TENDERED");
        save(bid);
        // Member roles by index: 0 is "06", 1 is "11,12", 2 and 3 are "02". Only member 3 is the
        // director.
        String[] roles = { "06", "11,12", "02", "02" };
        List<Long> members = new ArrayList<>();
        for (int i = 0; i < roles.length; i++) {
            DynamicObject member = save(create("bos_user"));
            set(project.getDynamicObjectCollection("memberentity").addNew(), "user", member, "respbusiness", roles[i],
                    "isdirector", i == 3);
            members.add((Long) member.getPkValue());
        }
        save(project);
        ListView list = openList(tender, tender(project, user, "TENDERED"));
        assertEquals(NO_RIGHT, run(list, "unsubmit"));
        grant("QXX0293");
        assertEquals("cancel: 撤标不允许多选。", run(list, "unsubmit"));
        list.selectRows(tender.getPkValue());
        assertEquals("cancel: 你选择的记录未启用允许撤标，不允许撤标。", run(list, "unsubmit"));
        // Revoking is enabled through the bid app parameter for the fixture org.
        SystemParamServiceHelper.setAppParameter("bid", (Long) org.getPkValue(), "revoke", "1");
        save(set(project, "bidopendeadline", later(-1000)));
        assertEquals("cancel: 已到“截标时间”，不允许撤标。", run(list, "unsubmit"));
        save(set(project, "bidopendeadline", later(DAY)));
        DynamicObject bidOpen = save(create("bid_bidopen", "bidproject", project, "billstatus", "O"));
        assertEquals("cancel: 存在进行中或已完成的开标业务，无法进行撤标操作。", run(list, "unsubmit"));
        save(set(bidOpen, "billstatus", "D"));
        // Setting the bid to XX leaves no live online bid for the tender.
        save(set(load(bid), "billstatus", "XX"));
        assertEquals("cancel: 不存在在线投标单，不允许撤标", run(list, "unsubmit"));
        save(set(load(bid), "billstatus", "B"));
        // The re-publication check rejects the revoke while the row is UNNEEDBID, under status J
        // and under status P alike. Only setting the row to NEEDBID lets it pass.
        assertEquals("cancel: 再次发标后，不允许撤标", run(list, "unsubmit"));
        save(set(publish, "billstatus", "P"));
        assertEquals("cancel: 再次发标后，不允许撤标", run(list, "unsubmit"));
        set(row, "tenderstrategy", "NEEDBID");
        save(publish);

        // The operation stops for a confirmation prompt, so it reports "cancel: null" and posts no
        // note.
        assertEquals("cancel: null", run(list, "unsubmit"));
        assertEquals("请确认是否撤标？", list.getConfirmMessage());
        MessageCenterServiceHelper.clear();
        list.answerConfirm(MessageBoxResult.Yes);
        // 撤标通知：06、11、12 的成员和项目负责人，链接到开标单
        MessageInfo message = MessageCenterServiceHelper.getSentMessages().get(0);
        // This removes index 2 (remove(int) on a List<Long>), the plain "02" member. The expected
        // recipients are the "06" member, the "11,12" member and the "02" director.
        members.remove(2);
        assertEquals(new TreeSet<>(members) + " unsubmit ten_mytender_withdraw {formId=bid_bidopen, pkId="
                + bidOpen.getPkValue() + "}", new TreeSet<>(message.getUserIds()) + " " + message.getOperation() + " " + message.getTplScene() + " "
                        + message.getLinkParams());
        assertEquals(Collections.singletonList("撤标成功。"), list.getNotifications());
        DynamicObject revoked = load(bid);
        // After the revoke, the bid is back to A and PRETENDERED with revoke count 1, and the
        // tender is PRETENDERED again.
        assertEquals("A PRETENDERED 1 PRETENDERED", revoked.getString("billstatus") + " "
                + revoked.getString("tenderstatus") + " " + revoked.getInt("revokebidnumber") + " "
                + load(tender).getString("tenderstatus"));
        // The tender is no longer TENDERED, so a second revoke is refused.
        assertEquals("cancel: 仅允许对当前状态为已投标的数据进行撤标操作。", run(list, "unsubmit"));
    }

    @Test
    void clarifyAndNegotiate() {
        DynamicObject tender = tender(project, user, "TENDERED");
        ListView list = openList(tender);
        grant("QXX0191", "SWTP007");
        // With no pending clarification, a message appears without "cancel: ".
        assertEquals("不存在有效的待澄清业务，不允许澄清。", run(list, "btn_clarify"));
        clarification(project, later(DAY), "0");
        run(list, "btn_clarify");
        assertEquals("ten_questionclarify_show ADDNEW supplierId=" + supplier.getPkValue() + " bidprojectId="
                + project.getPkValue(), shown(list, "supplierId", "bidprojectId"));

        String none = "cancel: 不存在有效的待商务谈判，不允许商务谈判。";
        assertEquals(none, run(list, "negotiate"));
        // The only negotiation is in status A, but its offer stop time has passed.
        negotiation(project, "A", later(-1000), 1);
        assertEquals("cancel: 已过报价截止时间，不允许商务谈判。", run(list, "negotiate"));
        // A newer negotiation in status B (created at 2) makes the check report none, so only the
        // newest one by creation time counts.
        negotiation(project, "B", later(DAY), 2);
        assertEquals(none, run(list, "negotiate"));
        // A still newer status-A negotiation (created at 3) with a future stop time is the one
        // that opens.
        DynamicObject newest = negotiation(project, "A", later(DAY), 3);
        run(list, "negotiate");
        assertEquals("ten_onlie_bustalk ADDNEW pk=" + newest.getPkValue() + " onlieBustalkId=" + newest.getPkValue()
                + " negotiatetabpage=false", shown(list, "onlieBustalkId", "negotiatetabpage"));

        save(set(load(tender), "tenderstatus", "FAILURE"));
        assertEquals("cancel: 该招标项已流标，不支持澄清。", run(list, "btn_clarify"));
        assertEquals("cancel: 该招标项已流标，不支持商务谈判。", run(list, "negotiate"));
    }

    @Test
    void abandonAndViewHistory() {
        DynamicObject tender = tender(project, user, "TENDERED");
        ListView list = openList(tender);
        // Only tenders that are still PRETENDERED can be abandoned.
        assertEquals("cancel: 仅支持待投标的数据进行弃标", run(list, "untender"));
        save(set(load(tender), "tenderstatus", "PRETENDERED"));
        save(set(project, "bidopen", false));
        assertEquals("cancel: 该招标不含有开标环节，不支持弃标。", run(list, "untender"));
        save(set(project, "bidopen", true, "bidopendeadline", later(-1000)));
        assertEquals("cancel: 投标时间已经截止不能进行弃标", run(list, "untender"));
        // With the publish step off, the past deadline no longer blocks, and the modal
        // confirmation form opens.
        save(set(project, "bidpublish", false));
        run(list, "untender");
        assertEquals("ten_untender_confirm ADDNEW Modal supplierId=" + supplier.getPkValue() + " bidProjectId="
                + project.getPkValue() + " myTenderId=" + tender.getPkValue(),
                shown(list, "supplierId", "bidProjectId", "myTenderId"));

        assertEquals("您当前选择的记录未发生历史投标业务。", run(list, "viewhistory"));
        // A voided (XX) online bid now exists, so history can be opened.
        save(onlineBid(tender, "XX", 1));
        run(list, "viewhistory");
        assertEquals("ten_online_bid ADDNEW viewhistory=viewhistory bidProjectId=" + project.getPkValue()
                + " myTenderId=" + tender.getPkValue() + " supplier=" + supplier.getPkValue(),
                shown(list, "viewhistory", "bidProjectId", "myTenderId", "supplier"));
        // 历史列表只列出该供应商在该项目已作废的投标单
        DynamicObject voided = BusinessDataServiceHelper.load("ten_online_bid", "id", null)[0];
        // None of these should appear in the history: a live A bid, a voided bid of another
        // supplier, and a voided bid on another project.
        save(onlineBid(tender, "A", 2));
        save(set(onlineBid(tender, "XX", 3), "supplier", save(create("bd_supplier"))));
        save(set(onlineBid(tender, "XX", 4), "bidproject", project(later(DAY))));
        run(list, "viewhistory");
        // The history list is the view of the last form shown.
        ListView history = (ListView) list.getView(list.getShownForms().get(list.getShownForms().size() - 1).getPageId());
        assertEquals(1, history.getRows().size());
        assertEquals(voided.getPkValue(), history.getRows().get(0).getPkValue());

        // With no rows selected, both operations fail the row check first.
        list.selectRows();
        assertEquals(NO_ROW + " | " + NO_ROW, run(list, DOWNLOAD) + " | " + run(list, "viewhistory"));
    }

    /** Pay-list decisions: the download's fee and margin rules by charging stage, and the tender's. */
    @Test
    void paymentDecisions() {
        DynamicObject tender = tender(project, user, "PRETENDERED");
        ListView list = openList(tender);
        grant("QXX0188", "QXX0190");
        // The publish step is off, so a tender that gets past the fee and margin checks reports
        // NO_PUBLISH_STEP.
        save(set(project, "bidpublish", false));
        String both = "backbook,backproject";
        // Fee rows have type "0" and margin rows type "1"; null means no row. For example, case
        // {both, "3", "1"}: fee status 3 lets the download through to NO_PUBLICATION, but the
        // tender stops at the unconfirmed margin. With an empty charging stage, even an unpaid
        // margin row is ignored.
        String[][] cases = { // charging stage, fee, margin, download, tender
                { both, "4", "2", FEE_UNPAID, FEE_UNPAID },
                { both, "1", "0", "cancel: 采购方未确认标书费和未缴纳投标保证金，请联系确认。", FEE_UNCONFIRMED },
                { both, "1", "1", "cancel: 采购方未确认标书费和投标保证金，请联系确认。", FEE_UNCONFIRMED },
                { both, "1", "2", FEE_UNCONFIRMED, FEE_UNCONFIRMED },
                { both, "2", "1", MARGIN_UNCONFIRMED, MARGIN_UNCONFIRMED },
                { both, "3", "1", NO_PUBLICATION, MARGIN_UNCONFIRMED },
                { both, null, "0", "cancel: 请缴纳投标保证金。", "cancel: 请缴纳投标保证金。" },
                { "backbook", null, "1", MARGIN_UNCONFIRMED, NO_PUBLISH_STEP },
                { "", "2", "0", NO_PUBLICATION, NO_PUBLISH_STEP } };
        for (String[] c : cases) {
            // All pay-list rows are deleted first, so each case sees only its own rows.
            DeleteServiceHelper.delete("bid_pay_list", null);
            save(set(project, "chargingstage", c[0]));
            if (c[1] != null) {
                save(payment("0", c[1], null));
            }
            if (c[2] != null) {
                save(payment("1", c[2], "S1"));
            }
            // The case row is passed as the failure message, so a failing assertion names its
            // case.
            assertEquals(c[3] + " | " + c[4], run(list, DOWNLOAD) + " | " + run(list, "btn_tender"),
                    Arrays.toString(c));
        }
    }

    /** Status sets of tendering, downloading and Q&A, and the deadline of the tender's back-bid type. */
    @Test
    void statusSetsAndDeadlines() {
        DynamicObject tender = tender(project, user, "PRETENDERED");
        ListView list = openList(tender);
        grant("QXX0188", "QXX0190", "QXX0189");
        // The Q&A step is present, so the answer column shows only what depends on tender status.
        save(set(project, "bidanswerquestion", true, "currentstep", "BidAnswerQuestion"));
        // A "null" answer means the question form opened with no notification.
        String[][] cases = { // status, tender, download, online answer (null: the question form opens)
                { "UNTENDERED", "cancel: 该投标单已做弃标，无法投标。", "cancel: 该投标单已做弃标，无法下载标书。", "null" },
                { "FAILURE", "cancel: 该招标项已流标，不支持投标。", "该招标项已流标，不支持下载标书。", "cancel: 该招标项已流标，不支持在线答疑。" },
                { "APPLIED", "cancel: 该招标项暂未发标，不支持投标。", "该招标项暂未发标，不支持下载标书。", "null" },
                { "UNINVITED", "cancel: 当前状态下不支持投标。", "当前状态下不支持下载标书。", "cancel: 未入围供应商不可发起提问。" },
                { "DECIDED", TENDERED, NO_PUBLICATION, "cancel: 当前状态下不支持在线答疑。" },
                { "REJECTION", TENDERED, NO_PUBLICATION, "null" } };
        for (String[] c : cases) {
            save(set(load(tender), "tenderstatus", c[0]));
            assertEquals(c[1] + " | " + c[2] + " | " + c[3], run(list, "btn_tender") + " | " + run(list, DOWNLOAD)
                    + " | " + run(list, "btn_online_answer"), c[0]);
        }
        // A bid mode without a publish step blocks downloads even for a PRETENDERED-free status.
        save(set(project, "bidmode", save(create("bid_bidmode", "bidpublish", false))));
        assertEquals("本次招标不含有发标环节，不支持下载标书。", run(list, DOWNLOAD));

        // a technical bid closes at techdeadline
        save(set(load(tender), "tenderstatus", "PRETENDERED", "backbidtype", "TECHNICAL"));
        save(set(project, "techdeadline", later(-1000)));
        assertEquals("cancel: “投标时间”已经截止不能进行投标。", run(list, "btn_tender"));
    }

    private DynamicObject payment(String type, String status, String sectionName) {
        // type is "0" for the fee and "1" for the margin; sectionName is null for project-wide
        // rows.
        return create("bid_pay_list", "bidproject", project, "supplier", supplier, "type", type, "status", status,
                "sectionname", sectionName);
    }

    private DynamicObject publication(String status, long created, String panel, String file) {
        // The publication is saved first, so its pk exists when the attachment is stored under it.
        return upload(save(create("bid_bidpublish", "bidproject", project, "billstatus", status, "createtime",
                new Date(created))), panel, file);
    }

    private static DynamicObject upload(DynamicObject publication, String panel, String url) {
        // Attaches a single file, given as a map with a "url" entry, to the publication's named
        // panel.
        AttachmentServiceHelper.upload("bid_bidpublish", publication.getPkValue(), panel,
                Collections.singletonList(Collections.singletonMap("url", url)));
        return publication;
    }

    private DynamicObject onlineBid(DynamicObject tender, String status, long created) {
        // The bid has one section, S1, which is PRETENDERED and in the current round. It is linked
        // to the project's first section by that section's pk written as a string.
        DynamicObject bid = create("ten_online_bid", "mytender", tender, "bidproject", project, "supplier", supplier,
                "billstatus", status, "createtime", new Date(created), "backbidway", "1", "backbidtype", "TECHANDBUSS");
        set(bid.getDynamicObjectCollection("sectionentry").addNew(), "sectionname", "S1", "sectionstatus",
                "PRETENDERED", "currentroundflag", true, "projectsectionid",
                String.valueOf(project.getDynamicObjectCollection("bidsection").get(0).getPkValue()));
        return bid;
    }

    /** The last form shown: id, status, pk of a bill, Modal, and the named custom params. */
    private static String shown(ListView list, String... params) {
        List<FormShowParameter> forms = list.getShownForms();
        FormShowParameter form = forms.get(forms.size() - 1);
        // For example, "ten_question EDIT pk=5 mytenderId=3": form id and status, the pk for bill
        // forms, " Modal" for modal opens, then each named parameter.
        StringBuilder text = new StringBuilder(form.getFormId()).append(' ').append(form.getStatus());
        if (form instanceof BillShowParameter) {
            text.append(" pk=").append(((BillShowParameter) form).getPkId());
        }
        if ("Modal".equals(String.valueOf(form.getOpenStyle().getShowType()))) {
            text.append(" Modal");
        }
        for (String param : params) {
            text.append(' ').append(param).append('=').append(form.getCustomParam(param));
        }
        return text.toString();
    }
}
