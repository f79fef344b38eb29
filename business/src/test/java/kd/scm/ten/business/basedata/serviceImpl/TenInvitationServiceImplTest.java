/*
 * Tests accepting and rejecting a bid invitation against the data store, which is cleared before
 * each test. setUp invites suppliers A and B in five places: two sections of the supplier list,
 * two roll sections of the project, and the invitation bill, all UNCONFIRM. Helpers build inputs
 * the way the callers pass them, read back each supplier's rows in a fixed order, and render
 * statuses and stored my-tenders as strings for comparison.
 */
package kd.scm.ten.business.basedata.serviceImpl;

import static kd.scm.ten.business.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

class TenInvitationServiceImplTest {

	/**
	 * Five UNCONFIRM values, one for each of a supplier's rows in the order rows() returns them.
	 */
	private static final String UNCONFIRMED = "UNCONFIRM UNCONFIRM UNCONFIRM UNCONFIRM UNCONFIRM";
	private final TenInvitationServiceImpl service = new TenInvitationServiceImpl();
	private DynamicObject supplierA, supplierB, project, invitation;

	/** Suppliers A and B invited to sections S1 and S2 of one project, UNCONFIRM on every list. */
	@BeforeEach
	void setUp() {
		// Clearing stored data lets each test start from the same records.
		DataStore.clear();
		// User 2001 is the current user, which the accept test expects as confirmman.
		RequestContext.get().setUserId("2001");
		RequestContext.get().setLang(Lang.zh_CN);
		supplierA = save(create("bd_supplier"));
		supplierB = save(create("bd_supplier"));
		project = create("bid_project", "entitytypeid", "bid_project", "enablemultisection", true);
		invitation = create("bid_invitation", "name", "Invitation", "bidproject", project);
		// A supplier list in status C whose section rows point at the invitation; the project's
		// roll-section rows and the invitation's own rows carry no invitation.
		DynamicObject list = create("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
		for (String name : new String[] { "S1", "S2" }) {
			add(project, "bidsection", "sectionname", name);
			invite(add(project, "bidrollsection", "rollsectionname", name), null);
			invite(add(list, "bidsection", "sectionname", name), invitation);
		}
		// The invitation bill's own supplier rows are added last and are read last, which puts
		// them at index 4 in rows().
		invite(invitation, null);
		// Saved after all rows are added, so the stored records include every entry.
		save(project);
		save(invitation);
		save(list);
	}

	@Test
	void acceptInvitation() {
		// Accepting only S1 sets A's S1 rows to ACCEPTED and S2 rows to REJECTED on both the list
		// and the project, and the invitation row to ACCEPTED; B stays unchanged.
		accept("S1");
		assertEquals("ACCEPTED REJECTED ACCEPTED REJECTED ACCEPTED", statuses(supplierA));
		assertEquals(UNCONFIRMED, statuses(supplierB));
		List<DynamicObject> rows = rows(supplierA);
		for (int i : new int[] { 0, 2 }) {
			// The accept data's contact and phone land on the S1 rows at indexes 0 and 2.
			assertEquals("Li 138", rows.get(i).getString("suppliercontact") + " " + rows.get(i).getString("contactphone"));
		}
		// The confirmer is the current user id set in setUp.
		assertEquals("2001", rows.get(4).getString("confirmman"));
		assertNotNull(rows.get(4).getDate("confirmdate"));
		// One my-tender is stored, ACCEPT_INVITED with only S1 applied.
		assertEquals("ACCEPT_INVITED S1:APPLIED;", myTenders());

		// Under en_US the invitation row reads INVIATIONACCEPTED, so the stored text depends on
		// the language.
		RequestContext.get().setLang(Lang.en_US);
		// Accepting again with both sections moves the S2 rows to ACCEPTED and adds S2 to the same
		// my-tender instead of creating a second one.
		accept("S1", "S2");
		assertEquals("ACCEPTED ACCEPTED ACCEPTED ACCEPTED INVIATIONACCEPTED", statuses(supplierA));
		assertEquals("ACCEPT_INVITED S1:APPLIED S2:APPLIED;", myTenders());
	}

	@Test
	void rejectInvitation() {
		// Under zh_TW the invitation row is stored as REJECTED, like the other rows.
		RequestContext.get().setLang(Lang.zh_TW);
		// Rejecting sets all five of A's rows to REJECTED and returns true.
		assertTrue(reject(supplierA));
		assertEquals("REJECTED REJECTED REJECTED REJECTED REJECTED", statuses(supplierA));
		assertEquals(UNCONFIRMED, statuses(supplierB));

		RequestContext.get().setLang(Lang.en_US);
		// Under en_US B's invitation row reads INVIATIONREJECTED.
		assertTrue(reject(supplierB));
		assertEquals("REJECTED REJECTED REJECTED REJECTED INVIATIONREJECTED", statuses(supplierB));
		// A second rejection by A returns false.
		assertFalse(reject(supplierA));
	}

	/** Supplier A accepts the named sections with the accept dialog's data. */
	private void accept(String... sectionNames) {
		// Maps every project section by pk and collects the chosen sections' ids as strings, as
		// the accept dialog supplies them.
		HashMap<Long, DynamicObject> sectionMap = new HashMap<>();
		List<String> chosen = new ArrayList<>();
		for (DynamicObject section : load("bid_project").getDynamicObjectCollection("bidsection")) {
			sectionMap.put((Long) section.getPkValue(), section);
			if (Arrays.asList(sectionNames).contains(section.getString("sectionname"))) {
				chosen.add(section.getString("id"));
			}
		}
		// supplierentry holds the id of A's row on the invitation bill (index 4); bidproject and
		// invitationid are pks, not records.
		DynamicObject data = create("ten_acceptinvitation", "supplierentry", rows(supplierA).get(4).getString("id"),
				"bidproject", project.getPkValue(), "invitationid", invitation.getPkValue(), "contacts", "Li",
				"phone", "138");
		service.acceptInvitation(data, chosen, supplierA, sectionMap);
	}

	/** Rejects with the invitation as the caller passes it: a flat row of the supplier's entry. */
	private boolean reject(DynamicObject supplier) {
		// A bid_invitation object used as one flat row: the invitation's id, the project pk, and
		// supplierentry.id set as a single field to the supplier's invitation-bill row pk.
		DynamicObject row = create("bid_invitation", "id", invitation.getPkValue(), "bidproject", project.getPkValue(),
				"supplierentry.id", rows(supplier).get(4).getPkValue());
		return service.rejectInvitation(row, supplier.getString("id"));
	}

	/** The supplier's rows: supplier list S1, S2, project S1, S2, then the invitation bill. */
	private static List<DynamicObject> rows(DynamicObject supplier) {
		// load() takes the first stored record of each entity, which is enough because setUp saves
		// one of each.
		List<DynamicObject> parents = new ArrayList<>(load("bid_supplierinvitation").getDynamicObjectCollection("bidsection"));
		parents.addAll(load("bid_project").getDynamicObjectCollection("bidrollsection"));
		parents.add(load("bid_invitation"));
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject parent : parents) {
			for (DynamicObject row : parent.getDynamicObjectCollection("supplierentry")) {
				// Rows are matched by supplier pk.
				if (supplier.getPkValue().equals(row.getDynamicObject("supplier").getPkValue())) {
					rows.add(row);
				}
			}
		}
		return rows;
	}

