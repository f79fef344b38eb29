/*
 * Checks the section detail form of an online bid by opening it the way the parent bid does,
 * through a "parentParam" map in open(). The tests then set model values, run operations, or push
 * workbooks through upload(), and assert on the entity, control states, notifications and exported
 * sheets. Every test starts from a cleared DataStore holding three tax rates, and project() saves
 * a bid project whose two sections get their quote lines from line(). Many field values are
 * compared as one space-joined string built by text() or each(), with null printed as "null".
 */
package kd.scm.ten.formplugin.onlinebid;

import static kd.scm.ten.business.TestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.scm.ten.formplugin.util.TenBiddingExportUtil;

class TenOnlineBidDetailTest {

    /**
     * Form key used for every show parameter and for loading stored bills back through
     * BusinessDataServiceHelper.
     */
    private static final String FORM = "ten_online_bid_detail";
    /**
     * Shared so that expected headers and cell texts come from the same header arrays and
     * getCellStringValue the export and import use.
     */
    private final TenBiddingExportUtil util = new TenBiddingExportUtil();
    /**
     * Kept because tests select this rate by primary key and compare its id in the exported rate
     * sheet.
     */
    private DynamicObject rate13;

    @BeforeEach
    void setUp() {
        // Clearing first keeps records of the previous test out of the lookups; the disabled 9%
        // rate lets exportQuoteLines show that only enabled rates reach the hidden rate sheet.
        DataStore.clear();
        rate13 = save(create("bd_taxrate", "name", "13%", "taxrate", new BigDecimal("13"), "enable", true));
        save(create("bd_taxrate", "name", "6%", "taxrate", new BigDecimal("6"), "enable", true));
        save(create("bd_taxrate", "name", "9%", "taxrate", new BigDecimal("9"), "enable", false));
    }

    /**
     * New detail of section A under a resource bid opened from a re-back, so the re-back panel
     * should show.
     */
    @Test
    void openNewSectionDetail() {
        DynamicObject project = project("RESOURCE", false);
        FormView view = open(project, 0, null, "ten", true);
        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals(project.getPkValue(), bill.getDynamicObject("bidproject").getPkValue());
        // Each part traces to open() or project(): the section id, "A" for index 0, PRETENDERED,
        // online bid 8, tender 7, TECHANDBUSS, way "1", and workday 30 copied from section A's
        // workload.
        assertEquals(section(project, 0) + " A PRETENDERED 8 7 TECHANDBUSS 1 30", text(bill, "projectsectionid",
                "sectionname", "sectionstatus", "onlinebidid", "mytenderid", "backbidtype", "backbidway", "workday"));
        DynamicObjectCollection lines = bill.getDynamicObjectCollection("supplierdetail");
        // Section A was built with two project lines, and each becomes one supplier detail line.
        assertEquals(2, lines.size());
        assertEquals("c2 M2 2 R2", text(lines.get(1), "purentrycontent", "materialid.number", "qty", "resourceitem.number"));
        // Filling the bill from the parent parameters and the project must not leave the model
        // marked as changed.
        assertFalse(view.getModel().isDataChanged());
        // 资源招标、非费率：总价与税率只读可见，费率与物料隐藏，税率资料、含税单价、税率必填
        assertEquals("true false false false null", each(view::getVisible, "pricevat", "rate", "costrate", "materialid", "resourceitem"));
        assertEquals(Boolean.FALSE, view.getEnable("tenderprice"));
        assertEquals("true true true false", mustInput(view, "bd_taxrate", "inclutaxprice", "taxrate", "rate"));
        EntryGrid grid = view.getControl("supplierdetail");
        assertEquals(55, grid.getColumnProperty("inclutaxamount", "l"));
        assertEquals(Boolean.TRUE, view.getVisible("rebackpanle"));
    }

