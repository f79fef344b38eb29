package kd.scm.ten.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.enums.BidBackTypeEnum;

/**
 * 投标公共工具
 */
public class CommonUtil {

	/**
	 * 项目中该回标类型的投标截止时间：只回技术标取 techdeadline，只回商务标取 busdeadline，
	 * 未配置或都回时取开标截止时间 bidopendeadline；都未配置返回 null
	 */
	public static Date getBackDeadLineDate(String backBidType, Object bidProjectId) {
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project");
		if (bidProject == null) {
			bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "rebm_project");
		}
		if (bidProject == null) {
			return null;
		}
		Date deadline = null;
		if (BidBackTypeEnum.TECHNICAL.getValue().equals(backBidType)) {
			deadline = bidProject.getDate("techdeadline");
		} else if (BidBackTypeEnum.BUSSINESS.getValue().equals(backBidType)) {
			deadline = bidProject.getDate("busdeadline");
		}
		return deadline != null ? deadline : bidProject.getDate("bidopendeadline");
	}
}
