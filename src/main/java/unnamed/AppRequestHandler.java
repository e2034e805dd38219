/*
 * Turns app requests into stored outgoing messages and starts their delivery. A handler message
 * with what 112 carries an AppRequest; its code picks how a text, attachment, control or retried
 * message is built and saved as PENDING, after which the caller gets a reply and the message
 * sender or attachment sender is woken through the manager. A handler message with what 150
 * rescans pending attachments whose preprocessor state is BUSY and hands each to the shared
 * executor. The optional preprocessor and the cached thread pool are created once in the
 * constructor and shared by every upload task, and the pool is shut down in onShutdown. Each
 * branch saves the message before replying and posting, so the woken sender can find the stored
 * row.
 */
package unnamed;

import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.ServiceError;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each request is answered through sendSuccess, sendError, sendSilentError, sendServiceError or
 * sendResponse on the same handler message.
 */
public final class AppRequestHandler extends ServiceHandler {
    /**
     * Null when no class is configured or it could not be instantiated; the value, null or not, is
     * passed unchanged into every BusyMessageTask.
     */
    private final AttachmentProcessor preprocessor;
    /**
     * A cached pool creates threads on demand, so several BUSY attachments can be preprocessed at
     * the same time.
     */
    private final ExecutorService executor;

    AppRequestHandler(MessagingService service, HandlerManager handlerManager, Looper looper) {
        super(service, handlerManager, looper);
        this.preprocessor = createPreprocessor(service);
        this.executor = Executors.newCachedThreadPool();
    }

    @Override
    public final void onShutdown() {
        super.onShutdown();
        // Runs after the base shutdown; tasks already submitted may still finish, but the pool
        // accepts no new work, and a later execute on it throws RejectedExecutionException.
        this.executor.shutdown();
    }

    private static AttachmentProcessor createPreprocessor(MessagingService service) {
        AttachmentProcessor attachmentProcessor = null;
        // The class name comes from the service's metadata under the key shown; when loadClass
        // yields null the method returns null and no preprocessor is used.
        Class loadClass = loadClass(MessagingManager.getMetaData(service, "idtm_attachmentpreprocessor_class"));
        if (loadClass != null) {
            // the preprocessor is optional; a class that cannot be instantiated is ignored
            try {
                attachmentProcessor = (AttachmentProcessor) loadClass.newInstance();
                // init is called only after newInstance has succeeded, and it gets the application
                // context rather than the service itself.
                attachmentProcessor.init(service.getApplicationContext());
            } catch (IllegalAccessException e) {
            } catch (InstantiationException e) {
            }
        }
        return attachmentProcessor;
    }