    @Test
    void editRecalculatesLineAndTotals() {
        FormView view = open(project("MATERIAL", false), 0, null, "ten", false);
        // Choosing the rate reference fills the line's taxrate with 13, which the first assertion
        // reads back.
        view.getModel().setValue("bd_taxrate", rate13.getPkValue(), 0);
        view.getModel().setValue("inclutaxprice", new BigDecimal("10.005"), 0);
        view.getModel().setValue("taxrate", new BigDecimal("6"), 1);
        view.getModel().setValue("inclutaxprice", new BigDecimal("53"), 1);
        DynamicObject bill = view.getModel().getDataEntity();
        List<DynamicObject> lines = bill.getDynamicObjectCollection("supplierdetail");
        // 3 × 10.005 = 30.015 → 30.02；税额 30.02 × 0.13 / 1.13 = 3.4536 → 3.45
        assertEquals("13 30.02 3.45 26.57", text(lines.get(0), "taxrate", "inclutaxamount", "taxamount", "excepttaxamount"));
        // 2 × 53 = 106.00; tax 106 × 0.06 / 1.06 = 6.00; excluding tax 100.00.
        assertEquals("106.00 6.00 100.00", text(lines.get(1), "inclutaxamount", "taxamount", "excepttaxamount"));
        // 增值税率 9.45 / 126.57 = 0.0747 → 7.47%
        assertEquals("136.02 7.4700 126.57 9.45", text(bill, "tenderprice", "pricevat", "notaxtenderprice", "tax"));
    }

    /**
     * Section B has one line with qty 1, so the header rate and amount come straight from that
     * line.
     */
    @Test
    void saveAndSubmitStoreFractions() {
        DynamicObject project = project("PROJECT", false);
        FormView view = open(project, 1, null, "ten", false);
        view.getModel().setValue("taxrate", new BigDecimal("13"), 0);
        // Under a project bid the tax-included amount is entered directly rather than derived from
        // a unit price.
        view.getModel().setValue("inclutaxamount", new BigDecimal("113"), 0);
        OperationResult result = view.invokeOperation("save");
        assertTrue(result.isSuccess());
        assertFalse(result.isShowMessage());
        // 再次保存仍按界面上的百分数换算
        view.invokeOperation("save");
        Object pk = view.getModel().getDataEntity().getPkValue();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(pk, FORM);
        // Percents are stored as fractions. A second division on the repeated save would have left
        // 0.0013 here instead of 0.13.
        assertEquals("0.13 0.13", text(stored, "pricevat", "supplierdetail.taxrate"));

        FormView edit = open(project, 1, pk, "ten", false);
        // Reopened for edit, the stored fraction is shown as a percent again.
        assertEquals(0, new BigDecimal("13").compareTo(edit.getModel().getDataEntity().getBigDecimal("pricevat")));
        assertFalse(edit.invokeOperation("submit").isShowMessage());
        stored = BusinessDataServiceHelper.loadSingle(pk, FORM);
        // Submit moves billstatus to B and keeps the fractions undivided; the total is the single
        // line's 113.
        assertEquals("B 0.13 0.13 113", text(stored, "billstatus", "pricevat", "supplierdetail.taxrate", "tenderprice"));
    }

