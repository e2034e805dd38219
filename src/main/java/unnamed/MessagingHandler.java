/*
 * Handles conversation work on a Looper-backed handler in two groups: app requests under code 112
 * and background sync codes. App requests create, retitle, re-avatar, leave or delete
 * conversations, load older messages and delete chat messages, and each one ends in a reply such
 * as sendSuccess, sendFailure, sendResponse or deliver. Background codes refresh conversation
 * lists, single conversations, unread state and favorites, and push locally pending mute and
 * favorite changes. Most sync paths run through syncConversation, which calls resolveContacts,
 * syncMessages, mergeExistingMessage and syncConversationContacts and writes through the
 * StorageHandler from MainActivity. The contactIndex map is shared by all of these and is cleared
 * at the start of each sync pass. A failed background step is re-posted through the manager after
 * 5000 or 30000 ms, or leads to requestShutdown.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.ServiceError;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handler that processes conversation requests from the app and keeps
 * conversations and their messages in sync with the server.
 */
public final class MessagingHandler extends ServiceHandler {
    /**
     * API clients for contacts, conversations, messages and attachments; the constructor builds
     * each one from the same host and key, and every server call in this class goes through one of
     * them.
     */
    private ContactApiClient contactApi;
    private ConversationApiClient conversationApi;
    private MessageRequest messageApi;
    private AttachmentApi attachmentApi;

    // Contacts indexed by id, reused while syncing conversations
    private HashMap<String, Contact> contactIndex;



    /**
     * Builds the four API clients from the given host and service.userAgent, and starts with an
     * empty contactIndex; the service, manager and looper go to the ServiceHandler constructor.
     */
    MessagingHandler(final MessagingService service, final HandlerManager manager,
                     final Looper looper, final String host) {
        super(service, manager, looper);

        final String serviceKey = service.userAgent;
        this.conversationApi = new ConversationApiClient(host, serviceKey);
        this.messageApi = new MessageRequest(host, serviceKey);
        this.contactApi = new ContactApiClient(host, serviceKey);
        this.attachmentApi = new AttachmentApi(host, serviceKey);
        this.contactIndex = new HashMap<>();
    }

