/*
 * Turns an incoming push broadcast into a PushEvent and passes it to MessagingService as a start
 * intent under "int_pushevent"; there onStartCommand hands it to the push handler as message 113.
 * parseEvent prefers the "meta_data" JSON string in the extras and switches on its "type" field,
 * mapping each known name to a numeric code and a bundle of fields. Without meta_data, a
 * "registration_id" extra yields a registration event with code 16. Parse failures, unknown types
 * and the absence of both extras produce null, and then no service is started. The broadcast
 * result code is set to RESULT_OK in every case.
 */
package com.obnezo.sdk.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.PushEvent;
import com.obnezo.sdk.data.VideoTranscodeData;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonHelper;
import unnamed.ServiceComponent;
import unnamed.JobState;
import unnamed.WakeLockHandler;

/**
 * Manages push notifications.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

    /**
     * Receives a parsed push message from any push service and forwards it the receiver service.
     * @param context {@link Context} of the received message.
     * @param intent information about the push message (Action, Category, etc)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Parse the message into a PushEvent, if possible
        PushEvent event = parseEvent(intent.getExtras());
        // Only "initiatecall" events set priority, so only they take a wake lock before the
        // service is started.
        if (event != null) {
            // Acquire the lock for priority messages
            if (event.priority)
                //noinspection deprecation
                WakeLockHandler.getInstance().acquireWakeLock(context);

            // Create an intent to the receiver service
            Intent serviceIntent = new Intent(context, MessagingService.class);
            // The event travels as a Parcelable extra and is read back with getParcelableExtra in
            // onStartCommand.
            serviceIntent.putExtra("int_pushevent", event);
            context.startService(serviceIntent);
        }

        // Signal the push service the outcome
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Parses a push event bundle into a {@link PushEvent} object.
     *
     * @param extras bundle from a received push notification message
     * @return the parsed {@link PushEvent} object.
     */
    private static PushEvent parseEvent(Bundle extras) {
        // Null extras return null. ParseException and JSONException are both caught and turned
        // into null, while unchecked exceptions are not caught here.
        PushEvent event = null;
        if (extras != null) {
            try {
                String metaDataString,
                        regId;
                JSONObject json;
                new ServiceComponent();
                if (extras == null)
                    throw new ParseException("Bundle is null in parseValue", 0);
                extras.getString("from");
                // meta_data takes precedence: when both extras are present, the JSON is parsed and
                // registration_id is ignored.
                metaDataString = extras.getString("meta_data");
                regId = extras.getString("registration_id");
                if (TextUtils.isEmpty(metaDataString)) {
                    if (!TextUtils.isEmpty(regId)) {
                        // The registration id is stored under "registrationid", without the
                        // underscore used by the incoming extra.
                        event = new PushEvent(16, "registration_id");
                        event.data.putString("registrationid", regId);
                    } else {
                        event = null;
                    }
                } else {
                    // Initialise the json meta_data
                    json = new JSONObject(metaDataString);
                    // A missing or unrecognised type falls through to the final else, which
                    // throws, so the event becomes null.
                    String type = JsonHelper.getString("type", json, false);

                    // New inbound message
                    if ("messagenew".equals(type)) {
                        // Parse the message object
                        JSONObject msgData = json.getJSONObject("message");
                        event = new PushEvent(1, "messagenew");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", msgData, false));
                        event.data.putString("messageid", JsonHelper.getString("id", msgData, false));
                        event.data.putString("senderid", JsonHelper.optString("sender_id", msgData, false));
                        event.data.putLong("createdon", msgData.getLong("created_at"));
                    }
                    // A user is typing in a conversation
                    else if ("conversationuseristyping".equals(type)) {
                        event = new PushEvent(19, "conversationuseristyping");
                        // Unlike the other branches, the typing event reads its ids with
                        // ServiceComponent.getNonEmptyString.
                        event.data.putString("conversationid", ServiceComponent.getNonEmptyString("conversation_id", json));
                        event.data.putString("userid", ServiceComponent.getNonEmptyString("user_id", json));
                    }
                    // New conversation
                    else if ("conversationcreated".equals(type)) {
                        event = new PushEvent(7, "conversationcreated");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", json, false));
                    }
                    // New message in a conversation
                    else if ("messagecreated".equals(type)) {
                        JSONObject msgData = json.getJSONObject("message");
                        // Same fields and nesting as "messagenew", but event code 8.
                        event = new PushEvent(8, "messagecreated");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", msgData, false));
                        event.data.putString("messageid", JsonHelper.getString("id", msgData, false));
                        event.data.putString("senderid", JsonHelper.optString("sender_id", msgData, false));
                        event.data.putLong("createdon", msgData.getLong("created_at"));
                    }
                    // The user has been added to a conversation
                    else if ("conversationjoin".equals(type)) {
                        event = new PushEvent(4, "conversationjoin");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", json, false));
                    }
                    // The user has been removed/left a conversation
                    else if ("conversationleave".equals(type)) {
                        event = new PushEvent(3, "conversationleave");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", json, false));
                        // The leaving user's id is read from "profile_id" and stored as "userid".
                        event.data.putString("userid", JsonHelper.getString("profile_id", json, false));
                    }
                    else if ("conversationmodified".equals(type)) {
                        event = new PushEvent(5, "conversationmodified");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", json, false));
                    }
                    else if ("profiledeleted".equals(type)) {
                        // Carries only the event code 9 and no data fields.
                        event = new PushEvent(9, "profiledeleted");
                    }
                    else if ("profilemodified".equals(type)) {
                        new StringBuilder("test: ").append(json);
                        event = new PushEvent(13, "profilemodified");
                        // json is reassigned to the nested "profile" object, so the four fields
                        // below are read from it, not from the top level.
                        json = json.getJSONObject("profile");
                        event.data.putString("userid", JsonHelper.getString("id", json, false));
                        event.data.putString("avatarurl", JsonHelper.optString("avatar_url", json, false));
                        event.data.putString("firstname", JsonHelper.optString("firstname", json, false));
                        event.data.putString("lastname", JsonHelper.optString("lastname", json, false));
                    }
                    else if ("conversationdeleted".equals(type)) {
                        event = new PushEvent(10, "conversationdeleted");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", json, false));
                    }
                    // A known message has been deleted
                    else if ("messagedeleted".equals(type)) {
                        event = new PushEvent(2, "messagedeleted");
                        event.data.putString("messageid", JsonHelper.getString("id", json, false));
                    }
                    // The delivery status of a known message has changed
                    else if ("messagestatuschanged".equals(type)) {
                        event = new PushEvent(11, "messagestatuschanged");
                        event.data.putString("messageid", JsonHelper.getString("id", json, false));
                        // The status string is converted by ChatMessage.statusFromValue and stored
                        // as a Serializable, so receivers must read "msgstatus" with
                        // getSerializable.
                        event.data.putSerializable("msgstatus", ChatMessage.statusFromValue(JsonHelper.getString("status", json, false)));
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", json, false));
                    }
                    // The content of a known message has changed
                    else if ("messagemodified".equals(type)) {
                        event = new PushEvent(12, "messagemodified");
                        event.data.putString("messageid", JsonHelper.getString("id", json, false));
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", json, false));
                    }
                    // Status of video transcoding
                    else if ("videotranscodingstatus".equals(type)) {
                        event = new PushEvent(14, "videotranscodingstatus");
                        // The status string is parsed first because the two URL fields below are
                        // read only when it is COMPLETED; other states carry just the state and
                        // "task_id".
                        JobState status = VideoTranscodeData.parseStatus(
                                JsonHelper.getString("status", json, false));
                        VideoTranscodeData transcodeData = new VideoTranscodeData(status);
                        transcodeData.source = JsonHelper.getString("task_id", json, false);
                        if (status == JobState.COMPLETED) {
                            transcodeData.outputPath = JsonHelper.optString("url", json, false);
                            transcodeData.outputUrl = JsonHelper.optString("thumbnail_url", json, false);
                        }
                        event.data.putParcelable("videotranscodedata", transcodeData);
                    }
                    // A request to the client to initiate a call
                    else if ("initiatecall".equals(type)) {
                        event = new PushEvent(15, "initiatecall");
                        // The only event marked priority; "messagebody" holds the whole nested
                        // message object rewritten as JSON text.
                        event.priority = true;
                        JSONObject msgData = json.getJSONObject("message");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", msgData, false));
                        event.data.putString("messagebody", msgData.toString());
                    }
                    // The unread count of a conversation has changed
                    else if ("conversationunreadcountchanged".equals(type)) {
                        event = new PushEvent(17, "conversationunreadcountchanged");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", json, false));
                        event.data.putString("userid", JsonHelper.getString("user_id", json, false));
                        // getInt throws JSONException when "unread_count" is missing or not
                        // numeric, which discards the event.
                        event.data.putInt("unreadcount", json.getInt("unread_count"));
                    }
                    // The read position of a conversation has changed
                    else if ("conversationreaduptochanged".equals(type)) {
                        event = new PushEvent(18, "conversationreaduptochanged");
                        event.data.putString("conversationid", JsonHelper.getString("conversation_id", json, false));
                        event.data.putString("userid", JsonHelper.getString("user_id", json, false));
                        // "read_up_to" is stored as a long under "readupto".
                        event.data.putLong("readupto", json.getLong("read_up_to"));
                    } else {
                        new StringBuilder("Unknown PushEvent message: ").append(json.toString());
                        // The resulting JSONException is caught below, so an unknown type yields
                        // null.
                        throw new JSONException("Unknown PushEvent event_type: " + type);
                    }
                }

                // Every type branch either assigns an event or throws, so null is reached here
                // only when both meta_data and registration_id are empty.
                if (event == null) {
                    new StringBuilder("Could not parse PushEvent: ").append(extras.toString());
                    throw new ParseException("Data or regId is empty", 0);
                }
            } catch (ParseException e) {
                // Both catch blocks return null, and onReceive then starts no service and takes no
                // wake lock.
                e.toString();
                event = null;
            } catch (JSONException e) {
                e.toString();
                event = null;
            }
        }
        return event;
    }
}
