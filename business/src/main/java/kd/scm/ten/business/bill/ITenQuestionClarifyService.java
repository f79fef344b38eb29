package kd.scm.ten.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 问题澄清服务
 */
public interface ITenQuestionClarifyService {

	/**
	 * 获取供应商在招标项目中待澄清的问题澄清单，没有时返回 null
	 */
	DynamicObject getUnclarifiedData(Object bidProjectId, Object supplierId);
}
