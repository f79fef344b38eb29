/*
 * Builds a protected .xlsx sheet of quotation detail rows for a bidding project and returns the
 * URL that the temp-file cache gives for it. exportEntry creates a streaming workbook and hands it
 * to createRow. createRow picks a header array and a matching field array from the rate-bidding
 * flag and the bid type, writes a header row, then writes one row per entry. For material and
 * resource bids, a hidden bd_taxrate sheet of enabled tax rates feeds a drop-down, and lookup
 * formulas read from it. Amount cells are Excel formulas whose column letters come from each
 * field's position, found by getCellColumn and getColumnIndex; getCellStringValue reads a cell
 * back as text.
 */
package kd.scm.ten.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidTypeEnum;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;

/**
 * 招投标 导出报价明细数据、明细模板 公共方法
 */
public class TenBiddingExportUtil {
	/**
	 * Used only to record IOExceptions from writing or closing the workbook; those errors are not
	 * rethrown.
	 */
	private static final Log logger = LogFactory.getLog(TenBiddingExportUtil.class);
	/**
	 * 报价明细表头或导出模板表头
	 */
	public String[] tenHeadArray = ResManager.loadKDString("id,招标内容,采购项目,含税价,税率(%),税额,不含税价",
			"TenBiddingExportUtil_0", "scm-ten-formplugin", new Object[0]).split(",");

	/**
	 * 报价明细表头或导出模板中与下列字段相对应
	 */
	public static String[] tenDataField = "id,purentrycontent,purentryproject,inclutaxamount,taxrate,taxamount,excepttaxamount"
			.split(",");

	/**
	 * 非招标方数据，关联物料时，表头字段发生变化
	 */
	public String[] materialpurHeadArray = ResManager.loadKDString(
			"id,采购项目,产品编码,产品名称,规格型号,计量单位,产品描述,数量,含税单价,含税总价,税率名称ID,税率名称Value,税率名称,税率(%),税额,不含税价",
			"TenBiddingExportUtil_1", "scm-ten-formplugin", new Object[0]).split(",");

	/**
	 * 同上,获取与表头相对应的数据字段
	 */
	public static String[] materialpurDataField = "id,purentryproject,materialid,name,modelnum,baseunit,materialdes,qty,inclutaxprice,inclutaxamount,bd_taxrate_id,bd_taxrate_value,bd_taxrate,taxrate,taxamount,excepttaxamount"
			.split(",");

	/**
	 * 非招标方数据，关联资源时，表头字段发生变化
	 */
	public String[] resourcepurHeadArray = ResManager.loadKDString(
			"id,采购项目,资源编码,资源名称,规格型号,计量单位,产品描述,数量,含税单价,含税总价,税率名称ID,税率名称Value,税率名称,税率(%),税额,不含税价",
			"TenBiddingExportUtil_2", "scm-ten-formplugin", new Object[0]).split(",");

	/**
	 * 同上,获取与表头相对应的数据字段
	 */
	public static String[] resourcepurDataField = "id,purentryproject,resourceitem,resitemname,resourcemodel,measureunit,materialdes,qty,inclutaxprice,inclutaxamount,bd_taxrate_id,bd_taxrate_value,bd_taxrate,taxrate,taxamount,excepttaxamount"
			.split(",");
	/**
	 * 报价明细表头或导出模板表头
	 */
	public String[] rateHeadArray = ResManager.loadKDString("id,招标内容,采购项目,费率(%)",
			"TenBiddingExportUtil_4", "scm-ten-formplugin", new Object[0]).split(",");

	/**
	 * 报价明细表头或导出模板中与下列字段相对应
	 */
	public static String[] rateDataField = "id,purentrycontent,purentryproject,costrate".split(",");

