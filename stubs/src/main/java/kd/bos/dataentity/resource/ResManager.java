// Stand-in for the host platform's kd.bos API: multi-language texts; gives the default (Chinese) text.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