    /**
     * Exports the quote lines of a new material-bid section and reads the download back from the
     * temp file cache.
     */
    @Test
    void exportQuoteLines() throws IOException {
        FormView view = open(project("MATERIAL", false), 0, null, "ten", false);
        view.getModel().setValue("bd_taxrate", rate13.getPkValue(), 0);
        view.getModel().setValue("inclutaxprice", new BigDecimal("37.67"), 0);
        view.invokeOperation("exportlist_expt");
        assertEquals(Collections.singletonList("导出成功！"), view.getNotifications());
        XSSFWorkbook book = read(view.getDownloads().get(0));
        XSSFSheet sheet = book.getSheetAt(0);
        assertEquals(Arrays.asList(util.materialpurHeadArray), cells(sheet.getRow(0)));
        // 未保存的分录行主键为 0
        assertEquals(Arrays.asList("0", "P1", "M1", "mat1", "x", "pcs", "d1", "3.00", "37.67"),
                cells(sheet.getRow(1)).subList(0, 9));
        // Column 12 holds the tax rate by name, which is what the dropdown on that column offers.
        assertEquals("13%", sheet.getRow(1).getCell(12).getStringCellValue());
        // Columns 0, 10 and 11 are hidden, while the amount in 9 and the rate name in 12 stay
        // visible.
        assertEquals("true false true true false", each(c -> sheet.isColumnHidden(Integer.parseInt(c)), "0", "9", "10", "11", "12"));
        // Amount = rounded qty in H times rounded price in I, rounded again to two places.
        assertEquals("ROUND(ROUND(H2,2)*ROUND(I2,2),2)", sheet.getRow(1).getCell(9).getCellFormula());
        // Looks up the name in M on the hidden sheet and returns its third column, the rate id, or
        // "0" when no name matches.
        assertEquals("IFERROR(INDEX(bd_taxrate!A1:C500,MATCH(M2,bd_taxrate!A:A,0),3),\"0\")",
                sheet.getRow(1).getCell(10).getCellFormula());
        assertEquals("ROUND(ROUND(L2,2), 2)", sheet.getRow(1).getCell(13).getCellFormula());
        // Excluding-tax amount = amount in J minus tax in O, each rounded to two places.
        assertEquals("ROUND(ROUND(J2,2)-ROUND(O2,2),2)", sheet.getRow(1).getCell(15).getCellFormula());
        assertEquals("bd_taxrate!$A$1:$A$500", sheet.getDataValidations().get(0).getValidationConstraint().getFormula1());
        assertEquals(12, sheet.getDataValidations().get(0).getRegions().getCellRangeAddress(0).getFirstColumn());
        // 下拉数据只取启用的税率：名称、税率、主键
        Sheet rates = book.getSheet("bd_taxrate");
        assertTrue(book.isSheetHidden(book.getSheetIndex(rates)));
        // Each rate row holds name, rate as a double and id, in that order.
        assertEquals(Arrays.asList("13%", "13.0", rate13.getString("id")), cells(rates.getRow(0)));
        // Last row index 1 means two rows, 13% and 6%; the disabled 9% is left out.
        assertEquals(1, rates.getLastRowNum());
    }

    /**
     * Imports two material rows: row 0 names rate13 by id, row 1 has a blank id and gives only the
     * numeric rate 6.
     */
    @Test
    void importQuoteLines() throws IOException {
        FormView view = open(project("MATERIAL", false), 0, null, "ten", false);
        List<DynamicObject> lines = view.getModel().getDataEntity().getDynamicObjectCollection("supplierdetail");
        Object[][] rows = { materialRow(lines.get(0), "M1", 37.67, rate13.getString("id"), 13),
                materialRow(lines.get(1), "M2", 53, "", 6) };
        upload(view, workbook(util.materialpurHeadArray, rows));
        // The upload operation first opens the upload dialog, and the file arrives when that
        // dialog is closed in upload().
        FormShowParameter dialog = view.getShownForms().get(0);
        assertEquals("ten_entry_upload " + ShowType.Modal + " " + OperationStatus.ADDNEW,
                dialog.getFormId() + " " + dialog.getOpenStyle().getShowType() + " " + dialog.getStatus());
        // 3 × 37.67 = 113.01; tax 113.01 × 13 / 113 = 13.0012 → 13.00; excluding tax 100.01.
        assertEquals("37.67 113.01 13.0 " + rate13.getPkValue() + " 13.00 100.01", text(lines.get(0),
                "inclutaxprice", "inclutaxamount", "taxrate", "bd_taxrate", "taxamount", "excepttaxamount"));
        // With no rate id the reference stays null and the line keeps the numeric 6 from the
        // sheet.
        assertEquals("106.00 6.0 null 6.00", text(lines.get(1), "inclutaxamount", "taxrate", "bd_taxrate", "taxamount"));
        // Totals 113.01 + 106.00 = 219.01, tax 19.00, excluding tax 200.01; VAT rate 19.00 /
        // 200.01 = 0.0950 → 9.5000.
        assertEquals("219.01 9.5000 200.01 19.00",
                text(view.getModel().getDataEntity(), "tenderprice", "pricevat", "notaxtenderprice", "tax"));
    }

