// Stand-in for the host platform's kd.bos API: the message center. Sent messages get an id and are kept
// in order, so the host part and tests can read what was sent.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

public class MessageCenterServiceHelper {

    private static final List<MessageInfo> SENT = new ArrayList<>();

    /**
     * Only records the message; nothing reaches its receivers.
     */
    public static synchronized Long sendMessage(MessageInfo message) {
        message.setId(DataStore.newId());
        SENT.add(message);
        return message.getId();
    }

    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    public static synchronized void clear() {
        SENT.clear();
    }
}
