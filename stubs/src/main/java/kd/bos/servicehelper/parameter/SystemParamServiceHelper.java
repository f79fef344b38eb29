// Stand-in for the host platform's kd.bos API: app parameters per app and org, set as data by the host; a
// parameter never set reads as null.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    private static String key(String appId, long orgId, String paramKey) {
        return appId + "/" + orgId + "/" + paramKey;
    }

    public static Object getAppParameter(String appId, long orgId, String paramKey) {
        return PARAMETERS.get(key(appId, orgId, paramKey));
    }

    public static void setAppParameter(String appId, long orgId, String paramKey, Object value) {
        if (value == null) {
            PARAMETERS.remove(key(appId, orgId, paramKey));
        } else {
            PARAMETERS.put(key(appId, orgId, paramKey), value);
        }
    }

    public static void clear() {
        PARAMETERS.clear();
    }
}
