// Stand-in for the host platform's kd.bos API: the attachment store, the files of each attachment panel
// of a bill, kept by form id, primary key and panel key.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> FILES = new ConcurrentHashMap<>();

    private static String key(String formId, Object pk, String panelKey) {
        return formId + "/" + pk + "/" + panelKey;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        return new ArrayList<>(FILES.getOrDefault(key(formId, pk, panelKey), new ArrayList<>()));
    }

    /** Keeps the files of one panel, as the host does when a bill with attachments is saved. */
    public static void upload(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        FILES.put(key(formId, pk, panelKey), new ArrayList<>(attachments));
    }

    public static void clear() {
        FILES.clear();
    }
}
