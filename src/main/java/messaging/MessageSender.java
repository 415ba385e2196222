package messaging;

import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands the service's events to the receivers subscribed to them. An event is a name ("what") and
 * a code; each receiver of that name and code gets {@code send(code, bundle)}. A sticky event is
 * kept, the last one per name and code, and handed at once to a receiver that subscribes later.
 */
public class MessageSender {
    private final Map<String, Map<Long, ResultReceiver>> receivers = new HashMap<>();
    private final Map<String, Bundle> stickyEvents = new HashMap<>();
    private long lastId = 0;

    private static String key(String what, int code) {
        return what + "#" + code;
    }

    /**
     * Subscribes the receiver to the events of this name and code.
     *
     * @return the id that removes the subscription
     */
    public synchronized long requestMessage(String what, int code, ResultReceiver receiver) {
        String key = key(what, code);
        Map<Long, ResultReceiver> matching = receivers.get(key);
        if (matching == null) {
            matching = new LinkedHashMap<>();
            receivers.put(key, matching);
        }
        long id = ++lastId;
        matching.put(id, receiver);
        if (stickyEvents.containsKey(key)) {
            receiver.send(code, stickyEvents.get(key));
        }
        return id;
    }

    public synchronized void removeRequest(String what, int code, long id) {
        Map<Long, ResultReceiver> matching = receivers.get(key(what, code));
        if (matching != null) {
            matching.remove(id);
        }
    }

    /**
     * Sends the event to its receivers. With sticky, it is also kept for those that subscribe
     * later.
     */
    public synchronized void send(String what, int code, Bundle bundle, boolean sticky) {
        String key = key(what, code);
        if (sticky) {
            stickyEvents.put(key, bundle);
        }
        Map<Long, ResultReceiver> matching = receivers.get(key);
        if (matching != null) {
            for (ResultReceiver receiver : matching.values()) {
                receiver.send(code, bundle);
            }
        }
    }

    /**
     * Sends an event that only the receivers subscribed now get.
     */
    public void post(String what, int code, Bundle bundle) {
        send(what, code, bundle, false);
    }
}
