// Stand-in for the host platform's kd.bos API: function permissions, granted as data by the host (user, org,
// app, entity, permission item); a check passes only for an exact grant, so a user without one is refused.
package kd.bos.servicehelper.permission;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionServiceHelper {

    private static final Set<String> GRANTS = ConcurrentHashMap.newKeySet();

    private static String key(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return userId + "/" + orgId + "/" + appId + "/" + entityNum + "/" + permItemId;
    }

    public static boolean checkPermission(long userId, long orgId, String appId, String entityNum,
            String permItemId) {
        return GRANTS.contains(key(userId, orgId, appId, entityNum, permItemId));
    }

    public static void grant(long userId, long orgId, String appId, String entityNum, String permItemId) {
        GRANTS.add(key(userId, orgId, appId, entityNum, permItemId));
    }

    public static void clear() {
        GRANTS.clear();
    }
}
