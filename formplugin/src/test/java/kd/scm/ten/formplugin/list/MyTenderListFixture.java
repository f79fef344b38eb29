/*
 * Base for the my-tender list tests. Before each test it empties the in-memory stores and builds
 * an org and a business partner. It also builds the admin user "Wang", a supplier for that partner
 * and a project with sections S1 and S2 whose deadline is one day ahead, then logs Wang in.
 * Helpers build tenders, negotiations and clarifications, open the list and run operations, and
 * each result comes back as a short string to compare. Subclasses use the fields only after
 * setUpStore has filled them.
 */
package kd.scm.ten.formplugin.list;

import static kd.scm.ten.business.TestData.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 我的投标列表测试的数据：组织、商务伙伴及其主账号、供应商、一天后截标的招标项目
 */
abstract class MyTenderListFixture {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. later(DAY) and later(-DAY) use it
     * for deadlines a day ahead or a day behind.
     */
    static final long DAY = 24L * 3600 * 1000;

    DynamicObject org, partner, user, supplier, project;

    @BeforeEach
    void setUpStore() {
        // Every static helper store is cleared before anything is created, so saved data, grants
        // and parameters from an earlier test do not carry over.
        DataStore.clear();
        AttachmentServiceHelper.clear();
        PermissionServiceHelper.clear();
        SystemParamServiceHelper.clear();
        org = save(create("bos_org"));
        partner = save(create("bd_bizpartner"));
        user = partnerUser(partner, true, "Wang");
        supplier = save(create("bd_supplier", "bizpartner", partner));
        // The deadline is one day ahead, so tendering is still open unless a test moves it.
        project = project(later(DAY));
        // Login comes last because it reads the pk of the user that was just saved.
        login(user);
    }

    DynamicObject project(Date deadline) {
        // The sections are added in order S1 then S2. tender() links its i-th entry to index i of
        // this collection, so a tender can give at most two section statuses.
        DynamicObject project = create("bid_project", "entitytypeid", "bid_project", "org", org,
                "bidpublish", true, "bidopen", true, "bidopendeadline", deadline,
                "bidmode", save(create("bid_bidmode", "bidpublish", true)));
        set(project.getDynamicObjectCollection("bidsection").addNew(), "sectionname", "S1");
        set(project.getDynamicObjectCollection("bidsection").addNew(), "sectionname", "S2");
        return save(project);
    }

    /** A user of the partner (main account when admin), also listed as a supplier user by name. */
    DynamicObject partnerUser(DynamicObject partner, boolean admin, String name) {
        DynamicObject user = save(create("bos_user", "name", name));
        save(create("bos_bizpartneruser", "user", user, "bizpartner", partner, "isAdmin", admin));
        save(create("pur_supuser", "user", user, "name", name));
        return user;
    }

    /** The supplier's tender on the project by the user, with sections S1, S2... in the given statuses (default: its own). */
    DynamicObject tender(DynamicObject project, DynamicObject tenderer, String status, String... sections) {
        // With no section statuses given, the tender status is also used as the only section's
        // status. For example, tender(p, u, "TENDERED") gets one entry, S1 with status TENDERED.
        sections = sections.length == 0 ? new String[] { status } : sections;
        DynamicObject tender = create("ten_mytender", "entitytypeid", "ten_mytender", "bidproject", project,
                "supplier", supplier, "tenderer", tenderer, "org", org, "tenderstatus", status, "backbidway", "1",
                "backbidtype", "TECHANDBUSS");
        // Entries are named S1, S2 and so on, and each links to the project section at the same
        // index.
        for (int i = 0; i < sections.length; i++) {
            set(tender.getDynamicObjectCollection("entry").addNew(), "sectionname", "S" + (i + 1), "sectionstatus",
                    sections[i], "projectsection", project.getDynamicObjectCollection("bidsection").get(i));
        }
        return save(tender);
    }

    DynamicObject negotiation(DynamicObject project, String status, Date stop, long created) {
        // The creation time is set from the given milliseconds, so tests can order negotiations by
        // it (1, 2, 3).
        return save(create("ten_onlie_bustalk", "bidproject", project, "supplier", supplier, "billstatus", status,
                "offerstoptime", stop, "createtime", new Date(created)));
    }

    /** A pending clarification, its clarifysupplier starting with the supplier's id. */
    void clarification(DynamicObject project, Date deadline, String againBidding) {
        save(create("bid_questionclarify", "bidproject", project, "billstatus", "UNCLARIFIED", "clarifysupplier",
                supplier.getPkValue() + ",9", "clarifydeadline", deadline, "is_again_bidding", againBidding));
    }

    static void login(DynamicObject user) {
        // The user id is stored as a string in the request context, so lists shown after this call
        // run as this user.
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
    }

    /** Opens the my-tender list as the host does. */
    static ListView showList(String viewHistory) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ten_mytender");
        // A null value opens the normal list; "viewhistory" opens it in history mode.
        parameter.setCustomParam("viewhistory", viewHistory);
        return (ListView) FormView.show(parameter);
    }

    /** Opens the list in the org and selects the tenders' rows. */
    ListView openList(DynamicObject... tenders) {
        ListView list = showList(null);
        // The fixture org is chosen as the main org, because grant() gives permissions only in
        // that org.
        list.setSelectedMainOrgIds(Collections.singletonList((Long) org.getPkValue()));
        list.selectRows(Arrays.stream(tenders).map(DynamicObject::getPkValue).toArray());
        return list;
    }

    /** Runs the operation as the user does: the last notification, after "cancel: " when cancelled. */
    static String run(ListView list, String key) {
        // Old notifications are cleared first, so the last one read below comes from this
        // operation.
        list.getNotifications().clear();
        OperationResult result = list.invokeOperation(key);
        List<String> notes = list.getNotifications();
        // A failed run with the note "没有操作权限。" gives "cancel: 没有操作权限。". A successful run with no
        // note gives the string "null", because the null is joined into the text.
        return (result.isSuccess() ? "" : "cancel: ") + (notes.isEmpty() ? null : notes.get(notes.size() - 1));
    }

    void grant(String... permItems) {
        for (String permItem : permItems) {
            // Each item is granted to the fixture user in the fixture org for app "ten" and form
            // "ten_mytender".
            PermissionServiceHelper.grant((Long) user.getPkValue(), (Long) org.getPkValue(), "ten", "ten_mytender", permItem);
        }
    }

    static Date later(long millis) {
        // A negative offset gives a past date; for example, later(-1000) is one second ago.
        return new Date(System.currentTimeMillis() + millis);
    }
}