    @Override
    public final void processMessage(Message message) {
        // Only what 112 (an app request) and what 150 (rescan BUSY uploads) are acted on; any
        // other value returns at once.
        switch (message.what) {
            case 112:
                AppRequest appRequest = (AppRequest) message.getData().getParcelable("int_apprequest");
                // A message without an AppRequest parcelable is dropped and gets no reply.
                if (appRequest != null) {
                    // Without a session, every request gets "Not logged in" before its code is
                    // looked at.
                    if (!this.service.hasSession()) {
                        sendError(appRequest, message, "Not logged in");
                        break;
                    } else {
                        StorageHandler storageHandler;
                        String senderId;
                        MessageAttachment attachment;
                        // Codes 1024 to 1029 are decimal; 1024 is 0x400, which is how getCodeHex
                        // shows codes in the unsupported-request error.
                        switch (appRequest.code) {
                            case 1024:
                                storageHandler = MainActivity.getStorageHandler(this.service);
                                // The value from getCurrentUserId serves as senderId. When it is
                                // empty the request is refused and nothing is stored.
                                senderId = storageHandler.getCurrentUserId();
                                if (!TextUtils.isEmpty(senderId)) {
                                    String conversationId = appRequest.extras.getString("conversationid");
                                    String body = appRequest.extras.getString("msgbody");
                                    String sound = appRequest.extras.getString("msgsound");
                                    long currentTimeMillis = System.currentTimeMillis();
                                    // The id is a random UUID, created and modified times are the
                                    // same instant, and the fifth argument is null, unlike code
                                    // 1028, which passes senderId there.
                                    storageHandler.saveMessage(ChatMessage.createText(UUID.randomUUID().toString(), 0, conversationId, senderId, null, currentTimeMillis, currentTimeMillis, sound, MessageStatus.PENDING, body));
                                    sendSuccess(appRequest, message);
                                    // A delay of 0 wakes the message sender right away; this runs
                                    // only after the row is saved.
                                    this.manager.postToMessages(0);
                                    break;
                                }
                                sendError(appRequest, message, "Missing senderId");
                                break;
                            case 1025:
                                storageHandler = MainActivity.getStorageHandler(this.service);
                                senderId = storageHandler.getCurrentUserId();
                                if (!TextUtils.isEmpty(senderId)) {
                                    PayloadType payloadType = (PayloadType) appRequest.extras.getSerializable("atttype");
                                    long currentTimeMillis;
                                    String conversationId;
                                    String attachmentUrl;
                                    String mimeType;
                                    String sound;
                                    String thumbnailUrl;
                                    String messageId;
                                    // Each branch reads its own extras, builds the matching
                                    // MessageAttachment and hands it to queueAttachment, which
                                    // saves it, replies and starts delivery.
                                    switch (payloadType) {
                                        case DATA:
                                            currentTimeMillis = System.currentTimeMillis();
                                            conversationId = appRequest.extras.getString("conversationid");
                                            attachmentUrl = appRequest.extras.getString("atturl");
                                            mimeType = appRequest.extras.getString("mimetype");
                                            sound = appRequest.extras.getString("msgsound");
                                            // The preprocessor state comes from the "preprocessor"
                                            // extra; queueAttachment checks it for BUSY to decide
                                            // between a background task and the attachment sender.
                                            // The size is passed as -1.
                                            attachment = MessageAttachment.createData(null, new ParameterString(mimeType), attachmentUrl, null, -1, (ProcessingResult) appRequest.extras.getSerializable("preprocessor"));
                                            queueAttachment(appRequest, message, UUID.randomUUID().toString(), conversationId, currentTimeMillis, sound, attachment, senderId, storageHandler);
                                            break;
                                        case REFERENCE:
                                            currentTimeMillis = System.currentTimeMillis();
                                            conversationId = appRequest.extras.getString("conversationid");
                                            attachmentUrl = appRequest.extras.getString("atturl");
                                            thumbnailUrl = appRequest.extras.getString("attthumbnailurl");
                                            sound = appRequest.extras.getString("msgsound");
                                            mimeType = appRequest.extras.getString("mimetype");
                                            VideoSource videoSource = (VideoSource) appRequest.extras.getSerializable("attreference");
                                            messageId = UUID.randomUUID().toString();
                                            // For example, mimeType "image/png" with a source
                                            // value v gives "image/png;reference=true;source=v".
                                            StringBuilder stringBuilder = new StringBuilder(mimeType);
                                            stringBuilder.append(";reference=true");
                                            stringBuilder.append(";source=");
                                            stringBuilder.append(videoSource.getValue());
                                            queueAttachment(appRequest, message, messageId, conversationId, currentTimeMillis, sound, MessageAttachment.createReference(null, new ParameterString(stringBuilder.toString()), attachmentUrl, thumbnailUrl, videoSource), senderId, storageHandler);
                                            break;
                                        case PLACE:
                                            currentTimeMillis = System.currentTimeMillis();
                                            conversationId = appRequest.extras.getString("conversationid");
                                            String placeId = appRequest.extras.getString("placeid");
                                            sound = appRequest.extras.getString("msgsound");
                                            // A place has a fixed content type and no URL; its
                                            // placeId is stored as the attachment's data.
                                            queueAttachment(appRequest, message, UUID.randomUUID().toString(), conversationId, currentTimeMillis, sound, MessageAttachment.createPlace(new ParameterString("x-idtm/place"), null, null, placeId), senderId, storageHandler);
                                            break;
                                        case STICKER:
                                            currentTimeMillis = System.currentTimeMillis();
                                            conversationId = appRequest.extras.getString("conversationid");
                                            String asset = appRequest.extras.getString("asset");
                                            mimeType = appRequest.extras.getString("mimetype");
                                            sound = appRequest.extras.getString("msgsound");
                                            attachmentUrl = "file:///android_asset/".concat(String.valueOf(asset));
                                            messageId = UUID.randomUUID().toString();
                                            // Builds mimeType + ";type=" + the STICKER value, for
                                            // example "image/png;type=" followed by that value.
                                            StringBuilder typeBuilder = new StringBuilder();
                                            typeBuilder.append(mimeType);
                                            typeBuilder.append(";");
                                            typeBuilder.append("type");
                                            typeBuilder.append("=");
                                            typeBuilder.append(PayloadType.STICKER.getValue());
                                            queueAttachment(appRequest, message, messageId, conversationId, currentTimeMillis, sound, MessageAttachment.createSticker(null, new ParameterString(typeBuilder.toString()), attachmentUrl, attachmentUrl, asset), senderId, storageHandler);
                                            break;
                                        case CONTACT:
                                            conversationId = appRequest.extras.getString("conversationid");
                                            attachmentUrl = appRequest.extras.getString("atturl");
                                            sound = appRequest.extras.getString("msgsound");
                                            // A contact always gets content type
                                            // "x-idtm/json;type=" plus the CONTACT value, whatever
                                            // MIME type the caller sent.
                                            queueAttachment(appRequest, message, UUID.randomUUID().toString(), conversationId, System.currentTimeMillis(), sound, MessageAttachment.createContact(new ParameterString("x-idtm/json;type=" + PayloadType.CONTACT.getValue()), attachmentUrl), senderId, storageHandler);
                                            break;
                                        case RAW:
                                            conversationId = appRequest.extras.getString("conversationid");
                                            mimeType = appRequest.extras.getString("mimetype");
                                            attachmentUrl = appRequest.extras.getString("atturl");
                                            thumbnailUrl = appRequest.extras.getString("attthumbnailurl");
                                            sound = appRequest.extras.getString("msgsound");
                                            // A raw attachment keeps the caller's MIME type
                                            // unchanged as its content type.
                                            queueAttachment(appRequest, message, UUID.randomUUID().toString(), conversationId, System.currentTimeMillis(), sound, MessageAttachment.createRaw(new ParameterString(mimeType), attachmentUrl, thumbnailUrl), senderId, storageHandler);
                                            break;
                                        default:
                                            // Any other payload type, CALL included, is refused
                                            // here with a conflict error; CALL is accepted only
                                            // under code 1027.
                                            sendResponse(appRequest, ServiceError.createConflict("Invalid attachment type: " + payloadType), message);
                                            break;
                                    }
                                    break;
                                }
                                sendError(appRequest, message, "Missing senderId");
                                break;
                            case 1026:
                                storageHandler = MainActivity.getStorageHandler(this.service);
                                // Only the message with this id is retried, and only when
                                // it is FAILED. Resetting both times restarts the sender's
                                // two-minute window, and taskId is cleared.
                                ChatMessage retried = storageHandler.findMessageById(appRequest.extras.getString("msgid"));
                                if (retried != null && retried.status == MessageStatus.FAILED) {
                                    retried.modifiedOn = System.currentTimeMillis();
                                    retried.createdOn = retried.modifiedOn;
                                    retried.status = MessageStatus.PENDING;
                                    retried.taskId = null;
                                    storageHandler.updateMessage(retried);
                                    sendSuccess(appRequest, message);
                                    // A retried text goes back to the message sender. A retried
                                    // attachment is preprocessed again when it is still BUSY;
                                    // otherwise the attachment sender is woken.
                                    if (!retried.isAttachment()) {
                                        this.manager.postToMessages(0);
                                        break;
                                    }
                                    if (retried.attachment.preprocessorState == ProcessingResult.BUSY) {
                                        startUpload(retried);
                                        break;
                                    } else {
                                        this.manager.postToAttachments(0);
                                        break;
                                    }
                                }
                                // A missing id and a status other than FAILED get the same reply.
                                sendSilentError(appRequest, message, "No such message or message status is not FAILED");
                                break;
                            case 1027:
                                storageHandler = MainActivity.getStorageHandler(this.service);
                                senderId = storageHandler.getCurrentUserId();
                                if (!TextUtils.isEmpty(senderId)) {
                                    PayloadType payloadType = (PayloadType) appRequest.extras.getSerializable("atttype");
                                    switch (payloadType) {
                                        case CALL:
                                            String conversationId = appRequest.extras.getString("conversationid");
                                            String attachmentUrl = appRequest.extras.getString("atturl");
                                            String sound = appRequest.extras.getString("msgsound");
                                            String body = appRequest.extras.getString("msgbody");
                                            String mimeType = appRequest.extras.getString("mimetype");
                                            String messageId = UUID.randomUUID().toString();
                                            long currentTimeMillis = System.currentTimeMillis();
                                            // An empty mimeType gives "x-idtm/json;type=" plus the
                                            // CALL value; mimeType m gives that same string
                                            // followed by ";m".
                                            attachment = MessageAttachment.createCall(new ParameterString("x-idtm/json;" + "type" + "=" + PayloadType.CALL.getValue() + (TextUtils.isEmpty(mimeType) ? "" : ";" + mimeType)), attachmentUrl);
                                            // A call is saved as a control message carrying both
                                            // body and attachment, so the message sender delivers
                                            // it, not the attachment sender.
                                            storageHandler.saveMessage(ChatMessage.createControl(messageId, 0, conversationId, senderId, null, currentTimeMillis, currentTimeMillis, sound, MessageStatus.PENDING, body, attachment));
                                            sendSuccess(appRequest, message);
                                            this.manager.postToMessages(0);
                                            break;
                                        default:
                                            // Any control type other than CALL is refused through
                                            // sendSilentError.
                                            sendSilentError(appRequest, message, "Invalid control type: " + payloadType);
                                            break;
                                    }
                                    break;
                                }
                                sendError(appRequest, message, "Missing senderId");
                                break;
                            case 1028:
                                storageHandler = MainActivity.getStorageHandler(this.service);
                                senderId = storageHandler.getCurrentUserId();
                                if (!TextUtils.isEmpty(senderId)) {
                                    String conversationId = appRequest.extras.getString("conversationid");
                                    String body = appRequest.extras.getString("msgbody");
                                    long currentTimeMillis = System.currentTimeMillis();
                                    String clientRefId = UUID.randomUUID().toString();
                                    // Here senderId is also passed as the fifth argument and sound
                                    // is null.
                                    storageHandler.saveMessage(ChatMessage.createText(clientRefId, 0, conversationId, senderId, senderId, currentTimeMillis, currentTimeMillis, null, MessageStatus.PENDING, body));
                                    // The generated id is written into the handler message's data
                                    // before sendSuccess, so the reply carries it. Unlike code
                                    // 1024, no sender is posted here.
                                    message.getData().putString("key_client_ref_id", clientRefId);
                                    sendSuccess(appRequest, message);
                                    break;
                                }
                                // Codes 1028 and 1029 report a missing user as a forbidden error
                                // instead of "Missing senderId".
                                sendResponse(appRequest, ServiceError.createForbidden("Missing User from the database, please check logged in"), message);
                                break;
                            case 1029:
                                storageHandler = MainActivity.getStorageHandler(this.service);
                                senderId = storageHandler.getCurrentUserId();
                                if (!TextUtils.isEmpty(senderId)) {
                                    String conversationId = appRequest.extras.getString("conversationid");
                                    String attachmentUrl = appRequest.extras.getString("atturl");
                                    String thumbnailUrl = appRequest.extras.getString("attthumbnailurl");
                                    String mimeType = appRequest.extras.getString("mimetype");
                                    String clientRefId = UUID.randomUUID().toString();
                                    long currentTimeMillis = System.currentTimeMillis();
                                    // createFromContentType picks the attachment kind from the
                                    // MIME type. The row is saved with no preprocessing check and
                                    // no post to the attachment sender.
                                    attachment = MessageAttachment.createFromContentType(new ParameterString(mimeType), attachmentUrl, thumbnailUrl);
                                    storageHandler.saveMessage(ChatMessage.createAttachment(clientRefId, 0, conversationId, senderId, senderId, currentTimeMillis, currentTimeMillis, null, MessageStatus.PENDING, attachment, null));
                                    message.getData().putString("key_client_ref_id", clientRefId);
                                    sendSuccess(appRequest, message);
                                    break;
                                }
                                sendResponse(appRequest, ServiceError.createForbidden("Missing User from the database, please check logged in"), message);
                                break;
                            default:
                                // Unknown codes are reported with their hex form.
                                sendServiceError(appRequest, message, "Request is not supported: ".concat(String.valueOf(appRequest.getCodeHex())));
                                break;
                        }
                    }
                }
                break;
            case 150:
                retryPendingUploads();
                break;
            default:
                return;
        }
    }

