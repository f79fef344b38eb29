package kd.scm.ten.common.util;

/**
 * 投标应用（ten/resp）与招标应用（bid/rebm）的对应
 */
public class AppIdUtil {

	/**
	 * 投标应用对应的招标应用：ten 对应 bid，其余对应 rebm
	 */
	public static String getBidAppId(String appId) {
		// A null or unknown id maps to rebm, and getTenAppId maps rebm back to resp.
		return "ten".equals(appId) ? "bid" : "rebm";
	}

	/**
	 * 招标应用对应的投标应用：bid 对应 ten，其余对应 resp
	 */
	public static String getTenAppId(String appId) {
		return "bid".equals(appId) ? "ten" : "resp";
	}
}
