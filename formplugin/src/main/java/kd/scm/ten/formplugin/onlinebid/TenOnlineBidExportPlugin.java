/*
 * Exports the quoted-detail entry supplierdetail to a spreadsheet download and imports an edited
 * copy back into the same rows. beforeDoOperation either downloads the URL built by
 * TenBiddingExportUtil.exportEntry or opens the modal ten_entry_upload form. That form's close
 * callback passes the uploaded file's URL and name to loadXLSXFile. loadXLSXFile parses the first
 * sheet, picks the expected header from the bid project's isratebidding flag and bidtype, checks
 * it, then hands the rows to loadRatebidding or loadNotRatebidding. Each sheet row after the
 * header is matched to the entry row at the same position, and the loaders return true when they
 * stop the import.
 */
package kd.scm.ten.formplugin.onlinebid;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.ten.formplugin.util.TenBiddingExportUtil;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class TenOnlineBidExportPlugin extends AbstractFormPlugin {
    
    /**
     * Shared helper instance that supplies the header arrays checked on import and
     * getCellStringValue, which reads each cell as a string; exportEntry is called statically
     * instead.
     */
    private final TenBiddingExportUtil tenBiddingExportUtil = new TenBiddingExportUtil();
 
    /**
     * Dispatches on the operation key: exportlist_expt builds and downloads the file, and
     * uploadentry opens the upload dialog; any other key only runs the base handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 操作对象
        FormOperate operate=(FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        
        // 导出列表
        if(StringUtils.equals("exportlist_expt", operateKey)) {
            
            IDataModel model = this.getView().getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            // The form must have a bid project set; only bidtype and isratebidding are loaded
            // before the project is passed to exportEntry.
            Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                    bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()), "bidtype, isratebidding");
            
            DynamicObjectCollection supplierDetailCol = dataEntity.getDynamicObjectCollection("supplierdetail");
            String url = TenBiddingExportUtil.exportEntry(supplierDetailCol, bidProject);
            // A blank URL from exportEntry is treated as a failed export; otherwise the download
            // starts and a success notice follows.
            if (StringUtils.isNotBlank(url)) {
                this.getView().download(url);
                this.getView().showSuccessNotification(ResManager.loadKDString("导出成功！", "TenOnlineBidExportPlugin_0", "scm-ten-formplugin"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("导出失败,url生成失败！", "TenOnlineBidExportPlugin_1", "scm-ten-formplugin"));
            }
       
        }
        // 导入列表
        else if(StringUtils.equals("uploadentry", operateKey)) {
            
            Map<String, Object> map = new HashMap<>();
            map.put("formId", "ten_entry_upload");
            FormShowParameter para = FormShowParameter.createFormShowParameter(map);
            OpenStyle openStyle = para.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            para.setStatus(OperationStatus.ADDNEW);
            // The callback action id must stay equal to the string closedCallBack checks, or the
            // uploaded file is never read.
            CloseCallBack callBack = new CloseCallBack(this, "ten_entry_upload");
            para.setCloseCallBack(callBack);
            this.getView().showForm(para);
        }
     }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 选择Excel文件后导入文件
        if ("ten_entry_upload".equals(actionId)) {
            // Null return data means the dialog closed without a file, so nothing is imported.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The upload form returns a map whose fileUrl is the temp-file cache key and whose
            // fileName extension picks the parser.
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String fileUrl = (String) map.get("fileUrl");
            String fileName = (String) map.get("fileName");
            if (StringUtils.isNotEmpty(fileUrl)) {
                loadXLSXFile(fileName, fileUrl);
                // The grid is refreshed even when loadXLSXFile stopped early, so values already
                // set on earlier rows are shown.
                this.getView().updateView("supplierdetail");
            }
        }
    }
    
    /**
     * Reads the uploaded workbook from the temp-file cache, validates the template, and writes
     * imported values into the supplierdetail rows; validation failures show a tip notice and
     * return early.
     */
    @SuppressWarnings("resource")
    public void loadXLSXFile(String fileName,String url) {
        
        // 获取上传的文件流
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream = cache.getInputStream(url);
        
        Workbook workbook = null;
        String parseError = null;
        // A missing stream leaves workbook null, which is reported below as empty content.
        if (inputStream != null) {
            
            // 对xls和xlsx 得用不同的类
            if (fileName.toLowerCase().endsWith("xlsx")) {
                try {
                    workbook = new XSSFWorkbook(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The message is kept so the notice below can say why parsing failed.
                    parseError = e.getMessage();
                }
            } else {
                try {
                    workbook = new HSSFWorkbook(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                    parseError = e.getMessage();
                }
            }
            // 关闭文件流: the workbook has been read whole, so it is closed before any path below returns.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // 解析文件内容
        if (workbook == null) {
            // With a parse error the notice carries its message; without one the stream was
            // missing and the content is reported as empty.
            this.getView().showTipNotification(parseError != null
                    ? String.format(ResManager.loadKDString("导入文件解析失败：%s", "TenOnlineBidExportPlugin_7", "scm-ten-formplugin"), parseError)
                    : ResManager.loadKDString("导入文件内容为空", "TenOnlineBidExportPlugin_2", "scm-ten-formplugin"));
            return;
        }
        
        String [] headArray = null;
        // 获取第一个表单项
        for (int numSheet = 0; numSheet < 1; numSheet++) {
            Sheet sheet = workbook.getSheetAt(numSheet);
            // A null sheet is skipped, which ends the import with no notice.
            if (sheet == null) {
                continue;
            } else {
                
                // 校验sheet是否正确返回实际行数
                int lastRowNum = sheet.getLastRowNum();
                // getLastRowNum is the zero-based index of the last row, so a value below 1 means
                // the sheet holds at most the header row and no data.
                if (lastRowNum < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请使用正确的模板,请在报价明细导出模板！！！", "TenOnlineBidExportPlugin_3", "scm-ten-formplugin"));
                    return;
                }
                
                // 校验sheet的列数 解析列头名称
                Row headRow = sheet.getRow(0);
                DynamicObject dataEntity = this.getView().getModel().getDataEntity(true);
                Object bidProjectId = dataEntity.getDynamicObject("bidproject").getPkValue();
                // The project is reloaded in full here, unlike on export, to read bidtype and
                // isratebidding for the header choice.
                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                        bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
                
                String bidType = bidProject.getString("bidtype");
                boolean isRateBidding = bidProject.getBoolean("isratebidding");
                
                // 招标类型
                if (isRateBidding) {
                    // Rate bidding only has a template for project bids; other bid types get an
                    // empty header array.
                    if (BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                        headArray = tenBiddingExportUtil.rateHeadArray;
                    }else {
                        headArray = new String[0];
                    }
                }
                
                // 不是固定费率招标
                else {
                    // Without rate bidding, material and resource bids have their own headers, and
                    // every other type, project included, uses tenHeadArray.
                    if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
                        headArray = tenBiddingExportUtil.materialpurHeadArray;
                    }else if (BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
                        headArray = tenBiddingExportUtil.resourcepurHeadArray;
                    }else {
                        headArray = tenBiddingExportUtil.tenHeadArray;
                    }
                }
                // getLastCellNum is one past the last cell index, so the header must have exactly
                // headArray.length columns; for example, a 14-entry array needs cells 0 to 13.
                if (headArray.length != headRow.getLastCellNum()) {
                    this.getView().showTipNotification(ResManager.loadKDString("导入数据模板错误,请在报价明细导出模板！！！", "TenOnlineBidExportPlugin_4", "scm-ten-formplugin"));
                    return;
                }

                for (int i=0;i<headArray.length;i++) {
                    // Each header cell must equal its expected title exactly and in order, and
                    // header cells are read as strings.
                    if (!headArray[i].equals(headRow.getCell(i).getStringCellValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("导入数据模板错误,请在报价明细导出模板！！！", "TenOnlineBidExportPlugin_4", "scm-ten-formplugin"));
                        return;
                    }
                }
                
                // 校验通过
                DynamicObjectCollection supplierDetailEntry = dataEntity.getDynamicObjectCollection("supplierdetail");
                
                // 校验模板数据是否格式正确(避免修改数据)
    
                // 固定费率招标
                if (isRateBidding) {
                    // A true return means a notice has been shown and the import stopped.
                    if (loadRatebidding(sheet, bidType, supplierDetailEntry)) {
                        return;
                    }
                }
                
                // 非固定费率招标
                else {
                   if (loadNotRatebidding(sheet, bidType, supplierDetailEntry)) {
                       return;
                   }
                }
            }
        }
    }
    
    /**
     * 导入固定费率招标
     * @param sheet sheet
     * @param bidType 招标类型
     * @param supplierDetailEntry 报价明细分录
     * @return true,导入中止
     */
    protected boolean loadRatebidding(Sheet sheet, String bidType, DynamicObjectCollection supplierDetailEntry) {
        // Row 0 is the header, so sheet row n maps to entry row n-1; if the sheet has fewer data
        // rows than the entry, the remaining entry rows are left unchanged.
        for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
            // 仅支持项目招标
            if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                // For any bid type other than project, the loop stops here before any row is
                // written.
                return true;
            }
            Row row = sheet.getRow(rowNum);
            // More data rows than entry rows means the sheet does not match the current page, so
            // the import stops.
            if (rowNum > supplierDetailEntry.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("导入数据错误,请在报价明细当前页面导出数据！！！", "TenBiddingEditPlugin_53", "scm-ten-formplugin"));
                return true;
            }
            DynamicObject supplierDetail = supplierDetailEntry.get(rowNum-1);
            // Columns are 0 row id, 1 sub-item content, 2 sub-project name and 3 cost rate; the
            // first three must match the entry row so that values land on the row they were
            // exported from.
            String id = tenBiddingExportUtil.getCellStringValue(row,0);
            // 子项工程
            String purentryproject = tenBiddingExportUtil.getCellStringValue(row,2);
            String purentrycontent = tenBiddingExportUtil.getCellStringValue(row,1);
            
            DynamicObject purEntryProjectObj = supplierDetail.getDynamicObject("purentryproject");
            String purEntryProjectName = null;
            if(purEntryProjectObj != null){
                purEntryProjectName = purEntryProjectObj.getLocaleString("name").getLocaleValue();
            }
            
            // When the entry row has no sub-project name, column 2 is not compared, and only id
            // and content must match.
            if(purEntryProjectName == null || StringUtils.isEmpty(purEntryProjectName)){
                if(!supplierDetail.getString("id").equals(id)
                        || !supplierDetail.getString("purentrycontent").equals(purentrycontent)) {
                    this.getView().showTipNotification(ResManager.loadKDString("导入数据错误,请在报价明细当前页面导出数据！！！", "TenBiddingEditPlugin_53", "scm-ten-formplugin"));
                    return true;
                }
            }else{

                if(!supplierDetail.getString("id").equals(id)
                        || !supplierDetail.getString("purentrycontent").equals(purentrycontent)
                        || !purEntryProjectName.equals(purentryproject)) {
                    this.getView().showTipNotification(ResManager.loadKDString("导入数据错误,请在报价明细当前页面导出数据！！！", "TenBiddingEditPlugin_53", "scm-ten-formplugin"));
                    return true;
                }
            }

            // 成本费率
            BigDecimal costrate = new BigDecimal(tenBiddingExportUtil.getCellStringValue(row,3));
            supplierDetail.set("costrate",costrate);
        }
        return false;
    }
    
    /**
     * 导入非固定费率招标
     * @param sheet sheet
     * @param bidType 招标类型
     * @param supplierDetailEntry 报价明细分录
     * @return true,导入中止
     */
    protected boolean loadNotRatebidding(Sheet sheet, String bidType, DynamicObjectCollection supplierDetailEntry) {
        
        // Running totals over all imported rows are written to the header fields after the loop,
        // so an early return leaves those fields untouched.
        BigDecimal sumIncludeTaxPrice = BigDecimal.ZERO;
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        for (int rowNum = 1; rowNum <= sheet.getLastRowNum(); rowNum++) {
            
            Row row = sheet.getRow(rowNum);
            if (rowNum > supplierDetailEntry.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("导入数据错误,请在报价明细当前页面导出数据！！！", "TenOnlineBidExportPlugin_5", "scm-ten-formplugin"));
                return true;
            }
            DynamicObject supplierDetail = supplierDetailEntry.get(rowNum-1);
            String id = tenBiddingExportUtil.getCellStringValue(row,0);
            // 非项目招标
            if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                
                // 物料/资源编码
                String purId = tenBiddingExportUtil.getCellStringValue(row,2);
                String purName = "";
                
                // 物料招标
                if (BidTypeEnum.MATERIAL.getValue().equals(bidType)) {
                    purName = "materialid";
                }
                // 服务招标
                else { 
                    purName = "resourceitem";
                }
                if(!supplierDetail.getString("id").equals(id)
                        || !supplierDetail.getDynamicObject(purName).getString("number").equals(purId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("导入数据错误,请在报价明细当前页面导出数据！！！", "TenOnlineBidExportPlugin_5", "scm-ten-formplugin"));
                    return true;
                }
                
                // 含税单价
                BigDecimal includeTaxPrice = new BigDecimal(tenBiddingExportUtil.getCellStringValue(row,8));
                // 含税金额
                BigDecimal qty = supplierDetail.getBigDecimal("qty");
                // Column 8 is the tax-inclusive unit price; the amount is qty times price, rounded
                // half-up to 2 places, for example qty 3 × 10.005 = 30.015 becomes 30.02.
                BigDecimal includeTaxAmount = qty.multiply(includeTaxPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
                
                // 税率
                BigDecimal taxRate = new BigDecimal(tenBiddingExportUtil.getCellStringValue(row,13));
                // Column 13 is the tax rate in percent; it is checked before any value on this row
                // is set, so an out-of-range rate leaves the row unchanged.
                if (validTaxRate(taxRate)) {
                    return true;
                }
                
                // 税率基础资料
                String bdTaxRateId = tenBiddingExportUtil.getCellStringValue(row,10);
                if(StringUtils.isNotBlank(bdTaxRateId)){
                    // Column 10, when not blank, must parse as the long id of a bd_taxrate record,
                    // which is then linked to the row.
                    DynamicObject bdTaxRate = BusinessDataServiceHelper.loadSingle(Long.parseLong(bdTaxRateId),"bd_taxrate");
                    supplierDetail.set("bd_taxrate",bdTaxRate);
                }
                
                // 税额
                BigDecimal taxAmount = includeTaxAmount
                        .multiply(taxRate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxRate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);
                
                // The tax above is backed out of the inclusive amount as amount × r / (1 + r),
                // with r = rate/100, rounded to 2 places; for example, 113.00 at 13 gives 14.69 /
                // 1.13 = 13.00, leaving 100.00 excluding tax.
                sumIncludeTaxPrice = sumIncludeTaxPrice.add(includeTaxAmount);
                sumTaxAmount = sumTaxAmount.add(taxAmount);
                
                // 赋值
                supplierDetail.set("inclutaxprice",includeTaxPrice);
                supplierDetail.set("inclutaxamount",includeTaxAmount);
                supplierDetail.set("taxrate",taxRate);
                supplierDetail.set("taxamount",taxAmount);
                // The excluding-tax amount is derived from the two rounded values, so inclusive =
                // tax + excluding holds exactly for each row.
                supplierDetail.set("excepttaxamount",includeTaxAmount.subtract(taxAmount));
                
                
            } else {
                
                // 子项内容
                String purEntryContent = tenBiddingExportUtil.getCellStringValue(row,1);
                // 子项工程
                String purEntryProject = tenBiddingExportUtil.getCellStringValue(row,2);
                // Project rows use columns 1 content, 2 sub-project name, 3 tax-inclusive total
                // and 4 tax rate; without a sub-project, only id and content must match.
                if (supplierDetail.getDynamicObject("purentryproject") == null) {
                    if (!supplierDetail.getString("id").equals(id)
                            || !supplierDetail.getString("purentrycontent").equals(purEntryContent)) {
                        this.getView().showTipNotification(ResManager.loadKDString("导入数据错误,请在报价明细当前页面导出数据！！！", "TenOnlineBidExportPlugin_5", "scm-ten-formplugin"));
                        return true;
                    }
                } else {
                    // Here the sub-project is set, so its localized name is compared with column 2
                    // using a null-tolerant equality.
                    String detailCompareProject = "";
                    if(supplierDetail.getDynamicObject("purentryproject") == null){
                        detailCompareProject = "";
                    }else{
                        detailCompareProject = supplierDetail.getDynamicObject("purentryproject").getLocaleString("name").getLocaleValue();
                    }
                    if(!supplierDetail.getString("id").equals(id)
                            || !supplierDetail.getString("purentrycontent").equals(purEntryContent)
                            || !StringUtils.equals(detailCompareProject, purEntryProject)) {
                        this.getView().showTipNotification(ResManager.loadKDString("导入数据错误,请在报价明细当前页面导出数据！！！", "TenOnlineBidExportPlugin_5", "scm-ten-formplugin"));
                        return true;
                    }
                }
                
                
                // 含税总价
                BigDecimal inclutaxamount = new BigDecimal(0);
                // A blank total or rate defaults to zero; non-blank values are rounded half-up to
                // 2 places, for example 12.345 becomes 12.35.
                if (StringUtils.isNotEmpty(tenBiddingExportUtil.getCellStringValue(row,3))) {
                     inclutaxamount = new BigDecimal(tenBiddingExportUtil.getCellStringValue(row,3)).setScale(2, BigDecimal.ROUND_HALF_UP);
                }
                // 税率
                BigDecimal taxrate = new BigDecimal(0);
                if (StringUtils.isNotEmpty(tenBiddingExportUtil.getCellStringValue(row,4)) ) {
                    taxrate = new BigDecimal(tenBiddingExportUtil.getCellStringValue(row,4)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    // Only a rate that is actually given is range-checked, and the check runs
                    // before anything on this row is set.
                    if (validTaxRate(taxrate)) {
                        return true;
                    }
                }

                // 赋值
                supplierDetail.set("inclutaxamount",inclutaxamount);
                supplierDetail.set("taxrate",taxrate);
                
                // 税额
                BigDecimal taxamount = inclutaxamount
                        .multiply(taxrate.divide(new BigDecimal("100")))
                        .divide(new BigDecimal(1).add(taxrate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);
                
                // Tax uses the same back-out formula as the non-project branch, so a zero rate
                // gives zero tax and the whole total counts as excluding tax.
                sumIncludeTaxPrice = sumIncludeTaxPrice.add(inclutaxamount);
                sumTaxAmount = sumTaxAmount.add(taxamount);
                
                // 赋值
                supplierDetail.set("taxamount",taxamount);
                supplierDetail.set("excepttaxamount",inclutaxamount.subtract(taxamount));
            }

        }
        
        // 赋值报价全额（含税）、不含税报价全额和增值税
        BigDecimal sumExceptTaxAmount = sumIncludeTaxPrice.subtract(sumTaxAmount);
        // The overall rate is total tax over total excluding tax to 4 places, and it stays zero
        // when that base is not positive, which avoids dividing by zero; for example, tax 26 over
        // 200 gives 0.1300, stored in pricevat as 13.0000.
        BigDecimal sumTaxRate = BigDecimal.ZERO;
        if(sumExceptTaxAmount.compareTo(BigDecimal.ZERO) > 0){
            sumTaxRate = sumTaxAmount.divide(sumExceptTaxAmount,4,BigDecimal.ROUND_HALF_UP);
        }
        
        // Only tenderprice and pricevat are refreshed on the view explicitly; notaxtenderprice and
        // tax are only set on the model.
        this.getModel().setValue("tenderprice", sumIncludeTaxPrice);
        this.getModel().setValue("pricevat", sumTaxRate.multiply(new BigDecimal("100")));
        this.getView().updateView("tenderprice");
        this.getView().updateView("pricevat");
        this.getModel().setValue("notaxtenderprice", sumExceptTaxAmount);
        this.getModel().setValue("tax", sumTaxAmount);
        return false;
    }
    
    /**
     * 校验税率是否在0-100之间
     * @param taxRate 税率
     * @return true,不在0-100之间
     */
    public boolean validTaxRate(BigDecimal taxRate) {
        // Both bounds are inclusive: 0 and 100 pass, while -0.01 or 100.5 show the notice and
        // return true so that callers stop the import.
        if (taxRate.compareTo(new BigDecimal(0)) >= 0 && taxRate.compareTo(new BigDecimal(100)) <= 0) {
            return false;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("导入数据错误,税率超出数字范围0~100！", "TenOnlineBidExportPlugin_6", "scm-ten-formplugin"));
            return true;
        }
    }

}
