package kd.scm.ten.formplugin.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 撤标相关的系统参数
 */
public class RevokeBidUtil {

	/**
	 * 读取招标应用在组织下的布尔参数（如 revoke 是否允许撤标）；未设置时为 false
	 *
	 * @param appId    招标应用标识（bid/rebm）
	 * @param orgId    组织id
	 * @param paramKey 参数标识
	 * @return 参数值
	 */
	public static Boolean getSystemParameter(String appId, long orgId, String paramKey) {
		// A parameter that was never set comes back null and is read as false.
		Object value = SystemParamServiceHelper.getAppParameter(appId, orgId, paramKey);
		if (value == null) {
			return Boolean.FALSE;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Text values are trimmed and only "1" or "true" in any case mean true, so " TRUE " gives
		// true and "0" or "yes" give false.
		String text = value.toString().trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}
}