    /**
     * Must-input, visibility and enable states of three forms: a rate-bidding project, a plain
     * project and a material bid.
     */
    @Test
    void fieldRulesByRateBiddingAndBidType() {
        // 费率招标的工程：按行填成本费率，总价、税率与物料列隐藏
        FormView rate = open(project("PROJECT", true), 0, null, "ten", false);
        assertEquals("true true false false false", mustInput(rate, "rate", "costrate", "tenderprice", "pricevat", "taxrate"));
        assertEquals("false true true true false false",
                each(rate::getVisible, "tenderprice", "rate", "costrate", "workday", "inclutaxprice", "materialid"));
        // The header rate stays editable, and the re-back panel is hidden because open() was
        // called with reback false.
        assertEquals("true false", rate.getEnable("pricevat") + " " + rate.getVisible("rebackpanle"));
        // 非费率的工程：按行填含税总价和税率
        FormView project = open(project("PROJECT", false), 0, null, "ten", false);
        assertEquals("true true false", mustInput(project, "inclutaxamount", "taxrate", "rate"));
        assertEquals("true true false false", each(project::getVisible, "purentrycontent", "workday", "inclutaxprice", "rate"));
        assertEquals("true false", each(project::getEnable, "inclutaxamount", "tenderprice"));
        // 物料招标：资源列隐藏，明细不带资源项
        FormView material = open(project("MATERIAL", false), 0, null, "ten", false);
        assertEquals("false null", each(material::getVisible, "resourceitem", "materialid"));
        assertEquals("M1 null", text(material.getModel().getDataEntity().getDynamicObjectCollection("supplierdetail").get(0),
                "materialid.number", "resourceitem"));
    }

    /**
     * Section B has one line, so the header VAT rate equals that line's rate rather than a
     * tax/amount ratio.
     */
    @Test
    void projectLineRecalcAndZeroVatRule() {
        // 工程招标按含税总价计税；清空税率资料则税率归零；只有一行时增值税率取该行税率
        FormView view = open(project("PROJECT", false), 1, null, "ten", false);
        view.getModel().setValue("bd_taxrate", rate13.getPkValue(), 0);
        view.getModel().setValue("inclutaxamount", new BigDecimal("109"), 0);
        // Clearing the reference after it had set 13 drops the rate to 0, so the whole 109 counts
        // as excluding tax.
        view.getModel().setValue("bd_taxrate", null, 0);
        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals("0 0.00 109.00", text(bill.getDynamicObjectCollection("supplierdetail").get(0), "taxrate", "taxamount", "excepttaxamount"));
        view.getModel().setValue("taxrate", new BigDecimal("9"), 0);
        // 109 at 9%: tax 109 × 9 / 109 = 9.00 and excluding tax 100.00.
        assertEquals("109 9 100.00 9.00", text(bill, "tenderprice", "pricevat", "notaxtenderprice", "tax"));
        // 零税率时不含税总价等于投标总价，只对 resp 应用
        view.getModel().setValue("pricevat", BigDecimal.ZERO);
        view.getModel().setValue("tenderprice", new BigDecimal("500"));
        // In the ten app a zero rate plus a new total of 500 leaves notaxtenderprice at the 100.00
        // worked out above.
        assertEquals("100.00", bill.getString("notaxtenderprice"));
        FormView resp = open(project("PROJECT", false), 1, null, "resp", false);
        resp.getModel().setValue("tenderprice", new BigDecimal("500"));
        resp.getModel().setValue("pricevat", new BigDecimal("13"));
        resp.getModel().setValue("tenderprice", new BigDecimal("800"));
        // Under resp, the 500 copied while the rate was zero stays after the rate becomes 13 and
        // the total 800.
        assertEquals("500", resp.getModel().getDataEntity().getString("notaxtenderprice"));
    }

