/*
 * Two payment checks. statgeIsCharge tests whether a stage is named in a comma-separated list, and
 * isCanCharge walks the pay bills, fee type "0" before deposit type "1", and returns the first
 * blocking tip.
 */
package kd.scm.ten.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 收费阶段判断：招标项目的 chargingstage 记录需在哪些环节前缴费（如 backbook 下载标书、backproject 投标），
 * 多个环节以逗号分隔
 */
public class ChargeStagePdUtil {

	/**
	 * 项目收费阶段是否包含该环节
	 *
	 * @param stage       环节，如 backbook、backproject
	 * @param chargeStage 项目的收费阶段
	 * @return 该环节前需要缴费为 true
	 */
	public static boolean statgeIsCharge(String stage, String chargeStage) {
		if (stage == null || chargeStage == null) {
			return false;
		}
		// Each piece is trimmed, so "backbook, backproject" matches backproject; a null stage or
		// null list has already returned false.
		for (String value : chargeStage.split(",")) {
			if (stage.equals(value.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 缴费单是否允许继续：标书费（type 0）先于投标保证金（type 1）判断，
	 * 状态 0、4 为未缴纳，1 为采购方未确认，其余视为已缴纳
	 *
	 * @param bidPayList 缴费单
	 * @return 允许继续返回 "true"，否则返回提示信息
	 */
	public static String isCanCharge(DynamicObject[] bidPayList) {
		String tip = checkType(bidPayList, "0");
		if (tip == null) {
			tip = checkType(bidPayList, "1");
		}
		return tip == null ? "true" : tip;
	}

	private static String checkType(DynamicObject[] bidPayList, String type) {
		if (bidPayList == null) {
			return null;
		}
		boolean isFee = "0".equals(type);
		// Null bills and bills of another type are skipped, and the first bill of the type with
		// status 0, 4 or 1 decides. For example, [status 2, status 0] yields the unpaid tip, and a
		// null array passes.
		for (DynamicObject bidPay : bidPayList) {
			if (bidPay == null || !type.equals(bidPay.getString("type"))) {
				continue;
			}
			String status = bidPay.getString("status");
			if ("0".equals(status) || "4".equals(status)) {
				return isFee
						? ResManager.loadKDString("请先缴纳标书费。", "ChargeStagePdUtil_0", "scm-ten-formplugin", new Object[0])
						: ResManager.loadKDString("请缴纳投标保证金。", "ChargeStagePdUtil_1", "scm-ten-formplugin", new Object[0]);
			}
			if ("1".equals(status)) {
				return isFee
						? ResManager.loadKDString("采购方未确认标书费，请联系确认。", "ChargeStagePdUtil_2", "scm-ten-formplugin", new Object[0])
						: ResManager.loadKDString("采购方未确认投标保证金，请联系确认。", "ChargeStagePdUtil_3", "scm-ten-formplugin", new Object[0]);
			}
		}
		return null;
	}
}
