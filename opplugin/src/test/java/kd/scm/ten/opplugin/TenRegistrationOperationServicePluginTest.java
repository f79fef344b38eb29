/*
 * Tests the register operation of the ten_supplierenrollentry form for the supplier of user 2001.
 * It checks the enrolment rows written to the invitation, the ten_mytender record created with its
 * section entries, and the message sent to project members. It also checks the refusals that leave
 * everything unstored. setUp builds a multi-section project, its invitation, an announcement and a
 * register file with two attachments. register fills a valid form, applies overrides, ticks
 * sections and invokes the operation.
 */
package kd.scm.ten.opplugin;

import static kd.scm.ten.business.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.MessageCenterServiceHelper;
import kd.bos.servicehelper.MessageInfo;

class TenRegistrationOperationServicePluginTest {

	/**
	 * Shared by refusals for an unfilled field and for no ticked section.
	 */
	private static final String INCOMPLETE = "您的报名信息未填写完全，请填写完成后再报名。";
	private DynamicObject supplier, project, announcement, buyer, director;

	/** A three-section project (S1 already has another supplier's enrolment), its invitation, notice and register file. */
	@BeforeEach
	void setUp() {
		DataStore.clear();
		AttachmentServiceHelper.clear();
		MessageCenterServiceHelper.clear();
		RequestContext.get().setUserId("2001");
		DynamicObject org = save(create("bos_org"));
		DynamicObject partner = save(create("bd_bizpartner"));
		save(create("bos_bizpartneruser", "user", 2001L, "bizpartner", partner));
		supplier = save(create("bd_supplier", "bizpartner", partner, "createorg", org));
		buyer = save(create("bos_user"));
		director = save(create("bos_user"));
		// The enrolment deadline is one hour ahead, so registration is open unless a test moves
		// it; backbidway "2" is expected again on the my-tender record.
		project = create("bid_project", "name", "P", "org", org, "enablemultisection", true, "backbidway", "2",
				"doctype", "1", "enrolldeadline", new Date(System.currentTimeMillis() + 3600000));
		// Buyer holds 01,02, the director holds 03 with isdirector, and a third member holds only
		// 01. Only the buyer and the director are expected as message recipients.
		add(project, "memberentity", "user", buyer, "respbusiness", "01,02");
		add(project, "memberentity", "user", director, "respbusiness", "03", "isdirector", true);
		add(project, "memberentity", "user", save(create("bos_user")), "respbusiness", "01");
		DynamicObject invitation = create("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
		for (String name : new String[] { "S1", "S2", "S3" }) {
			add(project, "bidsection", "sectionname", name);
			add(invitation, "bidenrollsection", "sectionname", name);
		}
		// An existing enrolment in S1 with seq 1, so the new row is expected second, with seq 2.
		add(invitation.getDynamicObjectCollection("bidenrollsection").get(0), "supplierenrollentry", "seq", 1);
		save(project);
		save(invitation);
		announcement = save(create("ten_apply", "annotitle", "Notice", "publishdate", new Date()));
		// Register file tied to this supplier, project and announcement; its two attachments are
		// expected to give registerfile 2.
		DynamicObject file = save(create("ten_register_invite_file", "type", "register", "supplierId",
				supplier.getPkValue(), "bidprojectid", project.getPkValue(), "announcementid", announcement.getPkValue()));
		AttachmentServiceHelper.upload("ten_register_invite_file", file.getPkValue(), "attachmentpanelap",
				Arrays.asList(Collections.singletonMap("url", "a"), Collections.singletonMap("url", "b")));
	}

	@Test
	void registerForTender() {
		OperationResult result = register("S1 S3");
		assertTrue(result.isSuccess());
		DynamicObjectCollection sections = invitation().getDynamicObjectCollection("bidenrollsection");
		// S1 holds the old and the new row, S2 is untouched and S3 gets one row.
		assertEquals("2 0 1", sections.get(0).getDynamicObjectCollection("supplierenrollentry").size() + " "
				+ sections.get(1).getDynamicObjectCollection("supplierenrollentry").size() + " "
				+ sections.get(2).getDynamicObjectCollection("supplierenrollentry").size());
		DynamicObject row = sections.get(0).getDynamicObjectCollection("supplierenrollentry").get(1);
		// Expected new row: ENROLLED, seq 2, two register files, contact Li, then the supplier and
		// announcement pks.
		assertEquals("ENROLLED 2 2 Li " + supplier.getPkValue() + " " + announcement.getPkValue(),
				row.getString("enrollstatus") + " " + row.getInt("seq") + " " + row.getInt("registerfile") + " "
						+ row.getString("enrollsuppliercontact") + " " + row.getString("enrollsupplier") + " "
						+ row.getString("announcement"));
		assertEquals(supplier.getPkValue(), row.getDynamicObject("enrollsupplierstatistic").get("supplier"));

		DynamicObject myTender = single("ten_mytender");
		// The my-tender record takes the announcement title "Notice", status APPLIED, the
		// project's backbidway and backbidtype TECHNICAL.
		assertEquals("Notice APPLIED 2 TECHNICAL " + supplier.getPkValue(), myTender.getString("name") + " "
				+ myTender.getString("tenderstatus") + " " + myTender.getString("backbidway") + " "
				+ myTender.getString("backbidtype") + " " + myTender.getString("supplier"));
		assertEquals(new HashSet<>(Arrays.asList("S1:APPLIED", "S3:APPLIED")), entries(myTender));

		List<MessageInfo> messages = MessageCenterServiceHelper.getSentMessages();
		assertEquals(1, messages.size());
		assertEquals(new HashSet<>(Arrays.asList(buyer.getPkValue(), director.getPkValue())),
				new HashSet<>(messages.get(0).getUserIds()));
		// The message points at the new my-tender record.
		assertEquals(myTender.getPkValue(), messages.get(0).getBizDataId());

		// A second registration for the same supplier and announcement is refused, and S2 gets no
		// row.
		result = register("S2");
		assertFalse(result.isSuccess());
		assertEquals("该招标公告已经处理，请刷新列表后重新操作。", result.getMessage());
		assertEquals(0, invitation().getDynamicObjectCollection("bidenrollsection").get(1)
				.getDynamicObjectCollection("supplierenrollentry").size());
	}

	/** Each refusal stops the registration with its message and stores nothing. */
	@Test
	void refusals() {
		// A null override leaves the address unset, which counts as incomplete.
		assertRefused(INCOMPLETE, register("S1", "enrolladdress", null));
		assertRefused("“邮箱”格式不正确。", register("S1", "enrollemail", "li@acme"));
		// An eleven-digit number starting with 2 fails the phone rule.
		assertRefused("“联系电话”格式不正确。", register("S1", "enrollcontactphone", "23800000000"));
		// No section ticked on a multi-section project is refused as incomplete.
		assertRefused(INCOMPLETE, register(""));
		// One second past the deadline, registration is closed.
		deadline(new Date(System.currentTimeMillis() - 1000));
		assertRefused("本次招标报名已截止。", register("S1"));
		// After all refusals no my-tender record and no message exist.
		assertNull(BusinessDataServiceHelper.loadSingle("ten_mytender", "id", new QFilter[0]));
		assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());
	}