    /**
     * Code 112 carries an AppRequest parcelable under "int_apprequest", and a missing request is
     * dropped with no reply. Every other code is acted on only while service.hasSession() is true
     * and is otherwise ignored with no retry. No background code sends a reply to the app.
     */
    @Override
    public final void processMessage(final Message message) {
        switch (message.what) {
            case 112:
                final AppRequest request =
                        message.getData().getParcelable("int_apprequest");
                if (request != null) {
                    // The session check runs before any request code is examined, so without a
                    // session every app request, even an unsupported one, gets the "Not logged in"
                    // error.
                    if (!service.hasSession()) {
                        sendError(request, message, "Not logged in");
                    }
                    else if (request.code == 769) {
                        // update the conversation avatar
                        final String conversationId =
                                request.extras.getString("conversationid");
                        final String conversationImage =
                                request.extras.getString("convavatar");
                        String contentType =
                                request.extras.getString("mimetype");


                        byte[] content = null;
                        Throwable error = null;

                        // readContentBytes can throw OutOfMemoryError, SecurityException or
                        // IOException; each is caught into error, so the request gets
                        // sendInternalError and no network call is made.
                        try {
                            content = readContentBytes(conversationImage);
                            contentType = "image/jpeg";
                        }
                        catch (final OutOfMemoryError | SecurityException | IOException exception) {
                            error = exception;
                        }

                        if (error != null) {
                            sendInternalError(request, message, error);
                        }
                        else if (!isNetworkAvailable()) {
                            sendFailure(request, message, "isNetworkAvailable failed");
                        }
                        else {
                            // The avatar update makes three dependent server calls: get an upload
                            // URL for the content type, with the file extension taken from
                            // MimeTypeMap, upload the bytes to it, then set the conversation
                            // avatar to objectURL. Each call runs only if the one before it
                            // succeeded; otherwise that call's error is sent back and local
                            // storage is not touched.
                            MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
                            final ApiResult uploadResult =
                                    attachmentApi.requestUploadUrl(service.getSession(),
                                            mimeTypes.getExtensionFromMimeType(contentType), contentType);
                            if (uploadResult.isSuccess()) {
                                final String uploadURL = uploadResult.getString("uploadurl");
                                final String objectURL = uploadResult.getString("objecturl");
                                final ApiResult uploadFileResult =
                                        attachmentApi.uploadBytes(service.getSession(),
                                                uploadURL, contentType, content);
                                if (uploadFileResult.isSuccess()) {
                                    final ApiResult avatarResult =
                                            conversationApi.updateAvatar(service.getSession(),
                                                    conversationId, objectURL);
                                    if (avatarResult.isSuccess()) {
                                        final Conversation conversation =
                                                (Conversation) avatarResult.getObject("conversation");
                                        // The URL saved locally is avatarUrl from the conversation
                                        // the server returned, not the objectURL from the upload
                                        // step.
                                        MainActivity.getStorageHandler(service)
                                                .updateAvatarUrl(conversationId, conversation.avatarUrl);
                                        sendSuccess(request, message);
                                    } else
                                        sendResponse(request, avatarResult.error, message);
                                }
                                else
                                    sendResponse(request, uploadFileResult.error, message);

                            }
                            else
                                sendResponse(request, uploadResult.error, message);

                        }

                    }
                    else if (request.code == 770) {
                        // start a new conversation with a topic
                        final String topic = request.extras.getString("convtopic");
                        final ArrayList<Contact> contacts = request.extras.getParcelableArrayList("contactlist");
                        // Every contact must pass MainActivity.isValidPhoneNumber. One bad number
                        // rejects the whole request before any network call, and an empty list
                        // passes.
                        boolean valid = true;

                        for (final Contact contact : contacts) {
                            if (!MainActivity.isValidPhoneNumber(contact.mobileNumber)) {
                                valid = false;
                                break;
                            }
                        }
                        if (!valid) {
                            sendSilentError(request, message, "Contacts must have a valid phoneNumber in the E164 format");
                        }
                        else if (!isNetworkAvailable()) {
                            sendFailure(request, message, "isNetworkAvailable failed");
                        }
                        else {
                            final ApiResult initiateResponse =
                                    conversationApi.createConversation(service.getSession(), contacts, topic);
                            if (initiateResponse.isSuccess()) {
                                final Conversation newConversation =
                                        (Conversation) initiateResponse.getObject("conversation");
                                final StorageHandler handler = MainActivity.getStorageHandler(service);

                                // Clearing the index makes resolveContacts look up member names
                                // again for this conversation. A timeAfter of -1 turns off the
                                // syncMarker skip test in syncConversation, because that test
                                // needs timeAfter above zero.
                                contactIndex.clear();
                                syncConversation(service.getSession(), newConversation, handler, -1L);
                                // The reply carries the conversation id from the server response
                                // under "key_conversationid", so the app can open the new
                                // conversation.
                                AppResponse appResponse = new AppResponse(request.serial);
                                appResponse.extras.putString
                                        ("key_conversationid", newConversation.conversationId);
                                deliver(request, appResponse, message);
                            } else {
                                sendResponse(request, initiateResponse.error, message);
                            }
                        }
                    }
                    else if (request.code == 768) {
                        // change the conversation topic
                        final String conversationId =
                                request.extras.getString("conversationid");
                        final String conversationTopic =
                                request.extras.getString("convtopic");
                        final Session session = service.getSession();

                        // The topic is stored locally only after the server accepts it, and the
                        // stored value is the requested string, not one read back from the
                        // response.
                        if (!isNetworkAvailable()) {
                            sendFailure(request, message, "isNetworkAvailable failed");
                        }
                        else {
                            final ApiResult topicResult = conversationApi.updateTopic(session, conversationId, conversationTopic);
                            if (topicResult.isSuccess()) {
                                MainActivity.getStorageHandler(service)
                                        .updateTopic(conversationId, conversationTopic);
                                sendSuccess(request, message);
                            } else {
                                sendResponse(request, topicResult.error, message);
                            }
                        }
                    }
                    else if (request.code == 777) {
                        // typing indicator
                        final String conversationId =
                                request.extras.getString("conversationid");
                        final boolean typing =
                                request.extras.getBoolean("convistyping");
                        // The typing flag is sent with no network check and no reply, so the app
                        // never learns the result.
                        conversationApi.setTyping(service.getSession(), conversationId, typing);
                    }
                    else if (request.code == 773) {
                        // Code 773 adds members to an existing conversation id; see
                        // createConversation.
                        createConversation(request, message);
                    }
                    else if (request.code == 771) {
                        // delete a conversation
                        final String conversationId =
                                request.extras.getString("conversationid");
                        final StorageHandler handler = MainActivity.getStorageHandler(service);
                        if (!isNetworkAvailable()) {
                            sendFailure(request, message, "isNetworkAvailable failed");
                        }
                        else {
                            final ApiResult conversationResult =
                                    conversationApi.deleteConversation(service.getSession(), conversationId);
                            // Deletion also counts as successful when the conversation is not found
                            if (conversationResult.isSuccess() ||
                                    conversationResult.error.hasCode(-11)) {
                                handler.deleteConversation(conversationId);
                                sendSuccess(request, message);
                            }
                            else
                                sendResponse(request, conversationResult.error, message);
                        }

                    }
                    else if (request.code == 772) {
                        // leave a conversation
                        final String conversationId =
                                request.extras.getString("conversationid");
                        // Leaving follows the same rule as deleting: error code -11 also counts as
                        // success, and on success the conversation is removed from local storage
                        // just as a delete removes it.
                        final StorageHandler handler = MainActivity.getStorageHandler(service);
                        if (!isNetworkAvailable()) {
                            sendFailure(request, message, "isNetworkAvailable failed");
                        }
                        else {
                            final ApiResult conversationResult =
                                    conversationApi.leaveConversation(service.getSession(), conversationId);
                            if (conversationResult.isSuccess() ||
                                    conversationResult.error.hasCode(-11)) {
                                handler.deleteConversation(conversationId);
                                sendSuccess(request, message);
                            } else {
                                sendResponse(request, conversationResult.error, message);
                            }
                        }
                    }
                    else if (request.code == 774) {
                        // mute or unmute a conversation
                        final String conversationId =
                                request.extras.getString("conversationid");
                        final boolean mute =
                                request.extras.getBoolean("convnmute");
                        // Mute is stored locally with SyncState.PENDING and answered at once, even
                        // when offline. Dispatching 120 with no delay runs
                        // syncPendingConversations, which pushes the pending state to the server.
                        MainActivity.getStorageHandler(service)
                                .updateMuted(conversationId, mute,
                                        SyncState.PENDING, false);
                        sendSuccess(request, message);
                        manager.dispatch
                                (120, 0L, null);
                    }
                    else if (request.code == 775) {
                        // mark a conversation as favorite
                        final String conversationId =
                                request.extras.getString("conversationid");
                        // Same local-first pattern as mute: the favorite flag is stored as
                        // PENDING, success is sent at once, and code 120 later pushes it to the
                        // server.
                        MainActivity.getStorageHandler(service)
                            .updateFavorite(conversationId, true,
                                    SyncState.PENDING, false);
                        sendSuccess(request, message);
                        manager.dispatch
                                (120, 0L, null);
                    }
                    else if (request.code == 776) {
                        // remove a conversation from favorites
                        final String conversationId =
                                request.extras.getString("conversationid");
                        // Removing a favorite stores false as PENDING; syncPendingConversations
                        // then calls removeFavorite instead of addFavorite.
                        MainActivity.getStorageHandler(service)
                                .updateFavorite(conversationId, false,
                                        SyncState.PENDING, false);
                        sendSuccess(request, message);
                        manager.dispatch
                                (120, 0L, null);
                    }
                    else if (request.code == 778) {
                        // load earlier messages of a conversation
                        final String conversationId =
                                request.extras.getString("conversationid");
                        // earliermsgsize is how many older messages to fetch; the loop below uses
                        // it up in pages of at most 100.
                        int size =
                                request.extras.getInt("earliermsgsize");
                        final StorageHandler handler = MainActivity.getStorageHandler(service);
                        final Conversation conversation =
                                handler.getConversation(conversationId, true);
                        final String userId = handler.getCurrentUserId();

                        // Without a current user id the loop cannot tell the user's own messages
                        // apart, so the request fails before any lookup. A missing local
                        // conversation fails silently.
                        if (userId == null) {
                            sendError(request, message, "Missing userId from storage");
                        } else if (conversation == null) {
                            sendSilentError(request, message, "Missing conversation from storage");
                        } else {

                            // The last read time is the starting bound for paging. A stored value
                            // of zero or less becomes -1, the value used elsewhere in this class
                            // when a time bound is left unset.
                            long till = handler.getLastReadTime(conversationId);
                            if (till <= 0)
                                till = -1;

                            if (!isNetworkAvailable()) {
                                sendFailure(request, message, "isNetworkAvailable failed");
                            } else {

                                // The active-conversation flag is passed negated to getMessages,
                                // the same way syncMessages passes it.
                                final boolean muted = service.isActiveConversation(conversation.conversationId);
                                final Session session = service.getSession();
                                ServiceError syncError = null;
                                long lastSyncedTimestamp = till;
                                int pageSize = 100;
                                List<ChatMessage> arr = new ArrayList<>();


                                // Example: size 250 gives pages of 100, 100 and 50. After each
                                // page, lastSyncedTimestamp moves to the createdOn of the page's
                                // last message and is passed in the timeBefore position that
                                // syncMessages uses, so each request continues from where the
                                // previous one ended.
                                while (size > 0) {
                                    pageSize = size < pageSize ? size : pageSize;
                                    final ApiResult syncResult = messageApi.getMessages(session, conversation.conversationId, !muted, -1L, lastSyncedTimestamp, pageSize);
                                    if (syncResult.isSuccess()) {
                                        final List<ChatMessage> messages = (List<ChatMessage>) syncResult.getObject("messages");
                                        // A page shorter than requested sets oldestCached, but the
                                        // loop still runs until size reaches zero or a request
                                        // fails.
                                        if (messages.size() < pageSize) {
                                            conversation.oldestCached = true;
                                        }

                                        arr.clear();
                                        for (final ChatMessage iter : messages) {
                                            lastSyncedTimestamp = iter.createdOn;

                                            // Messages whose sender is the current user are marked
                                            // SENT before storage; other statuses stay as the
                                            // server sent them.
                                            if (userId.equals(iter.senderId)) {
                                                iter.status = MessageStatus.SENT;
                                            }
                                            // Messages that match a local copy through clientRefId
                                            // replace that copy in mergeExistingMessage; only the
                                            // others are appended for this page.
                                            if (!mergeExistingMessage(handler, iter)) {
                                                arr.add(iter);
                                            }

                                        }

                                        handler.appendMessages(conversation.conversationId, arr);
                                        size -= pageSize;
                                    } else {

                                        // Subcode 503 also schedules a single-conversation refresh
                                        // in 5000 ms. Any error ends paging and is sent back,
                                        // though pages stored before it stay stored.
                                        if (syncResult.error.subcode == 503)
                                            manager.postToConversation(conversation.conversationId, 5000L);
                                        syncError = syncResult.error;
                                        break;
                                    }
                                }

                                if (syncError == null) {
                                    // When no last read time existed (till is -1), lastMessage is
                                    // reloaded from storage and syncMarker becomes its createdOn.
                                    // Otherwise syncMarker becomes -1, which syncConversation
                                    // treats as having no local message copy, so a later sync
                                    // keeps only the last message.
                                    if (till == -1 && (conversation.lastMessage = handler.getLastMessage(conversation.conversationId)) != null) {
                                        conversation.syncMarker = conversation.lastMessage.createdOn;
                                    } else {
                                        conversation.syncMarker = -1;
                                    }
                                    // Senders of the newly stored messages who are not yet
                                    // contacts on the conversation are added before it is saved.
                                    syncConversationContacts(service.getSession(), handler, conversation);
                                    handler.saveConversation(conversation);
                                    sendSuccess(request, message);
                                } else
                                    sendResponse(request, syncError, message);

                            }
                        }
                    }
                    else if (request.code == 779) {
                        // delete a chat message
                        final String requestId = request.extras.getString("msgid");

                        final StorageHandler handler = MainActivity.getStorageHandler(service);
                        // The message is looked up by the id from "msgid"; a missing message gets
                        // a silent error and no server call.
                        ChatMessage pending = handler.findMessageById(requestId);

                        if (pending == null) {
                            sendSilentError(request, message, "Missing chat message from storage: " + requestId);
                        }
                        else {
                            switch (pending.status) {
                                case FAILED:
                                case PENDING:
                                    // pending or failed messages are only deleted locally
                                    handler.deleteMessage(requestId);
                                    sendSuccess(request, message);
                                    break;

                                // Any other status also needs deleting on the server. Error code
                                // -11 is still treated as success, so the local copy is removed.
                                default:
                                    if (!isNetworkAvailable()) {
                                        sendFailure(request, message, "isNetworkAvailable failed");
                                    } else {
                                        // other messages are deleted on the server as well
                                        final Session session = service.getSession();
                                        final ApiResult deleteResult =
                                                messageApi.deleteMessage(session, pending.conversationId, pending.id);
                                        if (deleteResult.isSuccess() ||
                                                deleteResult.error.hasCode(-11)) {
                                            handler.deleteMessage(pending.id);
                                            sendSuccess(request, message);
                                        } else {
                                            sendResponse(request, deleteResult.error, message);
                                        }
                                    }
                                    break;
                            }
                        }

                    }
                    else {
                        // Unknown request codes are answered with a service error that includes
                        // the code.
                        sendServiceError(request, message, "Request not supported: " + request.code);
                    }
                }
                break;

            default:
                if (service.hasSession()) {
                    switch (message.what) {
                        case 114:
                            // refresh conversations
                            if (service.isPrefSet("conversationsinit")) {
                                if (!isNetworkAvailable()) {
                                    // When offline, the refresh is re-posted in 5000 ms instead of
                                    // being attempted.
                                    manager.dispatch
                                            (114, 5000L, null);
                                    break;
                                }
                                final ServiceError syncError = syncConversations();

                                // request deferred given appropriate error code
                                if (syncError != null) {
                                    new StringBuilder("handleRefreshConversations(), failed, error=").append(syncError.toString());
                                    // Retry policy: unauthorized retries in 5000 ms, error code
                                    // -11 retries in 30000 ms, forbidden shuts the service down,
                                    // and any other error drops this refresh until the next 114
                                    // arrives.
                                    if (syncError.isUnauthorized()) {

                                        manager.dispatch
                                                (114, 5000L, null);
                                    } else if (syncError.hasCode(-11)) {

                                        manager.dispatch
                                                (114, 30000L, null);
                                    } else if (syncError.isForbidden()) {
                                        service.requestShutdown();
                                    }
                                }
                            }
                            break;

                        case 130: {
                            // initial conversation sync
                            if (!isNetworkAvailable()) {
                                manager.dispatch
                                        (130, 5000L, null);
                                break;
                            }
                            // The initial sync runs whatever the pref says. On success it sets
                            // "conversationsinit", which unlocks codes 114, 115 and 136, and posts
                            // 129 to the contacts side at once. Failures follow the same retry
                            // rules as 114 but re-post 130.
                            final ServiceError syncError = syncConversations();
                            if (syncError == null) {
                                service.markPrefSet("conversationsinit");
                                service.handlerManager.postToContacts(129, 0L);
                                break;
                            }
                            new StringBuilder("handleInitConversations(), failed, error=").append(syncError.toString());

                            // request deferred given appropriate error code
                            if (syncError.isUnauthorized()) {

                                manager.dispatch
                                        (130, 5000L, null);
                            } else if (syncError.hasCode(-11)) {

                                manager.dispatch
                                        (130, 30000L, null);
                            } else if (syncError.isForbidden()) {
                                service.requestShutdown();
                            }
                            break;
                        }

                        case 115:
                            // refresh a single conversation
                            if (!service.isPrefSet("conversationsinit")) {
                                // ignore conversation sync request till initialization is completed
                            } else {
                                final String conversationId =
                                        message.getData().getString("int_convid");
                                if (!isNetworkAvailable()) {
                                    manager.postToConversation
                                            (conversationId, 5000L);
                                    break;
                                }

                                final StorageHandler handler = MainActivity.getStorageHandler(service);
                                final Session session = service.getSession();

                                // The index is cleared so resolveContacts fetches member names
                                // again for this one conversation.
                                contactIndex.clear();

                                ServiceError syncError;
                                final ApiResult syncResult =
                                        conversationApi.getConversation(session, conversationId);
                                if (syncResult.isSuccess()) {
                                    final Conversation conversation = (Conversation) syncResult.getObject("conversation");
                                    // timeAfter of -1 means only the modifiedOn comparison inside
                                    // syncConversation can skip this conversation.
                                    syncError = syncConversation(session, conversation, handler, -1L);
                                } else
                                    syncError = syncResult.error;


                                // request deferred given appropriate error code
                                if (syncError != null) {
                                    // Only unauthorized and forbidden errors are acted on here;
                                    // other errors, including -11, drop the refresh.
                                    if (syncError.isUnauthorized()) {
                                        manager.postToConversation
                                                (conversationId, 5000L);
                                    } else if (syncError.isForbidden()) {
                                        service.requestShutdown();
                                    }
                                }
                            }
                            break;


                        case 136:
                            // sync incoming messages of a conversation
                            if (!service.isPrefSet("conversationsinit")) {
                                // ignore message sync request till initialization is completed
                            } else {
                                final Bundle data = message.getData();
                                if (data != null) {
                                    final StorageHandler handler = MainActivity.getStorageHandler(service);
                                    final String conversationId = data.getString("int_convid");
                                    if (!TextUtils.isEmpty(conversationId)) {
                                        // The stored conversation timestamp must be non-zero, so a
                                        // conversation with no stored timestamp is skipped.
                                        final long modified = handler.getConversationTimestamp(conversationId);
                                        if (modified != 0) {
                                            long since;
                                            // On the first run the current timestamp is written
                                            // into the bundle, so the same bundle re-dispatched
                                            // after a network error carries the value seen at that
                                            // time.
                                            if (data.containsKey("int_convmodified"))
                                                since = data.getLong("int_convmodified");
                                            else {
                                                data.putLong("int_convmodified", modified);
                                                since = modified;
                                            }

                                            // Example: the first run stores 500 in the bundle. If
                                            // the conversation's stored timestamp is 700 when the
                                            // retry runs, 500 does not equal 700 and the retry
                                            // does nothing. Being offline also skips the work,
                                            // with no retry.
                                            if (since == modified &&
                                                    isNetworkAvailable()) {
                                                final Session session = service.getSession();
                                                final ApiResult messageResult =
                                                        messageApi.getMessages(session, conversationId, false, since, -1L, 0);
                                                if (messageResult.isSuccess()) {
                                                    handler.updateUnreadCount(conversationId, 0, SyncState.PENDING, since);
                                                } else if (messageResult.isNetworkError()) {
                                                    manager.dispatch(
                                                            136, 5000L, data);
                                                } else if (messageResult.isUnauthorized()) {
                                                    service.requestShutdown();
                                                } else if (messageResult.error.subcode == 503) {
                                                    manager.postToConversation(conversationId, 5000L);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;


                        case 120:
                            // Code 120 is posted with no delay after local mute or favorite
                            // changes, and by syncPendingConversations itself when it needs to
                            // retry.
                            syncPendingConversations();
                            break;

                        case 118:
                            // fetch favorites
                            if (!isNetworkAvailable()) {
                                manager.dispatch(
                                        118, 5000L, null);
                            } else {
                                final Session session = service.getSession();
                                final ApiResult syncResult = conversationApi.getFavorites(session);
                                if (syncResult.isSuccess()) {
                                    // The server's favorites arrive as a list of strings and are
                                    // handed to storage as they are.
                                    final List<String> contacts = (List<String>) syncResult.getObject("favorites");
                                    final StorageHandler handler = MainActivity.getStorageHandler(service);
                                    handler.updateFavorites(contacts);
                                } else if (syncResult.isNetworkError()) {
                                    manager.dispatch(
                                            118, 5000L, null);
                                } else if (syncResult.isUnauthorized()) {
                                    service.requestShutdown();
                                }
                            }
                            break;
                        // Code 137 is accepted and does nothing, but it still counts in
                        // hasPendingRequests.
                        case 137:
                            break;


                        default:
                            new StringBuilder("Unknown message received: ").append(message.what);
                            break;
                    }
                }
        }
    }

    /**
     * Reports whether any of the eight codes processMessage acts on is still queued here. Code 129
     * is not among them, because it is posted to the contacts side.
     */
    final boolean hasPendingRequests() {
        return hasMessages(112)
                || hasMessages(114)
                || hasMessages(115)
                || hasMessages(130)
                || hasMessages(136)
                || hasMessages(137)
                || hasMessages(120)
                || hasMessages(118);
    }


    /**
     * Despite its name, this adds the given contacts as members of the conversation id from the
     * request, using the same phone-number check as code 770. It then stores the conversation the
     * server returns through syncConversation and replies with its id.
     */
    private void createConversation(final AppRequest request, final Message message) {
        // create new conversation with given id and conversation participants
        final String conversationId = request.extras.getString("conversationid");
        final ArrayList<Contact> contacts = request.extras.getParcelableArrayList
                ("contactlist");

        boolean valid = true;
        for (final Contact contact : contacts) {
            if (!MainActivity.isValidPhoneNumber(contact.mobileNumber)) {
                valid = false;
                break;
            }
        }
        if (!valid) {
            sendSilentError(request, message, "Contacts must have a valid phoneNumber in the E164 format");
        } else if (!isNetworkAvailable()) {
            sendFailure(request, message, "isNetworkAvailable failed");
        } else {
            final Session session = service.getSession();

            final ApiResult createResult = conversationApi.addMembers(session, conversationId, contacts);
            if (createResult.isSuccess()) {
                final Conversation newConversation = (Conversation) createResult.getObject("conversation");
                final StorageHandler handler = MainActivity.getStorageHandler(service);

                // create contact meta data in storage
                contactIndex.clear();
                // Clearing the index first makes resolveContacts fetch names for the updated
                // member list instead of reusing entries from an earlier pass.
                syncConversation(session, newConversation, handler, -1L);

                final AppResponse appResponse = new AppResponse(request.serial);
                appResponse.extras.putString("key_conversationid", newConversation.conversationId);
                deliver(request, appResponse, message);
            } else {
                sendResponse(request, createResult.error, message);
            }
        }
    }

    private ServiceError syncConversationContacts(
            final Session session,
            final StorageHandler handler,
            final Conversation conversation) {
        // Every sender id with stored messages in the conversation that is not already one of its
        // contacts is added from the stored contacts if possible. The remaining ids go to the
        // server in a single fetchContacts call. The fetch error, or null, is returned, and
        // upsertContacts runs either way with whatever the fetch added.
        ServiceError syncError = null;
        final List<String> ids = handler.getSenderIds(conversation.conversationId);
        final List<String> seek = new ArrayList<>();

        for (final String id : ids) {
            if (!conversation.hasContact(id)) {
                // only add missing nodes from participant graph
                final Contact contact = handler.getContact(id);
                if (contact != null)
                    conversation.upsertContact(contact);
                else
                    seek.add(id);
            }
        }

        if (seek.size() > 0) {
            // fetch necessary meta data for merge process
            final List<Contact> contacts = new ArrayList<>();
            syncError = fetchContacts(session, seek, contacts);
            conversation.upsertContacts(contacts);
        }

        return syncError;
    }

    // Fetches the conversations changed since the last refresh and syncs each of them
    private ServiceError syncConversations() {

        // since is the refresh time stored by the last successful pass; on a first pass it is
        // whatever getLongPref returns for a missing key.
        final StorageHandler handler = MainActivity.getStorageHandler(service);
        final long since = service.getLongPref
                ("conversationsrefreshedtime");
        final Session session = service.getSession();
        final List<Contact> conversationContacts;
        List<Conversation> conversations = new ArrayList<>();


        // The stored contacts seed contactIndex, so resolveContacts can reuse names it already
        // knows instead of asking the server.
        conversationContacts = handler.getContacts(false);

        contactIndex.clear();
        indexContacts(conversationContacts, contactIndex);

        int iter = 0;
        // At most five requests are made, with offsets 0, 100, 200, 300 and 400, each for
        // conversations changed since `since`. Any failure returns its error at once, and nothing
        // from the pages already fetched is synced.
        while (iter < 5) {
            final ApiResult apiResult =
                    conversationApi.getConversations(
                            session, since, iter * 100);
            if (!apiResult.isSuccess()) {
                new StringBuilder("Error in fetching conversation objects, error=")
                        .append(apiResult.error.toString());
                return apiResult.error;
            } else {
                conversations.addAll((List<Conversation>) apiResult.getObject("conversations"));
            }

            if (conversations.size() >= 100)
                iter++;
            else
                break;
        }


        // Sync conversation objects and their message aspects
        ServiceError syncError = null;
        long nextTime = since;
        // Conversations are synced in list order, and the first error stops the loop. The refresh
        // time is then not advanced, so the next pass asks for the same range again.
        for (final Conversation conversation : conversations) {
            syncError = syncConversation
                    (session, conversation, handler, since);
            if (syncError != null) {
                new StringBuilder("Error in syncing conversation with id: ").append(conversation.conversationId).append(", topic: ").append(conversation.topic).append(", error=").append(syncError.toString());
                break;
            } else
                nextTime = Math.max(conversation.modifiedOn, nextTime);
        }

        // Example: since 1000 with fetched modifiedOn values 1500 and 1200 gives nextTime 1500,
        // and 1501 is stored. The next pass then passes 1501 as since.
        if (syncError == null) {
            // propagate the modified timestamp whenever necessary
            service.putLongPref
                    ("conversationsrefreshedtime", nextTime + 1);
        }

        return syncError;
    }

    /**
     * Synchronizes information for the specified conversation
     */
    private ServiceError syncConversation(
            final Session session,
            final Conversation source,
            final StorageHandler handler,
            final long timeAfter) {
        // Returns null both on success and when the current user is not a member, in which case
        // nothing is stored. With no local copy, the server conversation is stored with only its
        // last message. With a local copy, messages are paged forward from the local syncMarker,
        // unless the local copy is newer or already synced past timeAfter.
        ServiceError syncError = null;
        final String userId = handler.getCurrentUserId();

        if (userId == null) {
            // A missing user id gives a forbidden error, which the 114, 115 and 130 paths answer
            // with requestShutdown.
            syncError = ServiceError.createForbidden("Missing userId from storage");
        } else if (!source.isMember(userId)) {
            // NB: Conversation must include self to be committed
        } else {
            // Fetch conversations data from storage and evaluate meta data
            Conversation conversation = handler.getConversation(source.conversationId, true);
            if (conversation == null) {
                // Contact resolution and the pending-message setup both run even if resolution
                // fails; the failure only changes syncMarker below, and the conversation is still
                // saved.
                syncError = resolveContacts(session, source);
                markConversationPending(source, handler, userId);
                final ChatMessage last_message = source.lastMessage;

                // Sync sender of last message if not a member of conversation
                if (last_message != null &&
                        !TextUtils.isEmpty(last_message.senderId) &&
                        !last_message.senderId.equals(userId) &&
                        !source.hasContact(last_message.senderId)) {
                    // The last message's sender is looked up in stored contacts first, then
                    // fetched from the server on a miss; the fetch result's error is not checked.
                    final Contact sender = handler.getContact(last_message.senderId);
                    if (sender != null)
                        source.upsertContact(sender);
                    else {
                        final List<Contact> seek = new ArrayList<>();
                        final List<String> seekIds = new ArrayList<>();
                        seekIds.add(last_message.senderId);
                        fetchContacts(session, seekIds, seek);
                        source.upsertContacts(seek);
                    }
                }

                // When the contacts could not be resolved, mark that no local
                // copy of messages exists.
                if (syncError != null) {
                    source.syncMarker = -1;
                }

                handler.saveConversation(source);
            } else {
                if (conversation.modifiedOn > source.modifiedOn) {
                    // Already more updated -- nothing to do
                } else if (timeAfter > 0 && conversation.syncMarker >= timeAfter) {
                    // Local messages are already synced up to the given time
                } else {
                    // List of contacts already in storage for lookup
                    indexContacts(conversation.contacts, contactIndex);
                    // Indexing the local copy's contacts first lets resolveContacts reuse them. If
                    // resolution fails, nothing is saved and the error is returned.
                    syncError = resolveContacts(session, source);

                    if (syncError == null) {
                        // The active-conversation flag both controls the getMessages argument and,
                        // when set, resets the unread count below.
                        final boolean muted = service.isActiveConversation(source.conversationId);

                        if (conversation.syncMarker < 0) {
                            // No local copy of messages exists, so only the last message is stored
                            markConversationPending(source, handler, userId);
                        } else {
                            // Attempt to update (in)complete messages aspect of this conversation
                            // up till the most recent message time
                            syncError = syncMessages(
                                    session,
                                    source,
                                    userId,
                                    handler,
                                    conversation.syncMarker, muted);

                            // Sync includes aspects of last message in storage
                            source.lastMessage = handler.getLastMessage(source.conversationId);

                            // syncMarker moves to the newest sent or received stored message. If
                            // there is none, the old marker is kept, so the next sync starts from
                            // the same point.
                            final ChatMessage latest_message =
                                    handler.findLastSentOrReceivedMessage(source.conversationId);
                            if (latest_message != null) {
                                source.syncMarker = latest_message.createdOn;
                            } else {
                                source.syncMarker = conversation.syncMarker;
                            }

                            if (muted) {
                                source.setUnread(0, SyncState.PENDING);
                            }
                        }

                        // The contact list is completed with any stored message senders before the
                        // conversation is written back.
                        syncConversationContacts(session, handler, source);
                        handler.saveConversation(source);
                    }
                }
            }
        }

        return syncError;
    }

    // Resolves participant contacts, fetching those that are not yet known by name
    private ServiceError resolveContacts(final Session session, final Conversation source) {
        // Each member id uses its contactIndex entry only when that entry has a non-empty
        // firstName; every other id is asked of the server in one getMembers call. Fetched
        // contacts are added to the index so later conversations in the same pass reuse them.
        ServiceError syncError = null;
        final ArrayList<String> seekIds = new ArrayList<>();
        final List<Contact> arr = new ArrayList<>();

        for (final String id : source.memberIds) {
            final Contact contact = contactIndex.get(id);
            if (contact != null &&
                    !TextUtils.isEmpty(contact.firstName)) {
                // Reuse known contact details
                arr.add(contact);
            } else {
                // Unidentified contact nodes or names do not exist
                seekIds.add(id);
            }
        }

        if (seekIds.size() > 0) {
            final ApiResult contactResult =
                    conversationApi.getMembers(session, source.conversationId, seekIds);
            if (contactResult.isSuccess()) {
                final List<Contact> contacts = (List<Contact>) contactResult.getObject("contacts");
                arr.addAll(contacts);
                indexContacts(contacts, contactIndex);
            }
            // The result's error becomes the return value. source.contacts is replaced only when
            // that value is null, so a failed lookup leaves the earlier contact list in place.
            syncError = contactResult.error;
        }

        if (syncError == null) {
            // On success the list holds exactly the resolved members; a conversation with no
            // member ids ends up with an empty contact list.
            source.contacts.clear();
            source.contacts.addAll(arr);
        }

        return syncError;
    }

    private static void indexContacts(
            final List<Contact> contacts, final HashMap<String, Contact> archive) {
        // Keyed by userId; a later contact with the same id replaces the earlier entry.
        for (final Contact contact : contacts) {
            archive.put(contact.userId, contact);
        }
    }

    @Nullable
    private ServiceError fetchContacts(
            final Session session, final List<String> contactIds,
            final List<Contact> destination) {
        // Fetched contacts are appended to destination only on success; destination is not cleared
        // first.
        final ApiResult contactResult =
                contactApi.fetchContacts(session, contactIds);
        if (contactResult.isSuccess()) {
            final List<Contact> contacts = (List<Contact>) contactResult.getObject("contacts");
            destination.addAll(contacts);
        }
        return contactResult.error;
    }


    /**
     * Fills in the necessary message delta for the specified conversation (from timestamp)
     */
    @Nullable
    private ServiceError syncMessages(
            @NonNull final Session session,
            @NonNull final Conversation conversation,
            @NonNull final String userId,
            @NonNull final StorageHandler handler,
            long from,
            boolean muted) {
        // Pages forward from `from` in requests of 100, storing each page before asking for the
        // next.
        ServiceError syncError = null;
        int pageSize = 100;
        long timeBefore = -1;
        long timeAfter = from;
        final List<ChatMessage> arr = new ArrayList<>();


        // Example: 230 new messages give pages of 100, 100 and 30. The third page is shorter than
        // 100, so the loop ends. An empty page sets pageSize to 0 and also ends it.
        while (pageSize > 0 && pageSize == 100) {
            final ApiResult apiResult =
                    messageApi.getMessages(session, conversation.conversationId, !muted, timeAfter, timeBefore, 100);
            if (apiResult.isSuccess()) {
                final List<ChatMessage> messages = (List<ChatMessage>) apiResult.getObject("messages");
                arr.clear();

                // Messages that already exist locally are merged instead of appended
                for (final ChatMessage message : messages) {
                    // timeAfter follows each message's createdOn, so the next request starts at
                    // the last message of the page just stored.
                    timeAfter = message.createdOn;
                    if (userId.equals(message.senderId)) {
                        message.status = MessageStatus.SENT;

                    } else if (message.status == MessageStatus.RECEIVED) {
                        // remember the time of the last received message
                        from = Math.max(from, timeAfter);
                    }

                    // Messages merged into a local copy through clientRefId are not appended
                    // again.
                    if (!mergeExistingMessage(handler, message))
                        arr.add(message);
                }

                // Store the new messages locally
                handler.appendMessages(conversation.conversationId, arr);

                pageSize = messages.size();
            } else {
                // Subcode 503 also schedules a single-conversation refresh in 5000 ms. The first
                // error stops paging and is returned, but earlier pages are already stored.
                if (apiResult.error.subcode == 503)
                    manager.postToConversation(conversation.conversationId, 5000L);

                syncError = apiResult.error;
                break;
            }
        }

        return syncError;
    }

    private static boolean mergeExistingMessage(
            @NonNull final StorageHandler handler,
            @NonNull final ChatMessage message) {
        // Returns true only when a stored message has the id in the incoming message's
        // clientRefId; that stored message is then replaced by the incoming one and the caller
        // skips appending it. An empty clientRefId or no match returns false.
        boolean exists = false;
        if (!TextUtils.isEmpty(message.clientRefId)) {
            // Merge the message into its local copy, if there is one
            final ChatMessage original = handler.findMessageById(message.clientRefId);
            if (original != null) {
                // Keep the local attachment details of popper messages
                if (message.isAttachment()) {
                    final MessageAttachment attachment = message.attachment;
                    exists = (attachment.type == PayloadType.POPPER);
                    if (exists) {
                        // For POPPER attachments, a url or thumbnailUrl missing from the server
                        // copy is taken from the local copy, so the replacement does not lose
                        // links already known locally.
                        if (TextUtils.isEmpty(message.attachment.url) &&
                                !TextUtils.isEmpty(original.attachment.url)) {
                            message.attachment.url = original.attachment.url;
                        }

                        if (TextUtils.isEmpty(message.attachment.thumbnailUrl) &&
                                !TextUtils.isEmpty(original.attachment.thumbnailUrl)) {
                            message.attachment.thumbnailUrl = original.attachment.thumbnailUrl;
                        }
                    }
                }

                handler.replaceMessage(message.clientRefId, true, message);
                exists = true;
            }
        }

        return exists;
    }

    private static void
    markConversationPending(final Conversation conversation, final StorageHandler handler, final String userId) {
        // Stored messages are cleared through deleteOlderMessages with 0 before the last message
        // is stored on its own.
        handler.deleteOlderMessages(conversation.conversationId, 0);

        // Only the last message of the conversation is stored locally
        if (conversation.lastMessage != null) {
            if (userId.equals(conversation.lastMessage.senderId))
                conversation.lastMessage.status = MessageStatus.SENT;
            // syncMarker becomes the last message's time, so the next syncConversation pages
            // messages forward from it. When there is no last message, syncMarker and the unread
            // count are left unchanged.
            conversation.syncMarker = conversation.lastMessage.createdOn;
            conversation.setUnread(0, SyncState.PENDING);
            handler.saveMessage(conversation.lastMessage);
        }
    }

    // Pushes pending mute and favorite changes of all conversations to the server
    private void syncPendingConversations() {
        // Goes through storage's pending conversations and pushes each PENDING mute state, then
        // each PENDING favorite state, to the server, marking each one SYNCED after a successful
        // call.
        final StorageHandler handler = MainActivity.getStorageHandler(service);
        final List<Conversation> conversations = handler.getPendingConversations();
        final Session session = service.getSession();
        ApiResult apiResult;
        ServiceError syncError = null;
        boolean timeout = false;

        for (final Conversation conversation : conversations) {
            // The network is checked before each conversation. Losing it sets timeout, so the
            // remaining conversations are retried in 5000 ms.
            if (!isNetworkAvailable()) {
                timeout = true;
                break;
            }

            // Sync pending mute state back to server
            if (conversation.mutedState == SyncState.PENDING) {
                // until stays 0 when unmuted; when muted it is the current time in ms plus a fixed
                // offset, sent as the notification limit.
                long until = 0;

                if (conversation.muted)
                    until = System.currentTimeMillis() + 31558464000L;

                apiResult = conversationApi.updateNotification(session, conversation.conversationId, until);
                if (apiResult.isSuccess()) {
                    // Only a successful call marks the state SYNCED; after a failure it stays
                    // PENDING, so a later pass sends it again.
                    handler.updateMuted(conversation.conversationId, conversation.muted, SyncState.SYNCED, true);
                }

                // The first failing call stops the loop, and any conversation not yet reached
                // stays pending.
                syncError = apiResult.error;
                if (syncError != null) {
                    break;
                }
            }

            // Sync pending favorite state back to server
            if (conversation.isFavoriteState != SyncState.PENDING) {
                // Conversations whose favorite flag is not pending skip the favorite call but may
                // still have had their mute state pushed above.
                continue;
            }

            if (conversation.favorite) {
                apiResult = conversationApi.addFavorite(session, conversation.conversationId);
            } else {
                apiResult = conversationApi.removeFavorite(session, conversation.conversationId);
            }

            if (apiResult.isSuccess()) {
                handler.updateFavorite(conversation.conversationId, conversation.favorite, SyncState.SYNCED, true);
            }

            syncError = apiResult.error;
            if (syncError != null) {
                break;
            }
        }

        // Unauthorized schedules a retry, and forbidden shuts the service down. Any other error
        // gets no retry, and its pending states wait for the next code 120.
        if (syncError != null) {
            if (syncError.isUnauthorized()) {
                timeout = true;
            } else if (syncError.isForbidden()) {
                service.requestShutdown();
            }
        }

        // One retry of the whole pass is posted in 5000 ms, covering both a lost network and an
        // unauthorized error.
        if (timeout) {
            manager.dispatch(120,
                    5000L, null);
        }
    }


}
