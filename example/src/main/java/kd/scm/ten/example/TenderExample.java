/*
 * Seeds an organisation, a supplier tied to user 9001 through business partner 77, a two-section
 * project, a my-tender bill waiting on section one, and a publish bill and a bid-open bill for
 * that section. It then drives the supplier's flow through the form views. The list's tender
 * operation opens the online bid form, and the first form that one shows is the section detail.
 * The quote and attachments go into the detail, submit runs on the online bid view, and the
 * reloaded bid-open rows are printed for the test to read.
 */
package kd.scm.ten.example;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 示例：扮演宿主平台（stubs/ 中的替身），供应商用户打开我的投标列表，选中投标单投标，
 * 填写一个标段的报价并上传标书，提交在线投标，打印每一步所见和开标单上写入的供应商行。
 */
public class TenderExample {

	public static void main(String[] args) {
		// 一个有两个标段的项目、一个供应商及其用户、待投标的我的投标、一张开标单
		RequestContext.get().setUserId("9001");
		// This login IP is the value the test expects in supplier_ip on the bid-open row after
		// submission.
		RequestContext.get().setLoginIP("127.0.0.1");
		DynamicObject org = save(create("bos_org", "name", "示例组织"));
		// The request user id set above is what SupplierUtil reads; this row links it to partner
		// 77, and the supplier below points at that partner, so the current user resolves to this
		// supplier.
		save(create("bos_bizpartneruser", "user", 9001L, "bizpartner", 77L, "isAdmin", true));
		DynamicObject supplier = save(create("bd_supplier", "bizpartner", 77L, "createorg", org, "name", "示例供应商"));
		DynamicObject taxRate = save(create("bd_taxrate", "name", "13%", "taxrate", new BigDecimal("13"), "enable", true));
		// The bid-open deadline lies one day after now: 24 × 3600 × 1000 = 86,400,000 ms ahead.
		DynamicObject project = create("bid_project", "entitytypeid", "bid_project", "name", "示例项目", "org", org,
				"enablemultisection", true, "bidtype", "MATERIAL", "bidpublish", true, "bidopen", true,
				"bidopendeadline", new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
		add(project, "memberentity", "user", save(create("bos_user", "id", 101L, "name", "项目负责人")), "respbusiness",
				"06", "isdirector", true);
		for (String name : new String[] { "标段一", "标段二" }) {
			DynamicObject section = add(project, "bidsection", "sectionname", name, "workload", 30);
			add(section, "projectentry", "materialid", save(create("bd_material", "name", "螺栓")), "materialdes", "螺栓",
					"qty", 2);
		}
		save(project);
		// Only section one is used from here on: the tender entry, the publish bill and the
		// bid-open bill all name it, so section two carries no tender.
		DynamicObject sectionOne = project.getDynamicObjectCollection("bidsection").get(0);
		DynamicObject tender = create("ten_mytender", "entitytypeid", "ten_mytender", "name", "示例项目", "bidproject",
				project, "supplier", supplier, "tenderer", 9001L, "tenderstatus", "PRETENDERED", "backbidway", "1",
				"backbidtype", "TECHANDBUSS", "createtime", new Date());
		add(tender, "entry", "projectsection", sectionOne, "sectionname", "标段一", "sectionstatus", "PRETENDERED");
		save(tender);
		DynamicObject publish = create("bid_bidpublish", "bidproject", project, "billstatus", "C");
		DynamicObject bidOpen = create("bid_bidopen", "bidproject", project, "billstatus", "D", "createtime", new Date());
		// The inner add returns the new bidsection row, and the outer add puts a supplierentry row
		// under it.
		add(add(publish, "bidsection", "sectionname", "标段一"), "supplierentry", "supplier", supplier);
		add(add(bidOpen, "bidsection", "sectionname", "标段一"), "supplierentry", "supplier", supplier);
		save(publish);
		save(bidOpen);
		// Grants user 9001 the permission item on ten_mytender in app ten with org id -1, the
		// value PermissionUtils documents for no organisation selected.
		PermissionServiceHelper.grant(9001L, -1L, "ten", "ten_mytender", "QXX0190");

		// 打开我的投标列表
		ListShowParameter listParameter = new ListShowParameter();
		listParameter.setBillFormId("ten_mytender");
		ListView list = (ListView) FormView.show(listParameter);
		for (DynamicObject row : list.getRows()) {
			System.out.println("列表行：" + row.getString("name") + " " + row.getString("tenderstatus"));
		}

		// 选中投标单，投标
		list.selectRows(tender.getPkValue());
		list.invokeOperation("btn_tender");
		print("投标", list);
		// The first form shown by the list after the tender operation is taken as the online bid
		// view; the test expects it to be ten_online_bid in ADDNEW status.
		FormView onlineBid = (FormView) list.getView(list.getShownForms().get(0).getPageId());

		// 填写标段一的报价，上传技术标和商务标
		FormView detail = (FormView) onlineBid.getView(onlineBid.getShownForms().get(0).getPageId());
		detail.getModel().setValue("bd_taxrate", taxRate.getPkValue(), 0);
		detail.getModel().setValue("inclutaxprice", new BigDecimal("50"), 0);
		for (String panel : new String[] { "techattachment", "busattachment" }) {
			Map<String, Object> file = new HashMap<>();
			file.put("name", panel + ".pdf");
			file.put("url", "tempfile/" + panel + ".pdf");
			((AttachmentPanel) detail.getControl(panel)).getAttachmentData().add(file);
		}
		System.out.println("标段一报价：" + detail.getModel().getDataEntity().getBigDecimal("tenderprice"));

		// 提交在线投标
		System.out.println("提交：" + (onlineBid.invokeOperation("submit").isSuccess() ? "成功" : "失败"));
		print("提交", onlineBid);
		// The bill is reloaded from storage instead of read from the bidOpen object built above,
		// so the printed rows show what submission wrote back.
		DynamicObject open = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id",
				new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()) });
		for (DynamicObject section : open.getDynamicObjectCollection("bidsection")) {
			for (DynamicObject row : section.getDynamicObjectCollection("supplierentry")) {
				System.out.println("开标供应商行：" + section.getString("sectionname") + " 已投标=" + row.getBoolean("supplier_istender")
						+ " 报价=" + row.getBigDecimal("supplier_tenderprice") + " 技术标=" + row.getInt("supplier_techfile")
						+ " 商务标=" + row.getInt("supplier_comfile") + " IP=" + row.getString("supplier_ip"));
			}
		}
	}

	private static void print(String step, FormView view) {
		System.out.println(step + " 提示：" + view.getNotifications());
		for (FormShowParameter shown : view.getShownForms()) {
			System.out.println(step + " 打开：" + shown.getFormId() + " " + shown.getStatus() + " " + shown.getCustomParams());
		}
	}

	private static DynamicObject create(String entity, Object... fields) {
		return set(BusinessDataServiceHelper.newDynamicObject(entity), fields);
	}

	/**
	 * Appends a row to the named entry collection and returns that row, so calls can nest to reach
	 * sub-entries.
	 */
	private static DynamicObject add(DynamicObject bill, String entry, Object... fields) {
		return set(bill.getDynamicObjectCollection(entry).addNew(), fields);
	}

	private static DynamicObject set(DynamicObject data, Object... fields) {
		// The fields array holds alternating names and values, e.g. ("name", "x", "qty", 2) sets
		// two properties; an odd count reads past the end and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i += 2) {
			data.set((String) fields[i], fields[i + 1]);
		}
		return data;
	}

	/**
	 * Returns its argument, so a save call can wrap create inline.
	 */
	private static DynamicObject save(DynamicObject data) {
		SaveServiceHelper.save(new DynamicObject[] { data });
		return data;
	}
}
