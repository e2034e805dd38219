package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import java.util.Map;

/**
 * Stand-in for the system's side of push messages and incoming SMS: builds the broadcasts that the
 * push service and the telephony stack send to the app, and hands them to the app's Context on its
 * main thread. Uses the Android API only (no test framework), so a test or a run installs it:
 * PushService.setDelivery(AndroidBroadcasts.pushTo(context)), and
 * context.sendBroadcast(AndroidBroadcasts.smsIntent(context, MessagingServer.lastSms(number))).
 */
public final class AndroidBroadcasts {
    /** The action of a push service data message. */
    public static final String PUSH_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    public static final String PUSH_RECEIVER = "com.obnezo.sdk.service.PushBroadcastReceiver";

    private AndroidBroadcasts() {
    }

    /** A PushDelivery that broadcasts each push message to the app's push receiver on the main thread. */
    public static PushDelivery pushTo(final Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        return new PushDelivery() {
            @Override
            public void deliver(String userId, String pushToken, Map<String, String> extras) {
                final Intent intent = pushIntent(context, extras);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        context.sendBroadcast(intent);
                    }
                });
            }
        };
    }

    /** The push service's broadcast of one data message (extras "meta_data", "from", ...). */
    public static Intent pushIntent(Context context, Map<String, String> extras) {
        Intent intent = new Intent(PUSH_ACTION);
        intent.setClassName(context.getPackageName(), PUSH_RECEIVER);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        return intent;
    }

    /** The SMS_RECEIVED broadcast of one SMS from the messaging server's sender, as the system sends it. */
    public static Intent smsIntent(Context context, String text) {
        byte[][] pdus = {SmsPdu.deliver(MessagingServer.SMS_SENDER, text, System.currentTimeMillis())};
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
