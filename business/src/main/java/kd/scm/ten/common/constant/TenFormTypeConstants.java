/*
 * Prefixes a form name with ten_ when the calling class's third package segment is ten or bid,
 * otherwise with resp_, e.g. kd.scm.ten.x with mytender gives ten_mytender.
 */
package kd.scm.ten.common.constant;

/**
 * 投标应用的表单标识：应用取自调用类包名的第三段（kd.scm.ten 为 ten_，kd.scm.resp 为 resp_）
 */
public class TenFormTypeConstants {

	public static String getFormConstant(String name, Class<?> cls) {
		String app = cls.getPackage().getName().split("\\.")[2];
		return ("ten".equals(app) || "bid".equals(app) ? "ten" : "resp") + "_" + name;
	}
}