    /**
     * Calls exportEntry directly on two built lines: id 11 is fully filled, and id 12 carries only
     * the rate -1.
     */
    @Test
    void exportLayoutsByBidTypeAndRateBidding() throws IOException {
        DynamicObjectCollection lines = create(FORM).getDynamicObjectCollection("supplierdetail");
        set(lines.addNew(), "id", 11L, "purentrycontent", "c1", "purentryproject", create("bid_purproject", "name", "P1"),
                "inclutaxamount", new BigDecimal("113.005"), "taxrate", new BigDecimal("13"), "costrate", new BigDecimal("5.555"),
                "resourceitem", create("bid_resourceitem", "number", "R1", "name", "res1", "model", "y", "measureunit",
                        create("bd_measureunits", "name", "pcs")));
        set(lines.addNew(), "id", 12L, "taxrate", new BigDecimal("-1"));
        // 工程：含税总价两位半入，税率不大于0记0，税额与不含税价为公式，无税率下拉页
        XSSFWorkbook tender = read(TenBiddingExportUtil.exportEntry(lines, create("bid_project", "bidtype", "PROJECT")));
        Sheet sheet = tender.getSheetAt(0);
        assertEquals(Arrays.asList(util.tenHeadArray), cells(sheet.getRow(0)));
        // 113.005 rounds half up to 113.01, and the rate is written as the double 13.0.
        assertEquals(Arrays.asList("11", "c1", "P1", "113.01", "13.0"), cells(sheet.getRow(1)).subList(0, 5));
        // A rate of -1 is written as 0.
        assertEquals("0.0", cells(sheet.getRow(2)).get(4));
        // Tax = amount × rate / 100 / (1 + rate / 100), with amount in D and rate in E.
        assertEquals("ROUND(ROUND(D2,2)*ROUND(E2,2)/100/(1+ROUND(E2,2)/100),2)", sheet.getRow(1).getCell(5).getCellFormula());
        // A project layout adds no rate sheet, and only the id column is hidden.
        assertEquals("1 true false", tender.getNumberOfSheets() + " " + each(c -> sheet.isColumnHidden(Integer.parseInt(c)), "0", "1"));
        // 费率招标：工程按成本费率导出，其余招标类型没有表头
        XSSFWorkbook rate = read(TenBiddingExportUtil.exportEntry(lines,
                create("bid_project", "bidtype", "PROJECT", "isratebidding", true)));
        assertEquals(Arrays.asList(util.rateHeadArray), cells(rate.getSheetAt(0).getRow(0)));
        // Cost rate 5.555 rounds to 5.56.
        assertEquals(Arrays.asList("11", "c1", "P1", "5.56"), cells(rate.getSheetAt(0).getRow(1)));
        XSSFWorkbook none = read(TenBiddingExportUtil.exportEntry(lines,
                create("bid_project", "bidtype", "MATERIAL", "isratebidding", true)));
        // Material with rate bidding yields an empty header row, which cells() returns as an empty
        // list.
        assertEquals(Collections.emptyList(), cells(none.getSheetAt(0).getRow(0)));
        // 资源：资源编码、名称、型号、单位，数量为0时记0.00；没有资源项或物料的行留空
        XSSFWorkbook resource = read(TenBiddingExportUtil.exportEntry(lines, create("bid_project", "bidtype", "RESOURCE")));
        assertEquals(Arrays.asList(util.resourcepurHeadArray), cells(resource.getSheetAt(0).getRow(0)));
        assertEquals(Arrays.asList("R1", "res1", "y", "pcs", "", "0.00"), cells(resource.getSheetAt(0).getRow(1)).subList(2, 8));
        assertEquals(Arrays.asList("", "", "", ""), cells(resource.getSheetAt(0).getRow(2)).subList(2, 6));
        XSSFWorkbook material = read(TenBiddingExportUtil.exportEntry(lines, create("bid_project", "bidtype", "MATERIAL")));
        // Neither line has a material, so the material columns are blank.
        assertEquals(Arrays.asList("", "", "", ""), cells(material.getSheetAt(0).getRow(1)).subList(2, 6));
        assertEquals(12, resource.getSheetAt(0).getDataValidations().get(0).getRegions().getCellRangeAddress(0).getFirstColumn());
    }

    /**
     * Five uploads that each must stop with its own message, leaving the stored line unchanged.
     */
    @Test
    void importStopsOnWrongTemplateRowOrRate() throws IOException {
        FormView view = saved(project("MATERIAL", false));
        DynamicObject line = view.getModel().getDataEntity().getDynamicObjectCollection("supplierdetail").get(0);
        String[] head = util.materialpurHeadArray;
        upload(view, workbook(head));
        upload(view, workbook(util.tenHeadArray, materialRow(line, "M1", 1, "", 13)));
        upload(view, workbook(util.resourcepurHeadArray, materialRow(line, "M1", 1, "", 13)));
        upload(view, workbook(head, materialRow(line, "M2", 1, "", 13)));
        // A rate of 101 lies outside the allowed 0 to 100.
        upload(view, workbook(head, materialRow(line, "M1", 1, "", 101)));
        assertEquals(Arrays.asList("请使用正确的模板,请在报价明细导出模板！！！", "导入数据模板错误,请在报价明细导出模板！！！",
                "导入数据模板错误,请在报价明细导出模板！！！", "导入数据错误,请在报价明细当前页面导出数据！！！",
                "导入数据错误,税率超出数字范围0~100！"), view.getNotifications());
        // None of the uploads wrote to the line.
        assertEquals("null 0", text(line, "inclutaxamount", "taxrate"));
    }