	/**
	 * 下载
	 * 
	 * @param collection
	 * @param bidProject
	 * @return
	 */
	public static String exportEntry(DynamicObjectCollection collection, DynamicObject bidProject) {
		// The current time in milliseconds fills the %s in the localized pattern, so each export
		// gets a timestamped .xlsx name.
		String fileName = String.format(
				ResManager.loadKDString("报价明细%s.xlsx", "TenBiddingExportUtil_3", "scm-ten-formplugin", new Object[0]),
				System.currentTimeMillis());
		// A streaming workbook keeps at most 5000 rows in memory and flushes older rows to
		// temporary files, which is why dispose() is needed on every exit path.
		SXSSFWorkbook wb = new SXSSFWorkbook(5000);
		try {
			createRow(wb, collection, bidProject);
		} catch (RuntimeException e) {
			// 删除流式工作簿的临时文件
			wb.dispose();
			// The error is rethrown after cleanup, so the caller still sees the failure and gets
			// no URL.
			throw e;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// An IOException here is logged and not rethrown, so the method still goes on to save
		// whatever the buffer holds.
		try {
			wb.write(os);
		} catch (IOException e) {
			logger.error(e);
		}
		// The whole workbook is held as a byte array in memory and then wrapped as a stream for
		// the cache.
		byte[] content = os.toByteArray();
		InputStream in = new ByteArrayInputStream(content);

		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
		// close() then dispose() removes the streaming temp files after the bytes have been handed
		// to the cache.
		if (wb != null) {
			try {
				wb.close();
				wb.dispose();
			} catch (IOException e) {
				logger.error(e);
			}
		}
		return url;
	}

	/**
	 * Fills a new protected sheet. Row 0 holds the headers and rows 1..n hold the entries. Each
	 * cell's style decides whether it stays editable under sheet protection.
	 */
	protected static void createRow(SXSSFWorkbook wb, DynamicObjectCollection collection, DynamicObject bidProject) {
		SXSSFSheet sheet = wb.createSheet("sheet1");
		// SXSSF can only auto-size columns it tracks, so tracking must be switched on before
		// autoSizeColumn is called below.
		sheet.trackAllColumnsForAutoSizing();
		// Protection locks every cell whose style is locked, so only cells styled with
		// nolockedStyle can be edited in the exported file.
		sheet.protectSheet("");
		int index = 0;

		CellStyle secondeStyle = wb.createCellStyle();
		secondeStyle.setFillForegroundColor(IndexedColors.TAN.getIndex());
		secondeStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

		SXSSFRow row = sheet.createRow(index);

		// bidtype and isratebidding together choose which header/field pair is used, and the two
		// arrays must stay aligned index by index.
		String bidType = bidProject.getString("bidtype");
		boolean isRateBidding = bidProject.getBoolean("isratebidding");

		// 根据是否费率招标及招标类型确定表头和数据字段
		TenBiddingExportUtil util = new TenBiddingExportUtil();
		String[] headArray = null;
		String[] dataField = null;
		if(isRateBidding) {
			if (BidTypeEnum.PROJECT.getValue().equals(bidType)) {
				headArray = util.rateHeadArray;
				dataField = rateDataField;
			} else {
				// Rate bidding on a non-project bid gets empty arrays, so the sheet has an empty
				// header row and data rows with no cells.
				headArray = new String[0];
				dataField = new String[0];
			}
		}else {
			if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
				headArray = util.materialpurHeadArray;
				dataField = materialpurDataField;
			} else if (BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
				headArray = util.resourcepurHeadArray;
				dataField = resourcepurDataField;
			} else {
				headArray = util.tenHeadArray;
				dataField = tenDataField;
			}
		}

		// The localized helper header names are compared with the header entries to find the
		// columns to hide, so both must come from the same resource texts.
		String bdTaxRateIdName = ResManager.loadKDString("税率名称ID", "TenBiddingExportUtil_5", "scm-ten-formplugin", new Object[0]);
		String bdTaxRateValueName = ResManager.loadKDString("税率名称Value", "TenBiddingExportUtil_6", "scm-ten-formplugin", new Object[0]);
		for (int i = 0; i < headArray.length; i++) {
			// 自动调整列宽
			sheet.autoSizeColumn(i);
			// The auto-sized width is scaled by 1.8 and capped at 65280, the sheet's width limit;
			// for example, 2000 becomes 3600.
			sheet.setColumnWidth(i, Math.min(65280, sheet.getColumnWidth(i) * 18 / 10));

			// 设置表头样式字体黑色、背景颜色:TAN
			CellStyle mustFillColumnStyle = wb.createCellStyle();
			mustFillColumnStyle.setAlignment(HorizontalAlignment.CENTER);// 水平居中
			mustFillColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);// 垂直居中
			mustFillColumnStyle.setFillForegroundColor(IndexedColors.TAN.getIndex());
			mustFillColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);// 设置背景颜色
			Font mheadFont = wb.createFont();
			mheadFont.setColor(IndexedColors.BLACK1.getIndex());
			mustFillColumnStyle.setFont(mheadFont);// 字体样式

