/*
 * Sends queued chat messages to the server on this handler's looper and records each outcome in
 * local storage. Message 119 loads PENDING messages of the TEXT and CONTROL kinds and passes each
 * one to sendMessage. While any message is left unresolved, 119 reposts itself after 5 s.
 * sendMessage chooses the API call by message type and records final outcomes through markSent or
 * markFailed. Both of those return true, so the caller counts the message as handled. A false
 * result means the message stays pending for the next pass.
 */
package unnamed;

import android.os.Looper;
import android.os.Message;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ChatMessageHandler extends ServiceHandler {

    private MessageRequest chatApi;
    /**
     * Message kinds queried for sending. The constructor adds only TEXT and CONTROL.
     */
    private List<MessageKind> pendingTypes;

    ChatMessageHandler(MessagingService service, HandlerManager manager, Looper looper, String serverUrl) {
        super(service, manager, looper);
        this.chatApi = new MessageRequest(serverUrl, service.userAgent);
        new AttachmentApi(serverUrl, service.userAgent);
        this.pendingTypes = new ArrayList<>();
        this.pendingTypes.add(MessageKind.TEXT);
        this.pendingTypes.add(MessageKind.CONTROL);
    }

    @Override
    public void processMessage(Message msg) {
        // Without a session nothing is sent and no retry is posted, so the queue waits for the
        // next 119.
        if (!this.service.hasSession()) {
            return;
        }

        switch (msg.what) {
            case 119:
                StorageHandler storageHandler = MainActivity.getStorageHandler(this.service);

                List<ChatMessage> queuedMessages = storageHandler.queryMessages(MessageStatus.PENDING, this.pendingTypes);
                Session authData = this.service.getSession();

                // pendingCount starts at the queue size and drops by one for each message that
                // sendMessage reports as handled. For example, with 3 queued messages where one
                // TEXT send is skipped for lack of network, 1 is left, which triggers the 5 s
                // repost.
                int pendingCount = queuedMessages.size();
                Iterator<ChatMessage> iterator = queuedMessages.iterator();
                for (; iterator.hasNext(); ) {
                    ChatMessage message = iterator.next();
                    if (this.service.destroyed || !this.service.hasSession()) {
                        // Stop without scheduling another attempt
                        pendingCount = 0;
                        break;
                    }

                    if (sendMessage(storageHandler, authData, message)) {
                        pendingCount--;
                    }
                }

                // An empty queue gives 0 here, so no retry is scheduled.
                if (pendingCount > 0) {
                    this.manager.postToMessages(5000L);
                }
                return;
        }

        new StringBuilder("Unknown message received: ").append(msg.what);
    }

    private boolean sendMessage(StorageHandler storageHandler, Session authData, ChatMessage pendingMessage) {
        boolean result = false;

        // A message more than two minutes old (120 000 ms since createdOn) is marked FAILED
        // without a send attempt. For example, one created 130 s ago fails at once.
        if (System.currentTimeMillis() - pendingMessage.createdOn > 120 * 1000) {
            return markFailed(storageHandler, pendingMessage);
        }

        try {
            switch (pendingMessage.type) {
                case TEXT:
                    // With no network, a TEXT message keeps result false and stays PENDING for the
                    // retry. A CONTROL message fails at once in the same case.
                    if (isNetworkAvailable()) {
                        StorageHandler handler = MainActivity.getStorageHandler(this.service);
                        ApiResult response = chatApi.sendMessage(authData, pendingMessage.conversationId, pendingMessage.body, pendingMessage.sound, pendingMessage.id);
                        if (response.isSuccess()) {
                            result = markSent(handler, pendingMessage, (ChatMessage) response.getObject("message"));
                        } else if (response.error.isForbidden()) {
                            this.service.requestShutdown();
                        } else if (!response.error.isUnauthorized()) {
                            result = markFailed(handler, pendingMessage);
                        }
                    }
                    break;

                case CONTROL:
                    StorageHandler storage = MainActivity.getStorageHandler(this.service);

                    if (!isNetworkAvailable()) {
                        result = markFailed(storage, pendingMessage);
                        break;
                    }

                    // A CONTROL message is expected to carry an attachment. Only the CALL
                    // attachment type is sent; every other type is marked FAILED.
                    MessageAttachment attachment = pendingMessage.attachment;
                    switch (attachment.type) {
                        case CALL:
                            ApiResult response = this.chatApi.sendAttachment(authData, pendingMessage.conversationId,
                                    attachment.contentType.source, pendingMessage.body, attachment.url, pendingMessage.sound, pendingMessage.id);

                            if (response.isSuccess()) {
                                markSent(storage, pendingMessage, (ChatMessage) response.getObject("message"));
                            } else {
                                if (response.error.isForbidden()) {
                                    this.service.requestShutdown();
                                }
                                markFailed(storage, pendingMessage);
                            }
                            break;

                        default:
                            markFailed(storage, pendingMessage);
                            break;
                    }
                    // Every CONTROL outcome that reaches this point counts as handled, including a
                    // send error that marked the message FAILED, so none of them cause a retry.
                    result = true;
                    break;

                default:
                    result = markFailed(storageHandler, pendingMessage);
                    break;
            }
        } catch (SecurityException e) {
            result = markFailed(storageHandler, pendingMessage);
        }

        return result;
    }

    private static boolean markFailed(StorageHandler storageHandler, ChatMessage chatMessage) {
        storageHandler.updateMessageStatus(chatMessage.conversationId, chatMessage.id, MessageStatus.FAILED);
        return true;
    }

    /**
     * When the response carries no message object, storage is left as it is and true is still
     * returned.
     */
    private static boolean markSent(StorageHandler storageHandler, ChatMessage pendingMessage, ChatMessage sentMessage) {
        if (sentMessage != null) {
            sentMessage.status = MessageStatus.SENT;
            // The pending row, found by its local id and attachment flag, is replaced by the
            // server copy marked SENT.
            storageHandler.replaceMessage(pendingMessage.id, pendingMessage.isAttachment(), sentMessage);
        }

        return true;
    }
}