    @Test
    void importProjectLayouts() throws IOException {
        // 工程：含税总价两位半入，税率留空记0
        FormView view = saved(project("PROJECT", false));
        List<DynamicObject> lines = view.getModel().getDataEntity().getDynamicObjectCollection("supplierdetail");
        // Rows follow tenHeadArray: line id, content, project, tax-included amount, rate.
        upload(view, workbook(util.tenHeadArray, new Object[] { lines.get(0).getString("id"), "c1", "P1", 113.005, 13 },
                new Object[] { lines.get(1).getString("id"), "c2", "P2", 50, "" }));
        // 113.005 → 113.01; tax 113.01 × 13 / 113 = 13.00; excluding tax 100.01.
        assertEquals("113.01 13.00 13.00 100.01", text(lines.get(0), "inclutaxamount", "taxrate", "taxamount", "excepttaxamount"));
        assertEquals("50.00 0 0.00", text(lines.get(1), "inclutaxamount", "taxrate", "taxamount"));
        // Totals 163.01, tax 13.00, excluding tax 150.01; VAT 13.00 / 150.01 = 0.0867 → 8.6700.
        assertEquals("163.01 8.6700 150.01 13.00",
                text(view.getModel().getDataEntity(), "tenderprice", "pricevat", "notaxtenderprice", "tax"));
        // 费率招标：按行导入成本费率
        FormView rate = saved(project("PROJECT", true));
        lines = rate.getModel().getDataEntity().getDynamicObjectCollection("supplierdetail");
        upload(rate, workbook(util.rateHeadArray, new Object[] { lines.get(0).getString("id"), "c1", "P1", 5.5 },
                new Object[] { lines.get(1).getString("id"), "c2", "P2", 4 }));
        // Rate-bidding rows carry only the cost rate, which is stored as read from the sheet.
        assertEquals("5.5 4.0", lines.get(0).getString("costrate") + " " + lines.get(1).getString("costrate"));
    }

    /** The section detail as the online bid opens it: section index, pk (null for a new one), app and reback flag. */
    private static FormView open(DynamicObject project, int section, Object pk, String appId, boolean reback) {
        // The fixed ids 7, 8 and 9, the status and the back-bid values reappear in
        // openNewSectionDetail's expectations; sectionName is "A" for index 0 and "B" otherwise.
        Map<String, Object> parent = new HashMap<>();
        parent.put("myTenderId", 7L);
        parent.put("bidProjectId", project.getPkValue());
        parent.put("appId", appId);
        parent.put("sectionId", section(project, section));
        parent.put("sectionName", section == 0 ? "A" : "B");
        parent.put("sectionStatus", "PRETENDERED");
        parent.put("onlineBidId", 8L);
        parent.put("backBidWay", "1");
        parent.put("backBidType", "TECHANDBUSS");
        parent.put("fromReBackBid", reback);
        parent.put("supplierId", 9L);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(FORM);
        // A null pk opens a new bill, and any other value opens that stored bill for edit.
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.setPkId(pk);
        parameter.setCustomParam("parentParam", parent);
        return FormView.show(parameter);
    }

    /** Section A's detail, saved new and opened again for edit. */
    private static FormView saved(DynamicObject project) {
        // Saving and reopening gives lines real ids, which imports use to match rows; unsaved
        // lines have id 0.
        FormView view = open(project, 0, null, "ten", false);
        view.invokeOperation("save");
        return open(project, 0, view.getModel().getDataEntity().getPkValue(), "ten", false);
    }

    /**
     * Id of the section at the given index in the project's bidsection entry.
     */
    private static String section(DynamicObject project, int index) {
        return project.getDynamicObjectCollection("bidsection").get(index).getString("id");
    }

