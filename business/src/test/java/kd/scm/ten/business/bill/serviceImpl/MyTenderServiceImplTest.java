/*
 * Tests the status refresh of suppliers' my-tender bills, together with the deadline and
 * return-type helpers. Each test starts from a cleared store with one supplier. Helpers build
 * projects with an opening deadline relative to now, my-tenders with sections S1, S2 and so on in
 * given statuses, and bills with a single section S1 listing the supplier. Results are then read
 * back from the store and rendered as strings.
 */
package kd.scm.ten.business.bill.serviceImpl;

import static kd.scm.ten.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.scm.ten.common.util.BackBidWayUtil;
import kd.scm.ten.common.util.CommonUtil;

class MyTenderServiceImplTest {

    /**
     * One day in milliseconds, used to put project opening deadlines in the past or the future.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final MyTenderServiceImpl service = new MyTenderServiceImpl();
    private DynamicObject supplier;

    @BeforeEach
    void setUp() {
        DataStore.clear();
        supplier = save(create("bd_supplier"));
    }

    @Test
    void refreshBiddingStatus() {
        // past has its opening deadline a day ago; future and invalidated have theirs a day ahead.
        DynamicObject past = project(-DAY), future = project(DAY), invalidated = project(DAY);
        // An all-PRETENDERED tender on a passed deadline, expected to turn UNTENDERED.
        DynamicObject overdue = save(tender(past, "PRETENDERED", "PRETENDERED"));
        DynamicObject reopened = tender(future, "UNTENDERED", "UNTENDERED", "UNTENDERED", "APPLIED");
        // S2 is flagged untenderflag and is expected to stay UNTENDERED while S1 and S3 go back to
        // PRETENDERED.
        reopened.getDynamicObjectCollection("entry").get(1).set("untenderflag", true);
        save(reopened);
        // a supplier flagged invalid on the project's result publish keeps its sections
        DynamicObject kept = save(tender(invalidated, "UNTENDERED", "UNTENDERED", "APPLIED"));
        // A publish bill in status C flags the supplier invalid on S1 of the invalidated project.
        save(bidSectionRow(create("bid_bidpublish", "bidproject", invalidated, "billstatus", "C"), "invalidflag", "1"));
        // An opening bill for the past project with no untender data, expected to end with
        // untenderflag true and type 1.
        DynamicObject pastOpen = save(bidSectionRow(create("bid_bidopen", "bidproject", past, "billstatus", "A")));
        // An opening bill for the future project already flagged untendered with type 1, expected
        // to be cleared to false and null.
        DynamicObject futureOpen = save(bidSectionRow(create("bid_bidopen", "bidproject", future, "billstatus", "A"),
                "untenderflag", true, "untendertype", "1"));

        // Refreshes for this supplier id under app ten.
        service.refreshMyTenderBiddingStatus(supplier.getPkValue(), "ten");

        assertEquals("UNTENDERED [UNTENDERED]", statuses(overdue));
        assertEquals("true 1", untender(pastOpen));
        assertEquals("PRETENDERED [PRETENDERED, UNTENDERED, PRETENDERED]", statuses(reopened));
        assertEquals("false null", untender(futureOpen));
        // kept becomes PRETENDERED with S1 PRETENDERED and S2 still APPLIED.
        assertEquals("PRETENDERED [PRETENDERED, APPLIED]", statuses(kept));
    }

    @Test
    void refreshForAllSuppliersWaivesOverdueBidOpen() {
        DynamicObject past = project(-DAY);
        DynamicObject overdue = save(tender(past, "PRETENDERED", "PRETENDERED"));
        DynamicObject pastOpen = save(bidSectionRow(create("bid_bidopen", "bidproject", past, "billstatus", "A")));

        // With a null supplier id the overdue tender and its opening bill are still updated.
        service.refreshMyTenderBiddingStatus(null, "ten");

        assertEquals("UNTENDERED [UNTENDERED]", statuses(overdue));
        assertEquals("true 1", untender(pastOpen));
    }

    @Test
    void overallStatusFollowsSectionPrecedence() {
        // Precedence shown by these cases: any PRETENDERED section wins, then TENDERED, and
        // otherwise the result is UNTENDERED, including for a tender with no sections.
        DynamicObject[] tenders = { tender(null, "APPLIED", "UNTENDERED", "TENDERED", "PRETENDERED"),
                tender(null, "APPLIED", "UNTENDERED", "TENDERED"), tender(null, "APPLIED", "UNTENDERED", "APPLIED"),
                tender(null, "APPLIED") };
        // The tenders are not saved beforehand, so the loads below read what updateMyTenderStatus
        // stored.
        service.updateMyTenderStatus(tenders);
        String[] expected = { "PRETENDERED", "TENDERED", "UNTENDERED", "UNTENDERED" };
        for (int i = 0; i < tenders.length; i++) {
            assertEquals(expected[i], load(tenders[i]).getString("tenderstatus"));
        }
    }

    @Test
    void deadlineByBackBidType() {
        // Distinct fixed dates, so each assertion shows which field was picked.
        Date tech = new Date(1000L), bus = new Date(2000L), open = new Date(3000L);
        Object full = deadlines("bid_project", tech, bus, open);
        assertEquals(tech, CommonUtil.getBackDeadLineDate("TECHNICAL", full));
        assertEquals(bus, CommonUtil.getBackDeadLineDate("BUSSINESS", full));
        assertEquals(open, CommonUtil.getBackDeadLineDate("TECHANDBUSS", full));
        // A missing tech deadline falls back to the opening deadline.
        assertEquals(open, CommonUtil.getBackDeadLineDate("TECHNICAL", deadlines("bid_project", null, null, open)));
        // A rebm_project id is found after the bid_project lookup misses.
        assertEquals(tech, CommonUtil.getBackDeadLineDate("TECHNICAL", deadlines("rebm_project", tech, null, null)));
        // All three dates null gives null.
        assertNull(CommonUtil.getBackDeadLineDate("TECHANDBUSS", deadlines("bid_project", null, null, null)));
        // An id with no project gives null.
        assertNull(CommonUtil.getBackDeadLineDate("TECHANDBUSS", -1L));
        // Way 2 with document type 1 or 2 gives a single part; a null document type or way 1 gives
        // both.
        assertEquals("TECHNICAL", BackBidWayUtil.getBackBidType("2", "1"));
        assertEquals("BUSSINESS", BackBidWayUtil.getBackBidType("2", "2"));
        assertEquals("TECHANDBUSS", BackBidWayUtil.getBackBidType("2", null));
        assertEquals("TECHANDBUSS", BackBidWayUtil.getBackBidType("1", "1"));
    }

    private static Object deadlines(String entity, Date tech, Date bus, Date open) {
        // Saves a project with the three deadlines and returns only its pk, since
        // getBackDeadLineDate takes an id.
        return save(create(entity, "techdeadline", tech, "busdeadline", bus, "bidopendeadline", open)).getPkValue();
    }

    private static DynamicObject project(long deadlineFromNow) {
        // The opening deadline is now plus the offset, so a negative offset gives a passed
        // deadline.
        return save(create("bid_project", "bidopendeadline", new Date(System.currentTimeMillis() + deadlineFromNow)));
    }

    /** The supplier's tender on a project, with sections S1, S2... in the given statuses. */
    private DynamicObject tender(DynamicObject project, String status, String... sectionStatuses) {
        // Status and section rows are set in memory only; callers save when they need to.
        DynamicObject tender = create("ten_mytender", "bidproject", project, "supplier", supplier, "tenderstatus", status);
        for (int i = 0; i < sectionStatuses.length; i++) {
            set(tender.getDynamicObjectCollection("entry").addNew(), "sectionname", "S" + (i + 1),
                    "sectionstatus", sectionStatuses[i]);
        }
        return tender;
    }

    /** Adds section S1 listing the supplier with the given fields. */
    private DynamicObject bidSectionRow(DynamicObject bill, Object... fields) {
        // The supplier row is created first and the extra fields are then set on it, e.g.
        // invalidflag 1, or untenderflag and untendertype.
        DynamicObject section = set(bill.getDynamicObjectCollection("bidsection").addNew(), "sectionname", "S1");
        set(section.getDynamicObjectCollection("supplierentry").addNew(), "supplier", supplier);
        set(section.getDynamicObjectCollection("supplierentry").get(0), fields);
        return bill;
    }

    private static String untender(DynamicObject bidOpen) {
        DynamicObject row = load(bidOpen).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        // Renders, e.g., true 1 or false null.
        return row.getBoolean("untenderflag") + " " + row.getString("untendertype");
    }

    private static String statuses(DynamicObject tender) {
        DynamicObject stored = load(tender);
        List<String> sections = new ArrayList<>();
        for (DynamicObject entry : stored.getDynamicObjectCollection("entry")) {
            sections.add(entry.getString("sectionstatus"));
        }
        // Renders, e.g., PRETENDERED [PRETENDERED, APPLIED].
        return stored.getString("tenderstatus") + " " + sections;
    }
}
