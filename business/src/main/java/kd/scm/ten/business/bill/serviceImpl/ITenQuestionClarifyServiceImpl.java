/*
 * Finds one pending clarification bill for a supplier in a project with a single filtered load.
 * The form name comes from FormTypeConstants with this kd.scm.ten class, which gives
 * bid_questionclarify.
 */
package kd.scm.ten.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.ten.business.bill.ITenQuestionClarifyService;

/**
 * 问题澄清服务
 */
public class ITenQuestionClarifyServiceImpl implements ITenQuestionClarifyService {

	/**
	 * 待澄清：该项目的问题澄清单，状态为 UNCLARIFIED，澄清供应商（clarifysupplier）以该供应商id开头，
	 * 澄清截止时间未到，且不是再次投标（is_again_bidding 为 "0" 或空格）；与我的投标列表的待澄清标识条件一致
	 */
	@Override
	public DynamicObject getUnclarifiedData(Object bidProjectId, Object supplierId) {
		// clarifysupplier is matched with a prefix pattern, e.g. supplier 12 gives 12%. The
		// deadline must be later than the time of the call, and is_again_bidding may be 0 or a
		// single space.
		return BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("questionclarify", getClass()),
				"id,billstatus",
				new QFilter[] { new QFilter("bidproject.id", "=", bidProjectId),
						new QFilter("billstatus", "=", "UNCLARIFIED"),
						new QFilter("clarifysupplier", "like", supplierId + "%"),
						new QFilter("clarifydeadline", ">", new Date()),
						new QFilter("is_again_bidding", "=", "0").or(new QFilter("is_again_bidding", "=", " ")) });
	}
}
