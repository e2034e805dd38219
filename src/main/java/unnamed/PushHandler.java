/*
 * Runs on its own looper thread and does three jobs for the messaging service: a foreground
 * keep-alive loop, applying incoming push events to local storage or turning them into
 * conversation, user and typing requests, and keeping the device's push token registered with the
 * server. Message 125 starts or stops the loop and 134 is its self-posted tick. Message 113
 * carries a PushEvent in its bundle. Message 121 forces a registration, and 122 is the periodic
 * check that decides whether one is needed. Timers are all scheduled through
 * HandlerManager.postToPush, which drops a post when the same id is already queued, so
 * rescheduling from here never stacks a second copy. Nothing is processed while the service has no
 * session.
 */
package unnamed;

import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.PushEvent;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.data.VideoTranscodeData;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

import java.io.IOException;

public final class PushHandler extends ServiceHandler {

    // how often to ping
    private static final long KEEPALIVE_MS = 15000L;

    // the interval after which we check whether the push registration needs a refresh
    private static final long REGISTER_INTERVAL_MS = 3600000L;

    // the time we wait before trying again with a new registration
    private static final long REREGISTER_MS = 60000L;

    // the time we wait before retrying while offline or after a retryable failure
    private static final long RERTRY_PING_MS = 5000L;

    // parses the message bodies of transferred messages
    private MessageParser pendingMessages;

    // registers the push token with the server
    private PushTokenRequest registrar;

    /**
     * GCM sender id, read once from the manifest metadata in the constructor with surrounding
     * whitespace trimmed, and passed to InstanceID.getToken on every token request.
     */
    private String projectNumber;

    // the time of the last push event or keep alive sync
    public long lastKeepAlive;

    /**
     * HandlerManager creates this with the looper of its dedicated push thread, so every message
     * below runs on that thread rather than on the caller's, including the blocking registration
     * call.
     */
    PushHandler(
            final MessagingService messagingService, HandlerManager inManager,
            Looper looper,
            String appId) {
        super(messagingService, inManager, looper);
        pendingMessages = new MessageParser();

        projectNumber = MessagingManager.getMetaData(messagingService, "idtm_gcm_project_number").trim();

        // The registrar is bound here to the app id and the service's user agent; only the
        // session, token, OS release and device id vary per call in refreshRegistration.
        registrar = new PushTokenRequest(appId, messagingService.userAgent);
    }

