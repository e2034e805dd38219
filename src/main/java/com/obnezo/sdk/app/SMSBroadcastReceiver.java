package com.obnezo.sdk.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.IncomingSmsTask;
import unnamed.SmsCodeType;
import unnamed.MessagingManager;
import unnamed.UserService;

/**
 * Turns incoming SMS bodies that carry a "#s" or "#p" marker into tasks for the registered user
 * service.
 */
public final class SMSBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            List<SmsMessage> messages = new ArrayList<>();
            // From API 19 the platform helper parses the intent. Older releases read the raw
            // "pdus" extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                extractSmsMessages(intent, messages);
            } else {
                extractSmsMessagesFromPdus(intent, messages);
            }
            for (SmsMessage msg : messages) {
                if (msg != null) {
                    String body = null;
                    // If getMessageBody throws, body stays null and the message is skipped.
                    try {
                        body = msg.getMessageBody();
                    } catch (Exception e) {
                        new StringBuilder("Exception in getMessageBody: ").append(e.toString());
                    }
                    if (!TextUtils.isEmpty(body)) {
                        String trimmed = body.trim();

                        // The payload follows a "#s" or "#p" marker.
                        int index = trimmed.indexOf("#s");
                        // "#s" takes precedence: the continue means a body holding both markers is
                        // dispatched once, as SIGNUP. The payload is everything after the
                        // marker, and text before it is dropped. For example, "code #s123" gives
                        // index 5, offset 7 and payload "123".
                        if (index != -1) {
                            int type = SmsCodeType.SIGNUP;
                            int offset = index + 2;
                            dispatchToListener(type, trimmed.substring(offset));
                            continue;
                        }

                        index = trimmed.indexOf("#p");
                        if (index != -1) {
                            int type = SmsCodeType.RESET_PASSWORD;
                            int offset = index + 2;
                            dispatchToListener(type, trimmed.substring(offset));
                        }
                    }
                }
            }
        }
        // Set for every broadcast, including ones with another action or no usable message.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Runs the task on the main thread. If no handler is registered, the message is dropped.
     */
    private static void dispatchToListener(int mode, String message) {
        UserService service = MessagingManager.getConversationHandler();
        if (service != null) {
            new Handler(Looper.getMainLooper()).post(new IncomingSmsTask(service, mode, message));
        }
    }

    @TargetApi(19)
    private static void extractSmsMessages(Intent intent, List<SmsMessage> messages) {
        SmsMessage[] msgs = null;
        try {
            msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (Exception e) {
            new StringBuilder("android system lib error: ").append(e.getMessage());
        }
        // Parse failures are swallowed and null entries skipped, so the list may stay empty.
        if (msgs != null && msgs.length != 0) {
            for (SmsMessage msg : msgs) {
                if (msg != null) {
                    messages.add(msg);
                }
            }
        }
    }

    private static void extractSmsMessagesFromPdus(Intent intent, List<SmsMessage> messages) {
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus != null) {
            for (Object pdu : pdus) {
                SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
                if (msg != null) {
                    messages.add(msg);
                }
            }
        }
    }
}
