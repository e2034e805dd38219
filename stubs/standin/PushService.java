package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push service (GCM) between the messaging server and the app: the server hands it
 * an event for a device's push token (registered with PUT account/pushtoken), and it passes the event
 * on as the data message that com.obnezo.sdk.service.PushBroadcastReceiver reads: extra "meta_data"
 * holding the event's JSON (its "type" and fields), plus "from" and "collapse_key".
 * Every message is kept in a log; without an installed PushDelivery nothing reaches a device.
 */
public final class PushService {
    public static final String SENDER = "standin-push";
    private static volatile PushDelivery sDelivery;
    private static final List<String[]> LOG = new CopyOnWriteArrayList<String[]>();

    private PushService() {
    }

    /** Installs the last hop to the device (null: messages are only logged). */
    public static void setDelivery(PushDelivery delivery) {
        sDelivery = delivery;
    }

    static void send(String userId, String pushToken, JsonObject event) {
        Map<String, String> extras = new LinkedHashMap<String, String>();
        extras.put("from", SENDER);
        extras.put("collapse_key", "do_not_collapse");
        extras.put("meta_data", event.toString());
        LOG.add(new String[] {userId, pushToken, event.toString()});
        PushDelivery delivery = sDelivery;
        if (delivery != null) {
            delivery.deliver(userId, pushToken, extras);
        }
    }

    /** The meta_data JSON of every push message sent to a user's devices, oldest first. */
    public static List<String> sentTo(String userId) {
        List<String> events = new ArrayList<String>();
        for (String[] entry : LOG) {
            if (entry[0].equals(userId)) {
                events.add(entry[2]);
            }
        }
        return events;
    }

    public static void clear() {
        LOG.clear();
    }
}
