package standin;

import java.util.Map;

/**
 * Stand-in for the push service's last hop: hands one push message (its data extras, among them
 * "meta_data", the JSON of the server's event) to the device that registered the push token.
 * The test or the start command installs one with PushService.setDelivery; AndroidBroadcasts.pushTo
 * makes one that broadcasts the message to the app as the push service does.
 */
public interface PushDelivery {
    void deliver(String userId, String pushToken, Map<String, String> extras);
}