    /** A project with section A (two lines, 30 days) and section B (one line). */
    private static DynamicObject project(String bidType, boolean rateBidding) {
        // Workloads 30 and 99 become the detail's workday for sections A and B.
        DynamicObject project = create("bid_project", "bidtype", bidType, "isratebidding", rateBidding);
        DynamicObject a = set(project.getDynamicObjectCollection("bidsection").addNew(), "workload", 30);
        DynamicObject b = set(project.getDynamicObjectCollection("bidsection").addNew(), "workload", 99);
        line(a, 1, 3);
        line(a, 2, 2);
        line(b, 3, 1);
        return save(project);
    }

    private static void line(DynamicObject section, int n, int qty) {
        // One unit record serves as both the material's base unit and the resource item's measure
        // unit.
        DynamicObject unit = create("bd_measureunits", "name", "pcs");
        set(section.getDynamicObjectCollection("projectentry").addNew(), "purentrycontent", "c" + n,
                "purentryproject", create("bid_purproject", "name", "P" + n), "materialdes", "d" + n,
                "qty", new BigDecimal(qty), "materialid", save(create("bd_material", "number", "M" + n, "name",
                        "mat" + n, "modelnum", "x", "baseunit", unit)),
                "resourceitem", save(create("bid_resourceitem", "number", "R" + n, "name", "res" + n, "model", "y",
                        "measureunit", unit)));
    }

    private static Object[] materialRow(DynamicObject line, String number, double price, String rateId, double rate) {
        // Only index 0 (line id), 2 (material number), 8 (price), 10 (rate id) and 13 (rate) carry
        // data; "P" fills column 1 and the rest are blank.
        return new Object[] { line.getString("id"), "P", number, "", "", "", "", "", price, "", rateId, "", "", rate };
    }

    private static void upload(FormView view, byte[] file) {
        // The temp file cache turns the bytes into the URL the form reads on import.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("quote.xlsx",
                new ByteArrayInputStream(file), 5000);
        // Opens the upload dialog; closing it with fileUrl and fileName hands the file back to the
        // form, which then imports it.
        view.invokeOperation("uploadentry");
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("fileUrl", url);
        returnData.put("fileName", "quote.xlsx");
        view.closeForm("ten_entry_upload", returnData);
    }

    /**
     * Header goes in row 0 and data rows follow from row 1, so passing no rows gives a header-only
     * file.
     */
    private static byte[] workbook(String[] head, Object[]... rows) throws IOException {
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet();
            fill(sheet.createRow(0), (Object[]) head);
            for (int i = 0; i < rows.length; i++) {
                fill(sheet.createRow(i + 1), rows[i]);
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    private static void fill(Row row, Object... values) {
        for (int i = 0; i < values.length; i++) {
            // Numbers become numeric cells and every other value is cast to String, so only those
            // two kinds may be passed.
            if (values[i] instanceof Number) {
                row.createCell(i).setCellValue(((Number) values[i]).doubleValue());
            } else {
                row.createCell(i).setCellValue((String) values[i]);
            }
        }
    }

    private static XSSFWorkbook read(String url) throws IOException {
        // Reads back a workbook that an export left in the temp file cache.
        return new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    private List<String> cells(Row row) {
        // getLastCellNum is -1 for a row without cells, and Math.max turns that into an empty list
        // instead of an exception.
        String[] values = new String[Math.max(row.getLastCellNum(), 0)];
        for (int i = 0; i < values.length; i++) {
            values[i] = util.getCellStringValue(row, i);
        }
        return Arrays.asList(values);
    }

    private static String mustInput(FormView view, String... keys) {
        // Each key must name a FieldEdit control, or the cast fails.
        return each(key -> ((FieldEdit) view.getControl(key)).isMustInput(), keys);
    }

    private static String text(DynamicObject data, String... names) {
        // Names may be dotted paths such as materialid.number.
        return each(data::getString, names);
    }

    private static String each(Function<String, Object> value, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            // A space goes before every value except the first, and null values print as "null".
            text.append(text.length() == 0 ? "" : " ").append(value.apply(key));
        }
        return text.toString();
    }
}
