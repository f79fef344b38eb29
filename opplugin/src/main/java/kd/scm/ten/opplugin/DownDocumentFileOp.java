/*
 * Asks the framework to load the bid project and supplier fields, and after the transaction of the
 * batch-download operation passes each affected record to
 * DownDocumentFileUtil.updateBidOpenSupplierEntry; any other operation key does nothing.
 */
package kd.scm.ten.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.ten.formplugin.util.DownDocumentFileUtil;

public class DownDocumentFileOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys, the records handed to the utility after the transaction would not
        // carry the project and supplier values.
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("supplier");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        if ("btn_batch_download".equals(operationKey)){
            for (DynamicObject dataEntity : dataEntities) {
                DownDocumentFileUtil.updateBidOpenSupplierEntry(dataEntity);
                }
            }
    }
    }