			Cell cell = row.createCell(i);
			String headName = headArray[i];

			// Column 0 holds the record id and is always hidden. The two tax-rate helper columns
			// are hidden too; in the material and resource arrays these are columns 10 and 11.
			if (i == 0 || bdTaxRateIdName.equals(headName) || bdTaxRateValueName.equals(headName)) {
				sheet.setColumnHidden(i, true);
			}
			cell.setCellStyle(mustFillColumnStyle);
			cell.setCellValue(headName);
		}

		//物料、资源类型为税率名称列生成下拉列表, 列索引从0开始
		if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
			createDataDropDownListSheet(sheet, wb, "bd_taxrate", 12);
		} else if (BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
			createDataDropDownListSheet(sheet, wb, "bd_taxrate", 12);
		}

		// Cells built from source data or formulas use the locked style. Price, rate, tax-rate
		// name and the project amount use the unlocked 0.00 style so the bidder can fill them in.
		CellStyle alterableStyle = wb.createCellStyle();
		alterableStyle.setLocked(true);
		CellStyle nolockedStyle = wb.createCellStyle();
		nolockedStyle.setLocked(false);
		nolockedStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));

		// Data rows start at sheet row 1. Every formula uses getRowIndex()+1, the 1-based Excel
		// row, so row index 1 is written as row 2.
		for (int i = 0; i < collection.size(); i++) { // 数据
			index++;
			SXSSFRow dataRow = sheet.createRow(index);
			DynamicObject dynamicObject = collection.get(i);
			DynamicObject material = null;
			DynamicObject resourceitem = null;
			// Columns are filled left to right. material and resourceitem are reset for each row
			// and set by an earlier column, so the later columns that read them depend on this
			// order.
			for (int j = 0; j < headArray.length; j++) {
				Cell cell = dataRow.createCell(j);
				String value = "";
				String function = "";
				double doubleValue = 0;
				DynamicObject bdTaxRate = null;
				switch (dataField[j]) {
				case "id":
				case "purentrycontent":
				case "materialdes":
					cell.setCellStyle(alterableStyle);
					value = dynamicObject.getString(dataField[j]);
					cell.setCellValue(value);
					break;
				case "purentryproject":
					cell.setCellStyle(alterableStyle);
					DynamicObject purentryproject = dynamicObject.getDynamicObject(dataField[j]);
					if (purentryproject != null) {
						value = purentryproject.getLocaleString("name").getLocaleValue();
					}
					cell.setCellValue(value);
					break;
				case "materialid":
					cell.setCellStyle(alterableStyle);
					material = dynamicObject.getDynamicObject(dataField[j]);
					// A row with no material gets empty material columns; the later columns
					// depend on material being set in this column first.
					if (material != null) {
						value = material.getString("number");
					}
					cell.setCellValue(value);
					break;
				case "name":
				case "modelnum":
					cell.setCellStyle(alterableStyle);
					if (material != null) {
						value = material.getString(dataField[j]);
					}
					cell.setCellValue(value);
					break;
				case "baseunit":
					cell.setCellStyle(alterableStyle);
					if (material != null) {
						value = material.getDynamicObject(dataField[j]).getString("name");
					}
					cell.setCellValue(value);
					break;
				case "resourceitem":
					cell.setCellStyle(alterableStyle);
					resourceitem = dynamicObject.getDynamicObject(dataField[j]);
					// A row with no resource item gets empty resource columns.
					if (resourceitem != null) {
						value = resourceitem.getString("number");
					}
					cell.setCellValue(value);
					break;
				case "resitemname":// 资源名称
					cell.setCellStyle(alterableStyle);
					if (resourceitem != null) {
						value = resourceitem.getString("name");
					}
					cell.setCellValue(value);
					break;
				case "resourcemodel":// 资源型号
					cell.setCellStyle(alterableStyle);
					if (resourceitem != null) {
						value = resourceitem.getString("model");
					}
					cell.setCellValue(value);
					break;
				case "measureunit":// 计量单位
					cell.setCellStyle(alterableStyle);
					if (resourceitem != null) {
						value = resourceitem.getDynamicObject(dataField[j]) == null ? ""
								: resourceitem.getDynamicObject(dataField[j]).getString("name");
					}
					cell.setCellValue(value);
					break;
				case "inclutaxamount": // 含税价合计公式或含税价
					// For non-project bids, the amount is a formula of quantity times unit price.
					// In the material array, row 2 gives J2 = ROUND(ROUND(H2,2)*ROUND(I2,2),2).
					// The format is set on the shared locked style, so it applies to every cell
					// using that style from then on.
					if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
						alterableStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
						cell.setCellStyle(alterableStyle);
						function = getInclutaxamount(dataField, cell);
						cell.setCellFormula(function);
					} else {
						//项目类型直接取数据中的值
						cell.setCellStyle(nolockedStyle);
						// Project bids store the amount itself, rounded half-up to 2 decimals; for
						// example, 12.345 becomes 12.35.
						doubleValue = dynamicObject.getBigDecimal(dataField[j]).setScale(2, BigDecimal.ROUND_HALF_UP)
								.doubleValue();
						cell.setCellValue(doubleValue);
					}
					break;
				case "inclutaxprice":
				case "costrate": // 含税价或费率
					// Unit price and cost rate are editable numbers rounded half-up to 2 decimals.
					cell.setCellStyle(nolockedStyle);
					doubleValue = dynamicObject.getBigDecimal(dataField[j]).setScale(2, BigDecimal.ROUND_HALF_UP)
							.doubleValue();
					cell.setCellValue(doubleValue);
					break;
				case "bd_taxrate_value": // 税率名称公式（税率名称value）
					// A hidden helper cell that looks up the numeric rate for the chosen tax-rate
					// name on the hidden sheet.
					cell.setCellStyle(alterableStyle);
					function = getExceptValueFormula(dataField, cell);
					cell.setCellFormula(function);
					break;
				case "bd_taxrate_id":// 税率名称公式（税率名称ID）
					// A hidden helper cell that looks up the tax-rate record id, so the chosen
					// name can be mapped back to a record on import.
					cell.setCellStyle(alterableStyle);
					function = getExceptIdFormula(dataField, cell);
					cell.setCellFormula(function);
					break;
				case "bd_taxrate": // 税率名称
					// This cell is editable, and the drop-down added on column 12 limits its input
					// to names listed on the hidden sheet; it starts with the entry's current
					// tax-rate name, or empty.
					cell.setCellStyle(nolockedStyle);
					bdTaxRate = dynamicObject.getDynamicObject(dataField[j]);
					String cellValue = "";
					if (bdTaxRate != null){
						cellValue = bdTaxRate.getString("name");
					}
					cell.setCellValue(cellValue);
					break;
				case "taxrate":
					// For material and resource bids, the rate comes from the hidden lookup
					// column. In row 2 this gives N2 = ROUND(ROUND(L2,2), 2), so changing the name
					// in M2 recalculates the rate.
					if (BidTypeEnum.MATERIAL.getValue().equals(bidType)
							|| BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
						cell.setCellStyle(alterableStyle);
						function = getExceptTaxRate(dataField, cell);
						cell.setCellFormula(function);
					} else {
						//非物料、资源类型，直接取数据中的税率
						cell.setCellStyle(nolockedStyle);
						// Only a positive rate is written; zero or a negative rate leaves the cell
						// at 0.
						if (dynamicObject.getBigDecimal(dataField[j]).compareTo(BigDecimal.ZERO) > 0) {
							doubleValue = dynamicObject.getBigDecimal(dataField[j]).setScale(2, BigDecimal.ROUND_HALF_UP)
									.doubleValue();
						}
						cell.setCellValue(doubleValue);
					}
					break;
				case "qty":
					cell.setCellStyle(alterableStyle);
					// A negative quantity leaves the cell as an empty string; zero or a positive
					// one is written as text with 2 decimals, not as a number, and the formulas
					// still read it through ROUND.
					if (dynamicObject.getBigDecimal(dataField[j]).compareTo(BigDecimal.ZERO) >= 0) {
						value = dynamicObject.getBigDecimal(dataField[j]).setScale(2, BigDecimal.ROUND_HALF_UP)
								.toString();
					}
					cell.setCellValue(value);
					break;
				case "taxamount":
					// The tax is split out of the tax-inclusive amount. For example, J=113 and
					// N=13 give 113*13/100/(1+13/100) = 13.00.
					function = getTaxamount(dataField, cell);
					cell.setCellStyle(alterableStyle);
					cell.setCellFormula(function);
					break;
				case "excepttaxamount":
					// Net amount is the inclusive amount minus tax; for example, 113 - 13 gives
					// 100.00.
					function = getExcepttaxamount(dataField, cell);
					cell.setCellStyle(alterableStyle);
					cell.setCellFormula(function);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * 为Sheet创建下拉列表，适用于多行下拉
	 *
	 * @param sheet
	 * @param wb
	 * @param newSheetName
	 * @param columnIndex
	 *            指定创建下拉列表的列
	 */
	public static void createDataDropDownListSheet(SXSSFSheet sheet, SXSSFWorkbook wb, String newSheetName,
			int columnIndex) {

		// The workbook name doubles as a marker, so a second call for the same name skips creating
		// the sheet and also skips adding the validation.
		Name categoryName = wb.getName(newSheetName);
		// 如果不存在名称，则创建名称
		if (null == categoryName) {
			// 名称数据表格
			SXSSFSheet hiddenSheet = wb.createSheet(newSheetName);
			int hiddenSheetIndex = wb.getSheetIndex(newSheetName);
			// 隐藏的sheet，需要保护起来，防止用户自己显示
			hiddenSheet.enableLocking();
			// 创建数据
			setTaxRateData(hiddenSheet);

			// 名称范围
			categoryName = wb.createName();
			categoryName.setNameName(newSheetName);
			// Both the named range and the lookups cover rows 1 to 500, so tax rates beyond the
			// 500th are not offered or matched.
			String reference = newSheetName + "!$A$1:" + newSheetName + "!$A$500";
			categoryName.setRefersToFormula(reference);

			// The sheet is hidden only after it is filled and named; it stays reachable through
			// the name and the formulas.
			wb.setSheetHidden(hiddenSheetIndex, true);

			// Validation is added only when the name is created here, together with the hidden
			// sheet.
			dataValidate(sheet, newSheetName, columnIndex);
		}
	}

	/**
	 * 获取名称下拉列表的具体数据
	 *
	 * @param hiddenSheet
	 *            隐藏数据存放页面
	 */
	public static void setTaxRateData(SXSSFSheet hiddenSheet) {
		//过滤有效状态的子对象：税率名称 0-name,1-taxrate,2-id
		Map<String, DynamicObject> taxRateMap = getTaxRates();
		SXSSFRow newRow;
		int i = 0;
		// Writes one row per map entry in insertion order, starting at row 0 (Excel row 1). Column
		// A holds the name, B the rate and C the id.
		for (Map.Entry<String, DynamicObject> taxRateMapData : taxRateMap.entrySet()) {
			newRow = hiddenSheet.createRow(i);
			newRow.createCell(0).setCellValue(taxRateMapData.getKey());
			DynamicObject bdTaxRate = taxRateMapData.getValue();
			if (bdTaxRate != null) {
				newRow.createCell(1).setCellValue(bdTaxRate.getBigDecimal("taxrate").doubleValue());
				// The id is written as text, so the ID lookup returns text, and its "0" fallback
				// is text as well.
				newRow.createCell(2).setCellValue(bdTaxRate.getPkValue().toString());
			} else {
				newRow.createCell(1).setCellValue(0d);
				newRow.createCell(2).setCellValue(0d);
			}

			i++;
		}

	}
	
	/**
	 * 获取启用的税率，按税率名称映射
	 * @return
	 */
	private static Map<String, DynamicObject> getTaxRates(){
		// Only enabled tax rates are loaded, with their name and taxrate fields.
		DynamicObject[] taxrates = BusinessDataServiceHelper.load("bd_taxrate", "name,taxrate",
				new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
		Map<String, DynamicObject> taxRateMap = new LinkedHashMap<>(16);
		for (int i = 0; i < taxrates.length; i++) {
			DynamicObject taxRate = taxrates[i];
			String taxRateName = taxRate.getString("name");
			// Keyed by name: for a duplicate name the later record replaces the value, but the
			// LinkedHashMap keeps the position of the first one.
			taxRateMap.put(taxRateName, taxRate);
		}
		return taxRateMap;
	}

	/**
	 * 为指定列设置下拉框数据有效性
	 *
	 * @param sheet
	 *            设置下拉框的sheet
	 * @param newSheetName
	 *            获取下拉数据的sheet
	 * @param columnIndex
	 *            指定下拉的列
	 */
	public static void dataValidate(SXSSFSheet sheet, String newSheetName, int columnIndex) {
		// The list source is column A, rows 1 to 500, of the hidden sheet, the same range the
		// named range covers.
		String strFormula = newSheetName + "!$A$1:$A$500";
		// 设置数据有效性 加载下拉列表内容
		XSSFDataValidationConstraint constraint = new XSSFDataValidationConstraint(
				DataValidationConstraint.ValidationType.LIST, strFormula);
		// 设置数据有效性加载在哪个单元格上
		CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(1, 65535, columnIndex, columnIndex);
		DataValidationHelper help = sheet.getDataValidationHelper();
		DataValidation validation = help.createValidation(constraint, cellRangeAddressList);
		// 设置输入错误提示信息
		validation.createErrorBox(
				ResManager.loadKDString("输入错误，只能下拉选择", "TenBiddingExportUtil_7", "scm-ten-formplugin", new Object[0]),
				"");
		// 是否允许空白
		validation.setEmptyCellAllowed(true);
		// 校验
		validation.setShowErrorBox(true);
		// With the error box shown, typing a value that is not in the list is rejected rather than
		// only warned about.
		sheet.addValidationData(validation);
	}

	/**
	 * 根据列名获取列的公式
	 * 
	 * @param dataField
	 * @param cell
	 * @return
	 */
	protected static String getInclutaxamount(String[] dataField, Cell cell) {
		// 数量
		String qty = getCellColumn(dataField, "qty");

		// 含税价
		String inclutaxprice = getCellColumn(dataField, "inclutaxprice");

		// 获取行号
		int index = cell.getRowIndex() + 1;

		// Quantity and price are each rounded to 2 decimals before multiplying. For example, 3 ×
		// 10.505 is computed as ROUND(3.00*10.51,2) = 31.53.
		return "ROUND(ROUND(" + qty + index + ",2)*ROUND(" + inclutaxprice + index + ",2),2)";
	}

	/**
	 * 根据列名获取列的公式
	 * 
	 * @param dataField
	 * @param cell
	 * @return
	 */
	protected static String getExceptTaxRate(String[] dataField, Cell cell) {
		// 税率值
		String bdTaxRate = getCellColumn(dataField, "bd_taxrate_value");

		// 获取行号
		int index = cell.getRowIndex() + 1;

		// Rounds the rate looked up in the bd_taxrate_value column of the same row to 2 decimals.
		return "ROUND(ROUND(" + bdTaxRate + index + ",2), 2)";
	}

	/**
	 * 通过名称获取税率VALUE的公式
	 *
	 * @param dataField
	 * @param cell
	 * @return
	 */
	public static String getExceptValueFormula(String[] dataField, Cell cell) {
		// 税率名称所在列BD_TAXRATE
		String position = getCellColumn(dataField, "bd_taxrate") + (cell.getRowIndex() + 1);
		// MATCH with 0 finds an exact name match in column A, and INDEX takes column 2 (the rate)
		// from that row. An empty or unknown name makes IFERROR return 0.0.
		return "IFERROR(INDEX(bd_taxrate!A1:B500,MATCH(" + position + ",bd_taxrate!A:A,0),2),0.0)";
	}
	
	/**
	 * 通过名称获取税率ID的公式
	 * @param dataField
	 * @param cell
	 * @return
	 */
	public static String getExceptIdFormula(String[] dataField, Cell cell) {
		// 税率名称所在列
		String position = getCellColumn(dataField, "bd_taxrate") + (cell.getRowIndex() + 1);
		// The same exact match as the rate lookup, but it takes column 3 (the id); no match
		// returns the text "0".
		return "IFERROR(INDEX(bd_taxrate!A1:C500,MATCH(" + position + ",bd_taxrate!A:A,0),3),\"0\")";
	}

	/**
	 * 根据列名获取列的公式
	 * 
	 * @param dataField
	 * @param cell
	 * @return
	 */
	protected static String getExcepttaxamount(String[] dataField, Cell cell) {
		// 含税价合计
		String inclutaxamount = getCellColumn(dataField, "inclutaxamount");

		// 税额
		String taxamount = getCellColumn(dataField, "taxamount");

		// 获取行号
		int index = cell.getRowIndex() + 1;

		return "ROUND(ROUND(" + inclutaxamount + index + ",2)-ROUND(" + taxamount + index + ",2),2)";
	}

	/**
	 * 根据列名获取列的公式
	 * 
	 * @param dataField
	 * @param cell
	 * @return
	 */
	protected static String getTaxamount(String[] dataField, Cell cell) {
		// 含税价合计
		String inclutaxamount = getCellColumn(dataField, "inclutaxamount");

		// 税率
		String taxrate = getCellColumn(dataField, "taxrate");

		// 获取行号
		int index = cell.getRowIndex() + 1;

		return "ROUND(ROUND(" + inclutaxamount + index + ",2)*ROUND(" + taxrate + index + ",2)/100/(1+ROUND(" + taxrate
				+ index + ",2)/100),2)";
	}

	/**
	 * 根据列名获取列的字母
	 * 
	 * @param list
	 * @param cellname
	 * @return
	 */
	public static String getCellColumn(String[] list, String cellname) {
		// Returns the column letter of the first field equal to cellname. It returns null if the
		// field is absent, and formulas built from that null would contain the text "null".
		for (int i = 0; i < list.length; i++) {
			String name = list[i];
			if (name.equals(cellname)) {
				return getColumnIndex(i);
			}
		}
		return null;
	}

	/**
	 * 根据列索引获取列字母，仅支持前52列
	 * 
	 * @param i
	 * @return
	 */
	public static String getColumnIndex(int i) {
		// Maps an index to a column letter: 0 gives A, 25 gives Z, 27 gives AB (27-26=1), and 51
		// gives AZ; any index from 52 up returns null.
		String letters = "A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";
		String[] columns = letters.split(",");
		if (i <= 25) {
			return columns[i];
		} else if (i >= 26 && i < 52) {
			i = i - 26;
			return "A" + columns[i];
		} else {
			return null;
		}
	}

	/**
	 * 获取单元格的值
	 * 
	 * @param row
	 * @param index
	 * @return 单元格的列值
	 */
	public String getCellStringValue(Row row, int index) {

		// Reads a cell back as text. A missing cell gives "". A numeric value uses Java's double
		// text, so 13 becomes "13.0". A formula returns its cached result, so the file must have
		// been saved by a spreadsheet program for the value to be current.
		String value = "";
		Cell cell = row.getCell(index);
		if (cell == null) {
			return value;
		}
		CellType cellType = cell.getCellType();
		if (cellType.equals(CellType.NUMERIC)) {
			value = cell.getNumericCellValue() + "";
		} else if (cellType.equals(CellType.FORMULA)) {
			// 计算公式的值
			CellType resultType = cell.getCachedFormulaResultType();
			if (resultType.equals(CellType.NUMERIC)) {
				value = cell.getNumericCellValue() + "";
			} else {
				value = cell.getStringCellValue();
			}
		} else {
			value = cell.getStringCellValue();
		}

		return value;
	}
}
