/*
 * Prefixes a form name with bid_ when the calling class's third package segment is ten or bid,
 * otherwise with rebm_, e.g. kd.scm.bid.x with project gives bid_project.
 */
package kd.scm.bid.common.constant;

/**
 * 招标应用的表单标识：应用取自调用类包名的第三段（kd.scm.ten 为 bid_，kd.scm.resp 为 rebm_）
 */
public class FormTypeConstants {

	public static String getFormConstant(String name, Class<?> cls) {
		String app = cls.getPackage().getName().split("\\.")[2];
		return ("ten".equals(app) || "bid".equals(app) ? "bid" : "rebm") + "_" + name;
	}
}
