/*
 * Tests ConfirmBidUtil against an in-memory DataStore that is cleared before each test, covering
 * three behaviours: generating a bid-open bill from a published bid, building the keys that match
 * bid lines to bid-open lines, and rolling per-section tender statuses up to the tender. Fixtures
 * are built with the TestData create, add, set and save helpers. The private helpers build
 * projects, tenders and detail arrays, and read stored statuses back for comparison.
 */
package kd.scm.ten.formplugin.util;

import static kd.scm.ten.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

class ConfirmBidUtilTest {

    private DynamicObject supplierA, supplierB, material;

    @BeforeEach
    void setUp() {
        // Clearing the store lets the unfiltered load of bid_bidopen below see only the bills made
        // by this test.
        DataStore.clear();
        supplierA = save(create("bd_supplier", "name", "A"));
        supplierB = save(create("bd_supplier", "name", "B"));
        material = save(create("bd_material", "name", "bolt"));
    }

    @Test
    void generateMissingBidOpen() {
        // Project whose bid mode has a bid-open step, with sections S1 and S2.
        DynamicObject project = project(true, "S1", "S2");
        DynamicObject publish = create("bid_bidpublish", "bidproject", project, "billstatus", "C");
        DynamicObject section = add(publish, "bidsection", "sectionname", "S1");
        add(section, "supplierentry", "supplier", supplierA);
        // Supplier B is flagged invalid on the publish, which is expected to appear as B:true in
        // supplier_isinvalid.
        add(section, "supplierentry", "supplier", supplierB, "invalidflag", true);
        save(publish);
        ConfirmBidUtil util = new ConfirmBidUtil();
        // The first call creates one bid open. The repeat for the same project adds none, and the
        // project whose bid mode has no bid-open step gets none, so exactly one bill is expected.
        util.isGenerateBidOpen(create("ten_online_bid", "bidproject", project));
        // no second one, and none for a bid mode without a bid-open step
        util.isGenerateBidOpen(create("ten_online_bid", "bidproject", project));
        util.isGenerateBidOpen(create("ten_online_bid", "bidproject", project(false, "S1")));

        // A null filter loads every bid_bidopen row.
        DynamicObject[] bidOpens = BusinessDataServiceHelper.load("bid_bidopen", "id", null);
        assertEquals(1, bidOpens.length);
        List<String> rows = new ArrayList<>();
        for (DynamicObject openSection : bidOpens[0].getDynamicObjectCollection("bidsection")) {
            rows.add(openSection.getString("sectionname"));
            for (DynamicObject row : openSection.getDynamicObjectCollection("supplierentry")) {
                rows.add(row.getDynamicObject("supplier").getString("name") + ":" + row.getBoolean("supplier_isinvalid"));
            }
        }
        // The expected text is the project pk, bill status D, then section S1 with A valid and B
        // invalid. S2 follows with no supplier rows, because the publish lists suppliers only
        // under S1.
        assertEquals(project.getPkValue() + " D [S1, A:false, B:true, S2]", bidOpens[0].getString("bidproject") + " "
                + bidOpens[0].getString("billstatus") + " " + rows);
    }

    @Test
    void createKeyMatching() {
        DynamicObject openLine = create("bid_bidopen_detail", "purentrycontent", "", "materialdes", "bolt");
        DynamicObject bidLine = create("ten_online_bid_detail", "materialid", material, "materialdes", "bolt");
        // For "bid" the key is section, material pk and material description, each joined by "||".
        String key = ConfirmBidUtil.createKey("S1", bidLine, material, "bid");
        // an empty and a missing content match
        assertEquals("S1||" + material.getPkValue() + "||bolt", key);
        // The open line's empty purentrycontent and the bid line's missing one yield the same key.
        assertEquals(key, ConfirmBidUtil.createKey("S1", openLine, material, "bid"));
        // A null material changes the key.
        assertNotEquals(key, ConfirmBidUtil.createKey("S1", openLine, null, "bid"));
        DynamicObject project = save(create("bid_project"));
        // Setting purentryproject on the open line also changes the key.
        assertNotEquals(key, ConfirmBidUtil.createKey("S1", set(openLine, "purentryproject", project), material, "bid"));
        // rebm keys carry the resource item as well
        DynamicObject resource = save(create("rebm_resourceitem"));
        set(bidLine, "purentryproject", project, "resourceitem", resource);
        // The rebm form mixes separators: "||" after the section, then single bars between
        // material pk, project pk, description and resource pk.
        assertEquals("S1||" + material.getPkValue() + "|" + project.getPkValue() + "|bolt|" + resource.getPkValue(),
                ConfirmBidUtil.createKey("S1", bidLine, material, "rebm"));
    }

    @Test
    void tenderStatusPrecedence() {
        // Tender with S1 and S2 pretendered and S3 untendered.
        DynamicObject tender = tender("PRETENDERED", "PRETENDERED", "UNTENDERED");
        DynamicObject bid = create("ten_online_bid", "mytender", tender);
        ConfirmBidUtil.updateMyTenderStatus(bid, details("S1"));
        // Only S1 becomes TENDERED; the tender stays PRETENDERED while S2 is still pretendered.
        assertEquals("PRETENDERED [TENDERED, PRETENDERED, UNTENDERED]", statuses(tender));
        ConfirmBidUtil.updateMyTenderStatus(bid, details("S2"));
        // Once S2 is tendered too, the tender turns TENDERED, and S3 stays UNTENDERED.
        assertEquals("TENDERED [TENDERED, TENDERED, UNTENDERED]", statuses(tender));
        DynamicObject untendered = tender("UNTENDERED", "APPLIED");
        // With no details, nothing changes.
        ConfirmBidUtil.updateMyTenderStatus(create("ten_online_bid", "mytender", untendered), details());
        assertEquals("UNTENDERED [UNTENDERED, APPLIED]", statuses(untendered));
    }

    /**
     * Saves a bid mode whose bidopen flag is bidOpenStep, then the project with one section per
     * name.
     */
    private DynamicObject project(boolean bidOpenStep, String... sectionNames) {
        DynamicObject project = create("bid_project", "bidmode", save(create("bid_bidmode", "bidopen", bidOpenStep)));
        for (String name : sectionNames) {
            add(project, "bidsection", "sectionname", name);
        }
        return save(project);
    }

    /**
     * Sections are named S1, S2 and so on, in the order of the given statuses, all for supplier A.
     */
    private DynamicObject tender(String... sectionStatuses) {
        DynamicObject tender = create("ten_mytender", "supplier", supplierA);
        for (int i = 0; i < sectionStatuses.length; i++) {
            add(tender, "entry", "sectionname", "S" + (i + 1), "sectionstatus", sectionStatuses[i]);
        }
        return save(tender);
    }

    /**
     * Bid details carrying only a section name.
     */
    private static DynamicObject[] details(String... sectionNames) {
        List<DynamicObject> details = new ArrayList<>();
        for (String name : sectionNames) {
            details.add(create("ten_online_bid_detail", "sectionname", name));
        }
        return details.toArray(new DynamicObject[0]);
    }

    private static String statuses(DynamicObject tender) {
        // Reloads from the store, so the text reflects what updateMyTenderStatus saved rather than
        // the local object.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(tender.getPkValue(), "ten_mytender");
        List<String> sections = new ArrayList<>();
        for (DynamicObject entry : stored.getDynamicObjectCollection("entry")) {
            sections.add(entry.getString("sectionstatus"));
        }
        return stored.getString("tenderstatus") + " " + sections;
    }
}
