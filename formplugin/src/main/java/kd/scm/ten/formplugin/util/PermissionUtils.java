package kd.scm.ten.formplugin.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限校验
 */
public class PermissionUtils {

	/**
	 * 当前用户在组织下是否拥有表单的权限项；未登录的用户没有任何权限
	 *
	 * @param permItemId 权限项编码，如 QXX0188
	 * @param orgId      组织id，未选组织时为 -1
	 * @param appId      应用标识
	 * @param entityNum  表单标识
	 * @return 有权限为 true
	 */
	public static boolean checkPermission(String permItemId, long orgId, String appId, String entityNum) {
		long userId = RequestContext.get().getCurrUserId();
		// A user id of 0 means nobody is logged in, so false is returned without calling the
		// permission service.
		if (userId == 0L) {
			return false;
		}
		return PermissionServiceHelper.checkPermission(userId, orgId, appId, entityNum, permItemId);
	}
}