	/** An email needs text after "@" holding a dot that neither starts nor ends it; a phone is 1 and ten digits. */
	@Test
	void emailAndPhoneRules() {
		// No "@", a dot right after "@", and a dot at the end.
		for (String email : new String[] { "li.acme.com", "li@.acme.com", "li@acme.com." }) {
			assertRefused("“邮箱”格式不正确。", register("S1", "enrollemail", email));
		}
		// Ten digits, twelve digits, and a letter in the last place.
		for (String phone : new String[] { "1380000000", "138000000001", "1380000000a" }) {
			assertRefused("“联系电话”格式不正确。", register("S1", "enrollcontactphone", phone));
		}
		// 邮箱格式通过后才校验电话
		assertRefused("“联系电话”格式不正确。", register("S1", "enrollemail", "li@a.b", "enrollcontactphone", "1"));
	}

	/** A deadline still ahead to the second, or one that does not parse, lets the checks go on. */
	@Test
	void deadlineEdge() {
		// A deadline two seconds ahead is still open, so the later phone check is reached.
		deadline(new Date(System.currentTimeMillis() + 2000));
		assertRefused("“联系电话”格式不正确。", register("S1", "enrollcontactphone", "1"));
		// A string deadline is passed through the Object parameter of deadline.
		deadline("2000/01/01");
		assertRefused("“联系电话”格式不正确。", register("S1", "enrollcontactphone", "1"));
	}

