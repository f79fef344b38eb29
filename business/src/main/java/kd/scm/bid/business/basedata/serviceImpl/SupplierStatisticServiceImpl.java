/*
 * Returns the single statistics record for a supplier in the given entity, looked up by its
 * supplier field. If there is none, it creates a record, stamps the supplier and creation time,
 * and saves it, so the caller gets a record that is already stored.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;

/**
 * 供应商统计服务：每个供应商一条统计记录（supplier 为供应商id）
 */
public class SupplierStatisticServiceImpl implements ISupplierStatisticService {

	@Override
	public DynamicObject getSupplierStatistic(Long supplierId, String entityName) {
		// Only id and supplier are loaded, so an existing record comes back without its other
		// fields.
		DynamicObject supplierStatistic = BusinessDataServiceHelper.loadSingle(entityName, "id,supplier",
				new QFilter[] { new QFilter("supplier", "=", supplierId) });
		if (supplierStatistic == null) {
			supplierStatistic = BusinessDataServiceHelper.newDynamicObject(entityName);
			supplierStatistic.set("supplier", supplierId);
			supplierStatistic.set("createtime", new Date());
			// Saved at once so that a later call for the same supplier finds this record instead
			// of creating another one.
			SaveServiceHelper.save(new DynamicObject[] { supplierStatistic });
		}
		return supplierStatistic;
	}
}
