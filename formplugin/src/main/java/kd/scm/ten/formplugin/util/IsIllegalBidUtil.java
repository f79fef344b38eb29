package kd.scm.ten.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 非法投标判断
 */
public class IsIllegalBidUtil {

	/**
	 * 当前请求的登录IP
	 */
	public static String getLoginIp() {
		return RequestContext.get().getLoginIP();
	}

	/**
	 * 同一项目同一标段，是否已有其他供应商从同一登录IP投标（按投标记录判断）；IP为空时不判断
	 *
	 * @param supplierId         本次投标的供应商id
	 * @param projectId          招标项目id
	 * @param sectionName        标段名称
	 * @param ip                 本次投标的登录IP
	 * @param tenderRecordFormId 投标记录表单标识
	 * @return 非法投标为 true
	 */
	public static boolean isIllegalBidInOpen(Long supplierId, Long projectId, String sectionName, String ip,
			String tenderRecordFormId) {
		// A blank IP never counts as illegal, so records without an IP are not matched against
		// each other.
		if (StringUtils.isBlank(ip)) {
			return false;
		}
		// Only records with istender true count, and the bidder's own records are excluded, so the
		// same supplier may bid again from the same IP.
		return QueryServiceHelper.exists(tenderRecordFormId,
				new QFilter[] { new QFilter("bidproject", "=", projectId),
						new QFilter("sectionname", "=", sectionName),
						new QFilter("loginip", "=", ip),
						new QFilter("istender", "=", true),
						new QFilter("supplier", "!=", supplierId) });
	}
}