	/** A single-section project enrols in the invitation's first section without any tick. */
	@Test
	void singleSectionRegistration() {
		project.set("enablemultisection", false);
		save(project);
		// The empty tick list still enrols, into the first invitation section S1 only.
		assertTrue(register("").isSuccess());
		DynamicObjectCollection sections = invitation().getDynamicObjectCollection("bidenrollsection");
		assertEquals(2, sections.get(0).getDynamicObjectCollection("supplierenrollentry").size());
		assertEquals(0, sections.get(1).getDynamicObjectCollection("supplierenrollentry").size());
		assertEquals(Collections.singleton("S1:APPLIED"), entries(single("ten_mytender")));
	}

	/** Opens the registration form, fills it (then the given changes, null leaving a field untouched), ticks the named sections and registers. */
	private OperationResult register(String ticked, Object... changes) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("ten_supplierenrollentry");
		FormView view = FormView.show(parameter);
		// Key and value pairs for a fully valid form.
		Object[] values = { "enrollsupplier", supplier, "bidproject", project.getString("id"), "announcement",
				announcement.getString("id"), "enrollsuppliercontact", "Li", "enrolladdress", "Road 1",
				"enrollemail", "li@acme.com", "enrollcontactphone", "13800000000" };
		// The LinkedHashMap keeps the defaults' order, and an override for an existing key
		// replaces its value in place.
		Map<String, Object> fields = new LinkedHashMap<>();
		// Changes are read after the defaults, so they win.
		for (Object[] pairs : new Object[][] { values, changes }) {
			for (int i = 0; i < pairs.length; i += 2) {
				fields.put((String) pairs[i], pairs[i + 1]);
			}
		}
		fields.forEach((field, value) -> {
			// A null value skips setValue, leaving that field empty.
			if (value != null) {
				view.getModel().setValue(field, value);
			}
		});
		// 未勾选的标段不动
		List<String> names = Arrays.asList(ticked.split(" "));
		for (DynamicObject section : invitation().getDynamicObjectCollection("bidenrollsection")) {
			if (names.contains(section.getString("sectionname"))) {
				// Each section's tick field is "section" followed by the section's pk.
				view.getModel().setValue("section" + section.getPkValue(), true);
			}
		}
		return view.invokeOperation("register");
	}

	private static void assertRefused(String message, OperationResult result) {
		assertFalse(result.isSuccess());
		assertEquals(message, result.getMessage());
	}

	private void deadline(Object deadline) {
		project.set("enrolldeadline", deadline);
		save(project);
	}

	private static HashSet<String> entries(DynamicObject myTender) {
		HashSet<String> entries = new HashSet<>();
		for (DynamicObject entry : myTender.getDynamicObjectCollection("entry")) {
			entries.add(entry.getString("sectionname") + ":" + entry.getString("sectionstatus"));
		}
		return entries;
	}

	private static DynamicObject invitation() {
		return single("bid_supplierinvitation");
	}

	/**
	 * Fails unless exactly one row of the entity exists.
	 */
	private static DynamicObject single(String entity) {
		DynamicObject[] data = BusinessDataServiceHelper.load(entity, "id", new QFilter[0]);
		assertEquals(1, data.length);
		return data[0];
	}
}