    /**
     * Called from ServiceHandler.handleMessage once the service is ready, with the busy state set
     * while it runs.
     */
    @Override
    public final void processMessage(final Message msg) {
        // keep away from un-auth'd user
        if (!this.service.hasSession()) {
            // Dropping messages here also ends the keep-alive chain, because 134 is only reposted
            // from inside keepAlive; a 125 or 134 must be posted again once a session exists.
            return;
        }

        switch (msg.what) {
            case 125: {
                // 125 switches the loop on or off. In the foreground it runs a tick at once, and
                // that tick keeps reposting 134; otherwise the queued tick is removed so the loop
                // stops.
                if (this.service.registerForeground) {
                    keepAlive();
                } else {
                    // stop the keep alive messages
                    removeMessages(134);
                }
            }
            break;

            case 134: {
                // Self-scheduled tick. keepAlive repeats its own foreground and session checks, so
                // a tick queued before the app left the foreground does nothing and is not
                // reposted.
                keepAlive();
            }
            break;

            case 113: {
                // Get PushEvent
                final Bundle incoming = msg.getData();
                // The PushEvent arrives parceled in the bundle under int_pushevent; a null event
                // skips the whole block, including the lastKeepAlive update.
                PushEvent event = incoming.getParcelable("int_pushevent");
                // Any non-null event, unknown types included, sets lastKeepAlive once its case has
                // run, which holds off keepAlive's next cold sync for 30 seconds.
                if (event != null) {
                    new StringBuilder("handlePushEvent: ").append(event.type).append(", ").append(event.info);
                    // Each event type either writes to local storage directly on this thread or
                    // hands the conversation to HandlerManager.postToConversation. That method
                    // interns the id and skips the post when a refresh for the same id is already
                    // queued, so a burst of pushes for one conversation yields one queued refresh.
                    switch (event.type) {
                        case 1: {
                            String conversationId = event.getDataString("conversationid");
                            // Conversation Refresh is always required here.
                            this.manager.postToConversation(conversationId, 0L);
                        }
                        break;
                        case 13: {
                            String userId = event.getDataString("userid");
                            String firstName = event.getDataString("firstname");
                            String lastName = event.getDataString("lastname");
                            String avaterUrl = event.getDataString("avatarurl");
                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            User me = storage.getCurrentUser();
                            // Profile updates are ignored until a current user is stored, since
                            // the id comparison below needs it.
                            if (me == null) {
                                break;
                            }

                            // For the current user the profile goes through updateProfile. For
                            // anyone else only a locally stored contact is changed, and an unknown
                            // user id is ignored.
                            if (me.id.equals(userId)) {
                                me.updateProfile(firstName, lastName, avaterUrl);
                                storage.saveUser(me);
                            } else {
                                Contact contact = storage.getContact(userId);
                                if (contact != null) {
                                    // An empty first name keeps the stored one, while the last
                                    // name and avatar URL are copied as received.
                                    if (!TextUtils.isEmpty(firstName)) {
                                        contact.firstName = firstName;
                                    }
                                    contact.lastName = lastName;
                                    contact.avatarUrl = avaterUrl;
                                    storage.saveContact(contact);
                                }
                            }
                        }
                        break;
                        case 17: {
                            String convId = event.getDataString("conversationid");

                            // update the delivery state of a locally known conversation
                            int count = event.data.getInt("unreadcount");
                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            long lastCreate = storage.getConversationTimestamp(convId);
                            // A positive stored timestamp shows the conversation is known locally;
                            // for an unknown conversation the unread count is dropped, and the
                            // stored timestamp is handed back as it was read.
                            if (lastCreate > 0) {
                                storage.updateUnreadCount(convId, count, SyncState.PENDING, lastCreate);
                            }
                        }
                        break;
                        case 18: {
                            String convId = event.getDataString("conversationid");
                            String userId = event.getDataString("userid");
                            long lastCreate = event.data.getLong("readupto");
                            // mark the conversation as read up to the given time
                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            // The read marker is passed with the event's user id, which is not
                            // necessarily the current user.
                            storage.markRead(convId, userId, lastCreate);
                        }
                        break;

                        case 19: {
                            // You received typing PushEvent
                            if (!this.service.registerForeground) {
                                // Typing notices are only forwarded while in the foreground; in
                                // the background they are discarded, not queued.
                                break;
                            }
                            String typingId = event.getDataString("conversationid");
                            String userId = event.getDataString("userid");
                            Bundle bundle = new Bundle();
                            bundle.putString("int_convid", typingId);
                            bundle.putString("int_userid", userId);
                            // The bundle makes HandlerManager.sendMessage post even when a 144 is
                            // already queued, so every typing notice reaches TypingHandler, which
                            // coalesces its own sweeps.
                            manager.sendMessage(manager.typingHandler, 144, 0L, bundle);
                        }
                        break;

                        case 4: {
                            // Conversation Refresh is always required here.
                            String convId = event.getDataString("conversationid");

                            this.manager.postToConversation(convId, 0L);
                        }
                        break;

                        case 3: {
                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            User me = storage.getCurrentUser();
                            if (me == null) {
                                break;
                            }
                            String convId = event.getDataString("conversationid");
                            // The event's user id decides the outcome: if it is the current user
                            // the conversation is deleted locally, and for anyone else it is
                            // queued for a conversation refresh.
                            if (me.id.equals(event.getDataString("userid"))) {
                                storage.deleteConversation(convId);
                            } else {
                                this.manager.postToConversation(convId, 0L);
                            }
                        }
                        break;

                        case 5: {
                            this.manager.postToConversation(event.getDataString(
                                    "conversationid"), 0L);
                        }
                        break;

                        case 11: {
                            String convId = event.getDataString("conversationid");
                            String messageId = event.getDataString("messageid");
                            MessageStatus status = (MessageStatus) event.data.getSerializable("msgstatus");

                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            // Applies the reported status to one message, located by conversation
                            // and message id.
                            storage.updateMessageStatus(convId, messageId, status);
                        }
                        break;
                        case 10: {
                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            storage.deleteConversation(event.getDataString("conversationid"));
                        }
                        break;

                        case 16: {
                        }
                        break;

                        case 14: {
                            // The bundle needs the class loader of VideoTranscodeData before
                            // getParcelable, otherwise Android cannot unparcel the custom type.
                            event.data.setClassLoader(VideoTranscodeData.class.getClassLoader());
                            VideoTranscodeData msgData = event.data.getParcelable("videotranscodedata");

                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            // The transcode result is matched to a local message by its task id
                            // (msgData.source); if no message carries that task id, the event is
                            // ignored.
                            ChatMessage info = storage.findMessageByTaskId(msgData.source);

                            if (info != null) {
                                switch (msgData.status) {
                                    // On completion the message becomes SENT and its task id is
                                    // cleared, so later transcode events no longer match it. The
                                    // attachment URL and thumbnail URL are taken from outputPath
                                    // and outputUrl. Any other status marks the message FAILED.
                                    case COMPLETED: {
                                        info.status = MessageStatus.SENT;
                                        info.taskId = null;
                                        info.attachment.url = msgData.outputPath;
                                        info.attachment.thumbnailUrl = msgData.outputUrl;
                                        storage.updateMessage(info);
                                    }
                                    break;
                                    default: {
                                        storage.updateMessageStatus(info.conversationId, info.id, MessageStatus.FAILED);
                                    }
                                    break;
                                }
                            }
                        }
                        break;

                        case 15: {
                            String convId = event.getDataString("conversationid");
                            String messageBody = event.getDataString("messagebody");

                            ChatMessage newMessage = pendingMessages.parseMessageString(
                                    messageBody);
                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            // When the pushed body cannot be parsed, the conversation is refreshed
                            // instead, so the message still reaches local storage by the sync
                            // path.
                            if (newMessage == null) {
                                // the message could not be parsed, refresh the conversation instead
                                this.manager.postToConversation(convId, 0L);
                            } else {
                                ChatMessage oldMessage = storage.findMessageById(newMessage.id);

                                // Saving only when no message with that id exists keeps a push
                                // that arrives twice, or after a sync already stored the message,
                                // from creating a duplicate.
                                if (oldMessage == null) {
                                    storage.saveMessage(newMessage);
                                }
                            }
                        }
                        break;

                        case 2: {
                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            storage.deleteMessage(event.getDataString("messageid"));
                        }
                        break;

                        case 6: {
                            StorageHandler storage = MainActivity.getStorageHandler(service);
                            storage.updateMessageStatus(event.getDataString("conversationid"),
                                    event.getDataString("messageid"), MessageStatus.SENT);
                        }
                        break;

                        case 7: {
                            this.manager.postToConversation(event.getDataString(
                                    "conversationid"), 0L);
                        }
                        break;

                        case 8: {
                            this.manager.postToConversation(event.getDataString(
                                    "conversationid"), 0L);
                        }
                        break;

                        case 9: {
                            // Type 9 is not tied to a conversation: it queues message 133 on the
                            // user handler, which is again skipped if one is already queued there.
                            this.manager.postToUsers(133, 0L);
                        }
                        break;
                        default:
                            new StringBuilder("Invalid received pushevent: ").append(event.toString());
                            break;
                    }

                    // remember when the last push event was handled
                    lastKeepAlive = System.currentTimeMillis();
                }
            }
            break;

            case 121: {
                // 121 always starts a full re-registration, which first clears the stored token
                // and device id.
                refreshRegistration();
            }
            break;

            case 122: {
                // 122 compares the live token and device id with those stored by the last
                // successful registration; empty stored values are normalised to null so they
                // count as missing.
                String newToken = getGcmToken();
                String oldToken = this.service.getPref("push_token");
                if (TextUtils.isEmpty(oldToken)) {
                    oldToken = null;
                }

                String newDeviceId = getDeviceId();
                String oldDeviceId = this.service.getPref("push_app_id");
                if (TextUtils.isEmpty(oldDeviceId)) {
                    oldDeviceId = null;
                }

                // Any of three conditions forces refreshRegistration: Play services are missing,
                // the token is empty on either side or differs, or the device id is empty on
                // either side or differs. For example, stored token A against live token B gives a
                // refresh, while matching tokens and ids just repost 122 an hour later.
                if (!isPlayServicesAvailable()) {
                    refreshRegistration();
                } else if (TextUtils.isEmpty(newToken) || TextUtils.isEmpty(oldToken) ||
                        !newToken.equals(oldToken)) {
                    refreshRegistration();
                } else if (TextUtils.isEmpty(newDeviceId) || TextUtils.isEmpty(oldDeviceId) ||
                        !newDeviceId.equals(oldDeviceId)) {
                    refreshRegistration();
                } else {
                    // no changes detected, bump the timer
                    this.manager.postToPush(
                            122,
                            REGISTER_INTERVAL_MS);
                }
            }
            break;

            default:
                new StringBuilder("Unknown message received: ").append(msg.what);
                break;
        }
    }

