/*
 * Tests the btn_batch_download operation on the ten_mytender list for user 2001, whose business
 * partner leads to the tendering supplier. The supplier receives the publish attachment, and only
 * its rows on the bill-status C bid open get a download flag and date. After the tender is
 * abandoned (UNTENDERED), the operation fails with a notification, downloads nothing and marks
 * nothing. setUp clears the data, attachment and permission stores and sets the current user.
 */
package kd.scm.ten.opplugin;

import static kd.scm.ten.business.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class DownDocumentFileOpTest {

	@BeforeEach
	void setUp() {
		DataStore.clear();
		AttachmentServiceHelper.clear();
		PermissionServiceHelper.clear();
		// User 2001 is the same id used for the partner link, the tenderer and the permission
		// grant.
		RequestContext.get().setUserId("2001");
	}

	/** The supplier downloads from the my-tender list: its rows on the project's valid bid open are marked. */
	@Test
	void downloadMarksBidOpenRows() {
		DynamicObject partner = save(create("bd_bizpartner"));
		// The user is linked to the partner, and the partner to the supplier; this chain
		// identifies the downloading supplier.
		save(create("bos_bizpartneruser", "user", 2001L, "bizpartner", partner));
		DynamicObject supplier = save(create("bd_supplier", "bizpartner", partner));
		// A second supplier whose row must stay unmarked.
		DynamicObject other = save(create("bd_supplier"));
		DynamicObject project = save(create("bid_project", "bidmode", create("bid_bidmode", "bidpublish", true)));
		DynamicObject myTender = save(create("ten_mytender", "bidproject", project, "supplier", supplier,
				"tenderer", "2001", "tenderstatus", "TENDERED", "entitytypeid", "ten_mytender"));
		// Valid bid open: S1 has the other supplier first and this supplier second; S2 has only
		// this supplier.
		DynamicObject bidOpen = create("bid_bidopen", "bidproject", project, "billstatus", "C");
		add(add(bidOpen, "bidsection", "sectionname", "S1"), "supplierentry", "supplier", other);
		add(bidOpen.getDynamicObjectCollection("bidsection").get(0), "supplierentry", "supplier", supplier);
		add(add(bidOpen, "bidsection", "sectionname", "S2"), "supplierentry", "supplier", supplier);
		save(bidOpen);
		// Bid open with status X, whose row for this supplier is expected to stay unmarked.
		DynamicObject invalid = create("bid_bidopen", "bidproject", project, "billstatus", "X");
		add(add(invalid, "bidsection", "sectionname", "S1"), "supplierentry", "supplier", supplier);
		save(invalid);
		DynamicObject publish = save(create("bid_bidpublish", "bidproject", project, "billstatus", "P"));
		// The single attachment in the publish's attachmentpanel is the one download expected.
		AttachmentServiceHelper.upload("bid_bidpublish", publish.getPkValue().toString(), "attachmentpanel",
				Collections.singletonList(Collections.singletonMap("url", "tender.pdf")));
		// Grants user 2001 permission item QXX0188 on ten_mytender before the list is opened.
		PermissionServiceHelper.grant(2001L, -1L, "ten", "ten_mytender", "QXX0188");

		ListShowParameter parameter = new ListShowParameter();
		parameter.setBillFormId("ten_mytender");
		ListView list = (ListView) FormView.show(parameter);
		list.selectRows(myTender.getPkValue());
		// Start time, used to check that each download date is not earlier than the operation.
		long before = System.currentTimeMillis();
		OperationResult result = list.invokeOperation("btn_batch_download");

		assertTrue(result.isSuccess());
		assertEquals(Collections.singletonList("tender.pdf"), list.getDownloads());
		// Reads the stored copy directly, since the operation updates the store and not the local
		// bidOpen.
		DynamicObject stored = DataStore.find("bid_bidopen", bidOpen.getPkValue());
		DynamicObject s1 = stored.getDynamicObjectCollection("bidsection").get(0);
		assertFalse(s1.getDynamicObjectCollection("supplierentry").get(0).getBoolean("supplier_isdownload"));
		for (DynamicObject row : new DynamicObject[] { s1.getDynamicObjectCollection("supplierentry").get(1),
				stored.getDynamicObjectCollection("bidsection").get(1).getDynamicObjectCollection("supplierentry").get(0) }) {
			assertTrue(row.getBoolean("supplier_isdownload"));
			assertFalse(row.getDate("supplier_downloaddate").before(new Date(before)));
		}
		// The status-X bill's row is left unmarked.
		assertFalse(DataStore.find("bid_bidopen", invalid.getPkValue()).getDynamicObjectCollection("bidsection")
				.get(0).getDynamicObjectCollection("supplierentry").get(0).getBoolean("supplier_isdownload"));

		// 弃标后下载：不下载，也不标记
		myTender.set("tenderstatus", "UNTENDERED");
		save(myTender);
		// Re-saves the local bidOpen, whose rows were never marked in this object, so the check
		// below sees only what the second download writes.
		save(bidOpen);
		// Emptied so the assertions below see only the output of the second call.
		list.getDownloads().clear();
		list.getNotifications().clear();
		assertFalse(list.invokeOperation("btn_batch_download").isSuccess());
		// The abandoned-tender message is expected, with an empty download list.
		assertEquals("[该投标单已做弃标，无法下载标书。] []", list.getNotifications() + " " + list.getDownloads());
		assertFalse(DataStore.find("bid_bidopen", bidOpen.getPkValue()).getDynamicObjectCollection("bidsection")
				.get(1).getDynamicObjectCollection("supplierentry").get(0).getBoolean("supplier_isdownload"));
	}
}