    /**
     * Restarts background preprocessing for stored PENDING attachments whose preprocessor state is
     * still BUSY.
     */
    private void retryPendingUploads() {
        StorageHandler storageHandler = MainActivity.getStorageHandler(this.service);
        List arrayList = new ArrayList();
        arrayList.add(MessageKind.ATTACHMENT);
        // The query runs before the session check, and that check is made once for the whole list,
        // not for each message.
        Iterator it = storageHandler.queryMessages(MessageStatus.PENDING, arrayList).iterator();
        if (!this.service.destroyed && this.service.hasSession()) {
            while (it.hasNext()) {
                ChatMessage chatMessage = (ChatMessage) it.next();
                // Pending attachments that are not BUSY are left for the attachment sender's own
                // scan.
                if (chatMessage.attachment.preprocessorState == ProcessingResult.BUSY) {
                    startUpload(chatMessage);
                }
            }
        }
    }

    private void startUpload(@NonNull ChatMessage chatMessage) {
        // Each call submits a new task with the message id, the shared preprocessor (which may be
        // null), the service and a listener bound to this handler.
        this.executor.execute(new BusyMessageTask(chatMessage.id, this.preprocessor, this.service, new ProcessingListener(this)));
    }

    /**
     * Saves the attachment as PENDING with a null fifth argument and replies with success before
     * any upload. A BUSY attachment goes to a background task; any other wakes the attachment
     * sender with no delay.
     */
    private void queueAttachment(AppRequest appRequest, Message message, String messageId, String conversationId, long timestamp, String sound, MessageAttachment messageAttachment, String senderId, StorageHandler storageHandler) {
        ChatMessage chatMessage = ChatMessage.createAttachment(messageId, 0, conversationId, senderId, null, timestamp, timestamp, sound, MessageStatus.PENDING, messageAttachment, null);
        storageHandler.saveMessage(chatMessage);
        sendSuccess(appRequest, message);
        if (messageAttachment.preprocessorState == ProcessingResult.BUSY) {
            startUpload(chatMessage);
        } else {
            this.manager.postToAttachments(0);
        }
    }
}