    /**
     * One tick of the foreground loop. It nudges the message handler, requests a conversation sync
     * when nothing has been seen for over 30 seconds, and reposts 134 after KEEPALIVE_MS (15
     * seconds). The early return without a session or outside the foreground is what ends the
     * loop.
     */
    private void keepAlive() {
        if (!service.hasSession() || !this.service.registerForeground) {
            return;
        }

        long now = System.currentTimeMillis();

        // Every tick asks the message handler to run at once; postToMessages skips this when
        // message 119 is already queued there.
        manager.postToMessages(0L);

        // no update for more than 30 secs, we are "cold"
        if (now - lastKeepAlive > 30000L) {
            // With 15-second ticks, a sync needs two quiet ticks. If the last event was at 100000
            // ms, ticks at 115000 and 130000 give gaps of 15000 and 30000 (not over 30000), and
            // the tick at 145000 gives 45000 and triggers the sync. Setting lastKeepAlive first
            // restarts the window. dispatch(114) is itself dropped if a sync is already queued or
            // running on a refresh handler. The initial value of 0 makes the first tick sync at
            // once.
            lastKeepAlive = now;

            // request a conversation sync
            this.manager.dispatch(114, 0L, null);
        }

        // always schedule the next keep alive
        manager.postToPush(134, KEEPALIVE_MS);
    }