	private static String statuses(DynamicObject supplier) {
		StringBuilder text = new StringBuilder();
		for (DynamicObject row : rows(supplier)) {
			text.append(' ').append(row.getString("invitationstatus"));
		}
		// Values are joined with single spaces; substring(1) drops the leading one.
		return text.substring(1);
	}

	/** The stored my tenders as "status section:status ...;". */
	private static String myTenders() {
		StringBuilder text = new StringBuilder();
		// Lists every stored my-tender, each block ending with ';'.
		for (DynamicObject myTender : BusinessDataServiceHelper.load("ten_mytender", "id", new QFilter[0])) {
			text.append(myTender.getString("tenderstatus"));
			for (DynamicObject entry : myTender.getDynamicObjectCollection("entry")) {
				text.append(' ').append(entry.getString("sectionname")).append(':').append(entry.getString("sectionstatus"));
			}
			text.append(';');
		}
		return text.toString();
	}

	private void invite(DynamicObject parent, DynamicObject invitation) {
		for (DynamicObject supplier : new DynamicObject[] { supplierA, supplierB }) {
			// Each parent gets A's row and then B's, so A comes before B in every supplier entry.
			add(parent, "supplierentry", "supplier", supplier, "invitation", invitation, "invitationstatus", "UNCONFIRM");
		}
	}

	private static DynamicObject load(String entity) {
		// Returns the first record of the entity; setUp saves exactly one bid_project, one
		// bid_invitation and one bid_supplierinvitation.
		return BusinessDataServiceHelper.load(entity, "id", new QFilter[0])[0];
	}
}
