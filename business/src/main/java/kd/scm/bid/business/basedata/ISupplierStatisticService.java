package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商统计服务
 */
public interface ISupplierStatisticService {

	/**
	 * 获取供应商的统计记录，没有时新建并保存
	 *
	 * @param supplierId 供应商id
	 * @param entityName 供应商统计实体标识
	 * @return 已保存的供应商统计记录
	 */
	DynamicObject getSupplierStatistic(Long supplierId, String entityName);
}
