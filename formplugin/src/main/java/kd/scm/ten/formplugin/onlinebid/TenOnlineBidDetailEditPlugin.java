/*
 * Backs an online bid detail form that edits one bid section's supplier detail rows. Before
 * binding, it reads the "parentParam" custom parameter map and, only for a new bill, copies
 * section and project values into the model and builds one supplier detail row per project section
 * entry. It then multiplies the stored fractional rates by 100 so the form shows percentages.
 * After binding, it sets which fields are visible, editable and required from the project's
 * rate-bidding flag and bid type. Edits to row prices or rates recompute the row tax and the
 * header totals. Save and submit divide the percent fields by 100 before the operation and
 * multiply them back afterwards, so the entity switches between the two forms and each division
 * must be matched by one multiplication.
 */
package kd.scm.ten.formplugin.onlinebid;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidTypeEnum;

/**
 * 明细列表编辑页
 *
 */
public class TenOnlineBidDetailEditPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTenDidDetail();
        // initTenDidDetail writes many values into the model, so the changed flag is cleared
        // afterwards to leave the freshly opened form unmodified.
        getModel().setDataChanged(false);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Visibility is set after binding, so the bidproject reference that initTenDidDetail
        // assigns for new bills is already on the entity when setControlMustInputVisible reads it.
        this.setControlMustInputVisible();
        this.setRebackPanleVisiable();
    }
    protected void setRebackPanleVisiable(){
        // Shows the "rebackpanle" panel only when "fromReBackBid" in the "parentParam" map is
        // true; the cast unboxes the value, so a missing key throws a NullPointerException.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParamMap = (Map<String, Object>) formShowParameter.getCustomParam("parentParam");
        boolean fromReBackBid = (Boolean) customParamMap.get("fromReBackBid");
        this.getView().setVisible(fromReBackBid, "rebackpanle");
    }

    /**
     * 初始化标段页面的信息
     */
    public void initTenDidDetail() {
        // The map must hold sectionId, sectionName, sectionStatus, backBidWay and backBidType,
        // because toString is called on each; myTenderId, bidProjectId and onlineBidId are passed
        // on as plain objects.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParamMap = (Map<String, Object>) formShowParameter.getCustomParam("parentParam");
        Object myTenderId = customParamMap.get("myTenderId");
        Object bidProjectId = customParamMap.get("bidProjectId");
        String sectionId = customParamMap.get("sectionId").toString();
       String sectionName = customParamMap.get("sectionName").toString();
        String sectionStatus = customParamMap.get("sectionStatus").toString();
        String backBidWay = customParamMap.get("backBidWay").toString();
        String backBidType =customParamMap.get("backBidType").toString();
        Object onlineBidId = customParamMap.get("onlineBidId");
        OperationStatus status = formShowParameter.getStatus();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection supplierDetailCol = dataEntity.getDynamicObjectCollection("supplierdetail");
        //先给标段id和标段名称赋值,为了避免加载多次明细，只有在状态标识为新增状态的时候才加载标段明细以及货物明细
        if (OperationStatus.ADDNEW.equals(status)) {
            // For bills opened in other statuses these header values and the detail rows come from
            // the stored bill, so only ADDNEW copies them from the parameter map.
            this.getModel().setValue("bidproject", bidProjectId);
            this.getModel().setValue("projectsectionid", sectionId);
            this.getModel().setValue("sectionname", sectionName);
            this.getModel().setValue("sectionstatus",sectionStatus);
            this.getModel().setValue("onlinebidid", onlineBidId);
            this.getModel().setValue("mytenderid", myTenderId);
            this.getModel().setValue("backbidtype",backBidType);
            this.getModel().setValue("backbidway",backBidWay);
            //加载明细以及物料
            DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, FormTypeConstants.getFormConstant("project", this.getClass()));
            //拿到项目的招标类型
            String bidType = bidProject.getString("bidtype");
            // The project is loaded by bidProjectId, and its "bidsection" entries are searched for
            // the one whose primary key string equals sectionId.
            DynamicObjectCollection projectSectionCol = bidProject.getDynamicObjectCollection("bidsection");
            //将选择的标段设置工期
            for (int i = 0; i < projectSectionCol.size(); i++) {
                DynamicObject projectSection = projectSectionCol.get(i);
                // If no section matches, workday stays unset and no detail rows are added; if one
                // matches, its "workload" becomes the workday value.
                if (sectionId.equals(projectSection.getPkValue().toString())) {
                    this.getModel().setValue("workday", projectSection.get("workload"));
                    //拿到标段的明细的值
                    DynamicObjectCollection projectEntryCol = projectSection.getDynamicObjectCollection("projectentry");
                    for (DynamicObject projectEntry : projectEntryCol) {
                        //为货物明细添加数据
                        DynamicObject supplierDetail = supplierDetailCol.addNew();
                        supplierDetail.set("purentrycontent", projectEntry.get("purentrycontent"));
                        supplierDetail.set("materialid", projectEntry.get("materialid"));
                        supplierDetail.set("purentryproject", projectEntry.get("purentryproject"));
                        supplierDetail.set("materialdes", projectEntry.get("materialdes"));
                        supplierDetail.set("qty", projectEntry.get("qty"));
                        // The resource item is copied only when the project's bid type is the
                        // resource type; for material or project bids that column stays empty.
                        if (BidTypeEnum.RESOURCE.getValue().equals(bidType)) {
                            supplierDetail.set("resourceitem", projectEntry.get("resourceitem"));
                        }
                    }
                }
            }
        }
        // Runs in every status, so rows loaded with an existing bill are flagged in their entity
        // state just like rows added above.
        supplierDetailCol.forEach(entry -> entry.getDataEntityState().setPushChanged(true));

        //将保存到数据库中的值（小数形式）反馈到界面的时候，进行乘100变为整数形式
        //pricevat
        BigDecimal pricevat = dataEntity.getBigDecimal("pricevat").multiply(new BigDecimal("100"));
        dataEntity.set("pricevat",pricevat);
        //关于rate_percent的处理
        BigDecimal rate = dataEntity.getBigDecimal("rate").multiply(new BigDecimal("100"));
        dataEntity.set("rate",rate);
        //关于taxrate,costrate_percent的处理
        for(DynamicObject supplierDetail : supplierDetailCol){
            // Each row's tax rate and cost rate are scaled the same way, for example 0.06 becomes
            // 6, keeping the rows consistent with the header pricevat and rate.
            BigDecimal taxRate = supplierDetail.getBigDecimal("taxrate").multiply(new BigDecimal("100"));
            BigDecimal costRate = supplierDetail.getBigDecimal("costrate").multiply(new BigDecimal("100"));
            supplierDetail.set("taxrate",taxRate);
            supplierDetail.set("costrate",costRate);
        }

    }

    /**
     * 根据项目是否费率招标以及招标类型，设置控件的必填、可见和可编辑状态
     */
    public void setControlMustInputVisible() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Both decisions below depend on the project referenced by the bill: first its
        // "isratebidding" flag, then its "bidtype" value.
        DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
        //第一层维度：是否费率招标
        Boolean rateBidding = bidProject.getBoolean("isratebidding");
        //第二层维度：招标类型
        String bidType = bidProject.getString("bidtype");
        // The Boolean is unboxed here, so a null flag on the project throws a
        // NullPointerException.
        if (rateBidding) {
            FieldEdit tenderPriceFieldEdit = (FieldEdit) this.getView().getControl("tenderprice");
            tenderPriceFieldEdit.setMustInput(false);
            FieldEdit priceVatFieldEdit = (FieldEdit) this.getView().getControl("pricevat");
            priceVatFieldEdit.setMustInput(false);
            FieldEdit rateFieldEdit = (FieldEdit) this.getView().getControl("rate");
            rateFieldEdit.setMustInput(true);
            //费率招标时不显示投标总价和税率
            this.getView().setVisible(Boolean.FALSE, "tenderprice", "pricevat");
            this.getView().setVisible(Boolean.TRUE, "rate");
            // A project-type rate bid shows only project, workday, rate and cost rate fields;
            // every price, tax, material and resource column is hidden, cost rate becomes required
            // and tax rate is no longer required.
            if (BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                //页面处理逻辑
                FieldEdit costRateEdit = (FieldEdit) this.getView().getControl("costrate");
                costRateEdit.setMustInput(true);
                this.getView().setEnable(Boolean.TRUE, "pricevat");
                this.getView().setVisible(Boolean.TRUE, "projectmanage", "workday", "rate");
                this.getView().setVisible(Boolean.FALSE, "tenderprice", "notaxtenderprice", "tax");
                this.getView().setVisible(Boolean.FALSE, "inclutaxprice", "inclutaxamount", "taxrate","bd_taxrate", "taxamount", "excepttaxamount", "materialname", "materialid", "materialdes", "model", "unit", "qty", "resourceitem", "resitemname", "resourcemodel", "resourceunit");
                this.getView().setVisible(Boolean.TRUE, "costrate");
                //屏蔽税率的必填校验
                FieldEdit taxRateEdit = (FieldEdit) this.getView().getControl("taxrate");
                taxRateEdit.setMustInput(false);

            }
        }
        //非费率招标的处理
        else {
            // Without rate bidding the rate is not required, and the header totals are shown but
            // read-only because propertyChanged computes them from the rows.
            FieldEdit rateFieldEdit = (FieldEdit) this.getView().getControl("rate");
            rateFieldEdit.setMustInput(false);
            //不走费率：显示投标总价和税率，投标总价、不含税投标总价、税额和税率只读
            this.getView().setVisible(Boolean.TRUE, "tenderprice", "pricevat");
            this.getView().setVisible(Boolean.FALSE, "rate", "costrate");
            this.getView().setEnable(Boolean.FALSE, "tenderprice", "notaxtenderprice", "tax", "pricevat");
            // Any bid type other than project, material or resource alike, takes this branch,
            // where each row is priced by unit price times quantity.
            if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                //物料或资源招标
                //页面显示逻辑
                this.getView().setVisible(Boolean.TRUE, "pricevat", "tenderprice");
                this.getView().setVisible(Boolean.FALSE, "projectmanage", "workday", "rate");
                this.getView().setVisible(Boolean.FALSE, "purentrycontent", "costrate");
                this.getView().setEnable(Boolean.FALSE, "tenderprice", "notaxtenderprice", "tax", "pricevat");
                EntryGrid entryEntityGrid = (EntryGrid)this.getControl("supplierdetail");
                // Sets the column property "l" to 55 on the tax-inclusive amount and tax rate
                // columns of the supplier detail grid.
                entryEntityGrid.setColumnProperty("inclutaxamount","l", 55);
                entryEntityGrid.setColumnProperty("taxrate","l",55);

                //必填校验逻辑
                FieldEdit bdTaxRateControl = (FieldEdit) this.getView().getControl("bd_taxrate");
                // The tax rate basedata, the tax-inclusive unit price and the tax rate are
                // required because the row tax calculation in propertyChanged reads them.
                bdTaxRateControl.setMustInput(true);
                FieldEdit includeTaxPriceControl = (FieldEdit) this.getView().getControl("inclutaxprice");
                includeTaxPriceControl.setMustInput(true);
                FieldEdit taxRateControl = (FieldEdit) this.getView().getControl("taxrate");
                taxRateControl.setMustInput(true);

                //具体的物料，资源字段暂时隐藏的逻辑判断
                if(BidTypeEnum.MATERIAL.getValue().equals(bidType)){
                    //资源暂时隐藏
                    this.getView().setVisible(Boolean.FALSE,"resourceitem","resitemname","resourcemodel","resourceunit");
                }
                else{
                    //物料暂时隐藏
                    this.getView().setVisible(Boolean.FALSE,"purentrycontent","materialid","materialname","model","unit");
                }
            } else {
                // Project bids have no quantity or unit price, so the tax-inclusive amount is
                // entered directly and is required together with the tax rate.
                this.getView().setVisible(Boolean.TRUE, "projectmanage", "workday");
                this.getView().setVisible(Boolean.TRUE,"purentrycontent");
                this.getView().setVisible(Boolean.FALSE, "materialid", "materialname", "model", "unit", "materialdes", "qty", "inclutaxprice","resourceitem", "resitemname", "resourcemodel", "resourceunit","bd_taxrate");
                this.getView().setEnable(Boolean.TRUE, "inclutaxamount", "projectmanage");
                //含税总价和税率进行必填校验
                FieldEdit includeTaxAmountPriceEdit = (FieldEdit) this.getView().getControl("inclutaxamount");
                includeTaxAmountPriceEdit.setMustInput(true);
                FieldEdit taxRateEdit = (FieldEdit) this.getView().getControl("taxrate");
                taxRateEdit.setMustInput(true);
            }
        }

    }

    /**
     * 货物明细中相应的字段改变的时候会触发一些其他字段的自动计算更新
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Three groups of fields start recalculation: row price, amount or rate; the header
        // tenderprice or pricevat; and the row tax-rate basedata.
        String fieldName = args.getProperty().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        //货物明细中的含税价，含税总价[格]，或者是税率发生变化的时候，触发的一些计算逻辑
        if (StringUtils.equals(fieldName, "inclutaxprice") || StringUtils.equals(fieldName, "taxrate")||StringUtils.equals(fieldName, "inclutaxamount")) {
            //计算的逻辑应该和是否走费率招标无关，主要和是否走资源以及走物料有关系
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            //根据变化字段确定出变化的行
            ChangeData[] dataSet = args.getChangeSet();
            // Only the first entry of the change set is used, so its row index decides which row
            // is recalculated.
            ChangeData changedata = dataSet[0];
            int index = changedata.getRowIndex();
            BigDecimal sumIncludeTaxPrice = BigDecimal.ZERO;
            BigDecimal sumTaxRate = BigDecimal.ZERO;
            BigDecimal sumTaxAmount = BigDecimal.ZERO;
            BigDecimal sumExceptTaxAmount = BigDecimal.ZERO;
            // The project is reloaded by its primary key before "bidtype" is read, instead of
            // reading it from the reference held on the bill.
            bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()));
            //拿到项目的招标类型
            String bidType = bidProject.getString("bidtype");
            DynamicObjectCollection supplierDetailCol = dataEntity.getDynamicObjectCollection("supplierdetail");
            //拿到改变的那一行数据
            DynamicObject supplierDetailRow = supplierDetailCol.get(index);
            // Non-project rows: amount = qty × price rounded to 2 places, then tax = amount × r /
            // (1 + r) with r = taxrate / 100. Example: qty 10, price 11.3 gives 113.00; at 13 the
            // tax is 113 × 0.13 / 1.13 = 13.00 and the amount excluding tax is 100.00.
            if (!BidTypeEnum.PROJECT.getValue().equals(bidType)) {
                //含税总价[格]改变的时含税总价获取路径
                BigDecimal includeTaxPrice = supplierDetailRow.getBigDecimal("inclutaxprice");
                BigDecimal qty = supplierDetailRow.getBigDecimal("qty");
                BigDecimal includeTaxAmount = qty.multiply(includeTaxPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
                BigDecimal taxRate = supplierDetailRow.getBigDecimal("taxrate");
                BigDecimal taxAmount = includeTaxAmount.multiply(taxRate.divide(new BigDecimal("100"))).divide(new BigDecimal(1).add(taxRate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);
                // Tax amount is set through the model by row index, while the amount and the
                // amount excluding tax are written straight onto the row object so the sum loop
                // below reads the new values.
                this.getModel().setValue("taxamount", taxAmount, index);
                //同导入：回写该行的含税总价和不含税金额，供下方汇总
                supplierDetailRow.set("inclutaxamount", includeTaxAmount);
                supplierDetailRow.set("excepttaxamount", includeTaxAmount.subtract(taxAmount));
            } else {
                //含税总价改变的获取路径
                BigDecimal includeTaxAmount = supplierDetailRow.getBigDecimal("inclutaxamount");
                BigDecimal taxRate = supplierDetailRow.getBigDecimal("taxrate");
                BigDecimal taxAmount = includeTaxAmount.multiply(taxRate.divide(new BigDecimal("100"))).divide(new BigDecimal(1).add(taxRate.divide(new BigDecimal("100"))), 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("taxamount", taxAmount, index);
                supplierDetailRow.set("excepttaxamount", includeTaxAmount.subtract(taxAmount));
            }

            // Totals are rebuilt from every row on each change rather than adjusted by a
            // difference, and a null amount counts as zero.
            for (DynamicObject supplierDetail : supplierDetailCol) {
                BigDecimal singleIncludeTaxPrice;
                BigDecimal singleTaxAmount;
                BigDecimal singleExceptTaxAmount;
                if (supplierDetail.getBigDecimal("inclutaxamount") == null) {
                    singleIncludeTaxPrice = BigDecimal.ZERO;
                } else {
                    singleIncludeTaxPrice = supplierDetail.getBigDecimal("inclutaxamount");
                }
                if (supplierDetail.getBigDecimal("taxamount") == null) {
                    singleTaxAmount = BigDecimal.ZERO;
                } else {
                    singleTaxAmount = supplierDetail.getBigDecimal("taxamount");
                }
                if (supplierDetail.getBigDecimal("excepttaxamount") == null) {
                    singleExceptTaxAmount = BigDecimal.ZERO;
                } else {
                    singleExceptTaxAmount = supplierDetail.getBigDecimal("excepttaxamount");
                }
                sumIncludeTaxPrice = sumIncludeTaxPrice.add(singleIncludeTaxPrice);
                sumTaxAmount = sumTaxAmount.add(singleTaxAmount);
                sumExceptTaxAmount = sumExceptTaxAmount.add(singleExceptTaxAmount);
            }
            // The header rate is the ratio of total tax to total amount excluding tax, kept to 4
            // places. Example: rows with tax 13 on 100 and tax 6 on 100 give 19 / 200 = 0.0950,
            // shown as 9.50; a zero total skips the division and uses zero.
            if (sumExceptTaxAmount.compareTo(BigDecimal.ZERO) != 0) {
                sumTaxRate = sumTaxAmount.divide(sumExceptTaxAmount, 4, BigDecimal.ROUND_HALF_UP);
            } else {
                sumTaxRate = BigDecimal.ZERO;
            }
            this.getModel().setValue("tenderprice", sumIncludeTaxPrice);
            // With a single row its own tax rate, already in percent form, is copied directly
            // instead of going through the rounded ratio.
            if (supplierDetailCol.size() == 1) {
                this.getModel().setValue("pricevat", supplierDetailCol.get(0).getBigDecimal("taxrate"));
            } else {
                this.getModel().setValue("pricevat", sumTaxRate.multiply(new BigDecimal("100")));
            }
            this.getModel().setValue("notaxtenderprice", sumExceptTaxAmount);
            this.getModel().setValue("tax", sumTaxAmount);
            // Refreshes the four header fields on the view after the model values are set.
            this.getView().updateView("tenderprice");
            this.getView().updateView("pricevat");
            this.getView().updateView("notaxtenderprice");
            this.getView().updateView("tax");
        }
        //投标总价和税率变化时候的自动计算
        else if (StringUtils.equals(fieldName, "tenderprice") || StringUtils.equals(fieldName, "pricevat")) {
            //税率为0时，不含税投标总价等于投标总价
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParamMap = (Map<String, Object>) formShowParameter.getCustomParam("parentParam");
            String appId  = customParamMap.get("appId").toString();
            // The adjustment applies only when the map's "appId" is "resp"; a missing "appId" key
            // throws on toString.
            if("resp".equals(appId)){
                // pricevat is held in percent form, so it is divided by 100 here; only its
                // comparison with zero matters, and a zero rate sets the price excluding tax equal
                // to the tender price, leaving it unchanged otherwise.
                BigDecimal priceVat = dataEntity.getBigDecimal("pricevat").divide(new BigDecimal("100"));
                BigDecimal tenderPrice = dataEntity.getBigDecimal("tenderprice");
                if(priceVat.compareTo(BigDecimal.ZERO)==0){
                    this.getModel().setValue("notaxtenderprice",tenderPrice);
                }
            }
        }
        //税率资料变化的时候，同步该行的税率
        else if (StringUtils.equals(fieldName, "bd_taxrate")) {
            // Selecting tax-rate basedata copies its "taxrate" into the same row's tax rate, and
            // clearing the selection sets the rate to 0.
            ChangeData[] dataSet = args.getChangeSet();
            ChangeData changedata = dataSet[0];
            Object newVal = changedata.getNewValue();
            int rowIndex = changedata.getRowIndex();
            if(newVal == null){
                this.getModel().setValue("taxrate",new BigDecimal(0),rowIndex);
            }
            else{
                DynamicObject bdTaxRate = (DynamicObject)newVal;
                this.getModel().setValue("taxrate",bdTaxRate.getBigDecimal("taxrate"),rowIndex);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only save and submit convert percentages back to fractions, for example 13 to 0.13; any
        // other operation leaves the entity in percent form.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        if("save".equals(operateKey) || "submit".equals(operateKey)){
            //保存前将界面上的整数形式除以100变为小数形式
            //pricevat
            BigDecimal pricevat = dataEntity.getBigDecimal("pricevat").divide(new BigDecimal("100"));
            dataEntity.set("pricevat",pricevat);
            //关于rate_percent的处理
            BigDecimal rate = dataEntity.getBigDecimal("rate").divide(new BigDecimal("100"));
            dataEntity.set("rate",rate);
            //关于taxrate,costrate_percent的处理
            DynamicObjectCollection supplierDetailCol = dataEntity.getDynamicObjectCollection("supplierdetail");
            for(DynamicObject supplierDetail : supplierDetailCol){
                BigDecimal taxRate = supplierDetail.getBigDecimal("taxrate").divide(new BigDecimal("100"));
                BigDecimal costRate = supplierDetail.getBigDecimal("costrate").divide(new BigDecimal("100"));
                supplierDetail.set("taxrate",taxRate);
                supplierDetail.set("costrate",costRate);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The operation's result message is hidden whenever a result is present.
        OperationResult operationResult = args.getOperationResult();
        if (operationResult != null) {
            operationResult.setShowMessage(false);
        }
        //保存、提交后将小数形式乘100恢复为界面上的整数形式，再次保存时不会重复除以100
        if ("save".equals(args.getOperateKey()) || "submit".equals(args.getOperateKey())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The header pricevat and rate are multiplied back by 100 in the same way as in
            // initTenDidDetail, for example 0.13 back to 13.
            for (String key : new String[] {"pricevat", "rate"}) {
                dataEntity.set(key, dataEntity.getBigDecimal(key).multiply(new BigDecimal("100")));
            }
            // Each supplier detail row's tax rate and cost rate are restored the same way, undoing
            // the per-row division in beforeDoOperation.
            for (DynamicObject supplierDetail : dataEntity.getDynamicObjectCollection("supplierdetail")) {
                for (String key : new String[] {"taxrate", "costrate"}) {
                    supplierDetail.set(key, supplierDetail.getBigDecimal(key).multiply(new BigDecimal("100")));
                }
            }
        }
    }


}
