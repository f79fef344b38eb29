package kd.scm.ten.business.bill;

/**
 * 我的投标服务
 */
public interface IMyTenderService {

	/**
	 * 刷新供应商投标信息的投标状态
	 */
	void refreshMyTenderBiddingStatus(Object supplierId, String appId);
}
