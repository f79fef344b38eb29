package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开标服务
 */
public interface IBidOpenService {

	/**
	 * 为招标项目生成开标单：每个项目标段一行，标段下为发标的供应商
	 *
	 * @param bidProjectId 招标项目id
	 * @param isAuto 是否自动生成（自动生成的开标单为“未开始”，否则为“暂存”）
	 * @return 保存后的开标单
	 */
	DynamicObject saveBidOpen(Long bidProjectId, boolean isAuto);
}