    @Override
    public final void onShutdown() {
    }

    /**
     * Stored values are cleared before trying, so until a registration succeeds the 122 check sees
     * them missing and forces another attempt. Missing Play services or an empty token or device
     * id retry 121 after REREGISTER_MS (60 seconds). No network, or a network error, retries after
     * RERTRY_PING_MS (5 seconds).
     */
    private void refreshRegistration() {
        storeRegistration(null, null);

        if (!isPlayServicesAvailable()) {
            this.manager.postToPush(121,
                    REREGISTER_MS);
            return;
        }

        String gcmToken = getGcmToken();
        if (TextUtils.isEmpty(gcmToken)) {
            this.manager.postToPush(121,
                    REREGISTER_MS);
            return;
        }

        String gcmDeviceId = getDeviceId();
        if (TextUtils.isEmpty(gcmDeviceId)) {
            this.manager.postToPush(121,
                    REREGISTER_MS);
            return;
        }

        String osVersion = Build.VERSION.RELEASE;

        if (!isNetworkAvailable()) {
            this.manager.postToPush(121,
                    RERTRY_PING_MS);
            return;
        }

        // Blocking network call on the push thread; the session is read from the service at call
        // time.
        ApiResult result = this.registrar.registerPushToken(service.getSession(), gcmToken, osVersion,
                gcmDeviceId);

        // Only on success are the token and id stored, and the hourly 122 check
        // (REGISTER_INTERVAL_MS) takes over from the 121 retries.
        if (result.isSuccess()) {
            storeRegistration(gcmToken, gcmDeviceId);
            this.manager.postToPush(122,
                    REGISTER_INTERVAL_MS);
        } else if (result.isNetworkError()) {
            this.manager.postToPush(121,
                    RERTRY_PING_MS);
        } else if (result.isUnauthorized()) {
            // An unauthorized answer asks the service to shut down instead of scheduling a retry.
            service.requestShutdown();
        }
    }

    /**
     * Any exception from the availability check is mapped to INTERNAL_ERROR, so only a SUCCESS
     * result counts as available.
     */
    private boolean isPlayServicesAvailable() {
        int errorCode;
        try {
            // check to see if we have play services installed
            GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
            errorCode = instance.isGooglePlayServicesAvailable(service);
        } catch (Exception e) {
            new StringBuilder("failed in checking google play services availablility, e=").append(e.getMessage());
            errorCode = ConnectionResult.INTERNAL_ERROR;
        }

        return errorCode == ConnectionResult.SUCCESS;
    }

    /**
     * Returns null when the InstanceID call throws IOException; callers treat that like an empty
     * token and reschedule.
     */
    private String getGcmToken() {
        // try to obtain a gcm token
        try {
            return InstanceID.getInstance(this.service).getToken(projectNumber, "GCM", null);
        } catch (IOException e) {
            new StringBuilder("Could not obtain GCM Token: ").append(e.toString());
        }

        return null;
    }

    /**
     * Prefers ANDROID_ID joined to the package name by a dash: abc123 and com.example.app give
     * abc123-com.example.app. If that value is empty or the lookup throws, it falls back to the
     * InstanceID id. Because 122 compares the result with push_app_id, a change in either part
     * triggers re-registration.
     */
    private String getDeviceId() {
        StringBuilder deviceId = new StringBuilder();

        // try to obtain the android id first
        try {
            String androidId = Settings.Secure.getString(
                    this.service.getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (!TextUtils.isEmpty(androidId)) {
                deviceId.append(androidId);
                deviceId.append("-");
                deviceId.append(this.service.getPackageName());
            }
        } catch (Exception ex) {
            // if we fail here, just continue and get the instance id
        }

        // try the service instance id
        if (deviceId.length() == 0) {
            deviceId.append(InstanceID.getInstance(this.service).getId());
        }

        return deviceId.toString();
    }

    /**
     * Writes the same two preferences that message 122 reads; refreshRegistration passes nulls
     * here before each attempt.
     */
    private void storeRegistration(String inAccountId, String deviceId) {
        this.service.putStringPref("push_token", inAccountId);
        this.service.putStringPref("push_app_id", deviceId);
    }
}
