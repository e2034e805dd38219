/*
 * Delivers pending attachment messages to the server and records the outcome in storage. On what
 * 119, while a session exists, it loads every PENDING attachment and tries each one: DATA and
 * STICKER payloads are uploaded to a URL from AttachmentApi and then posted or sent for
 * transcoding, and the other kinds are posted directly through MessageRequest. Each message ends
 * up replaced by the server copy marked SENT, swapped to TRANSCODING, marked FAILED, or left
 * PENDING. While any remain PENDING and unhandled, the handler posts itself again after five
 * seconds. A message pending for more than two minutes is marked FAILED.
 */
package unnamed;

import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.VideoTranscodeData;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AttachmentSendHandler extends ServiceHandler {
    /**
     * Posts message records to the server for a conversation.
     */
    private MessageRequest sender;
    /**
     * Requests upload URLs, streams file content and starts video transcoding.
     */
    private AttachmentApi uploader;
    /**
     * Fixed to the single kind ATTACHMENT, so the query returns attachment messages only.
     */
    private List<MessageKind> attachmentKinds;

    AttachmentSendHandler(MessagingService messagingService, HandlerManager handlerManager, Looper looper, String userId) {
        super(messagingService, handlerManager, looper);
        this.sender = new MessageRequest(userId, messagingService.userAgent);
        this.uploader = new AttachmentApi(userId, messagingService.userAgent);
        this.attachmentKinds = new ArrayList<>();
        this.attachmentKinds.add(MessageKind.ATTACHMENT);
    }

    @Override
    public final void processMessage(Message message) {
        // Without a session the message is dropped and no retry is scheduled.
        if (this.service.hasSession()) {
            switch (message.what) {
                case 119:
                    StorageHandler storageHandler = MainActivity.getStorageHandler(this.service);
                    List queryMessages = storageHandler.queryMessages(MessageStatus.PENDING, this.attachmentKinds);
                    Session session = this.service.getSession();
                    // size counts messages not yet handled; with 3 pending and 2 handled, size
                    // ends at 1 and a retry is posted in 5000 ms.
                    int size = queryMessages.size();
                    Iterator it = queryMessages.iterator();
                    while (it.hasNext()) {
                        ChatMessage chatMessage = (ChatMessage) it.next();
                        if (this.service.destroyed || !this.service.hasSession()) {
                            // Setting size to 0 stops the retry once the service is destroyed or
                            // the session is gone.
                            size = 0;
                            break;
                        } else if (sendMessage(storageHandler, session, chatMessage)) {
                            size--;
                        }
                    }
                    // try again later while unfinished messages remain
                    if (size > 0) {
                        this.manager.postToAttachments(5000);
                    }
                    return;
                default:
                    StringBuilder stringBuilder = new StringBuilder("Unknown message received: ");
                    stringBuilder.append(message.what);
                    return;
            }
        }
    }

    // Returns true when the message is done with, either sent or marked as failed.
    private boolean sendMessage(StorageHandler storageHandler, Session session, ChatMessage chatMessage) {
        boolean handled = true;
        // messages pending for more than two minutes are given up
        if (System.currentTimeMillis() - chatMessage.createdOn > 120000) {
            handled = markFailed(storageHandler, chatMessage);
        } else {
            try {
                switch (chatMessage.type) {
                    case ATTACHMENT:
                        MessageAttachment attachment = chatMessage.attachment;
                        // A BUSY attachment, or one found when isNetworkAvailable is false, stays
                        // PENDING and counts toward the next retry.
                        if (attachment.preprocessorState == ProcessingResult.BUSY || !isNetworkAvailable()) {
                            handled = false;
                            break;
                        }
                        ApiResult result;
                        switch (attachment.type) {
                            case DATA:
                                result = sendData(session, chatMessage, attachment);
                                break;
                            case REFERENCE:
                                // A reference is not uploaded; its URLs are posted as they are,
                                // with the source parameter of its content type.
                                result = this.sender.sendThumbnailAttachment(session, chatMessage.conversationId, attachment.contentType.source, attachment.url, attachment.thumbnailUrl, chatMessage.sound, chatMessage.id);
                                break;
                            case STICKER:
                                result = sendSticker(session, chatMessage, attachment);
                                break;
                            case PLACE:
                                // A place sends the value from getData(2) as its URL and has no
                                // thumbnail.
                                result = this.sender.sendThumbnailAttachment(session, chatMessage.conversationId, attachment.contentType.source, attachment.getData(2), null, chatMessage.sound, chatMessage.id);
                                break;
                            default:
                                // Every other kind posts its stored URLs, using the first key of
                                // its content type.
                                result = this.sender.sendThumbnailAttachment(session, chatMessage.conversationId, attachment.contentType.getFirstKey(), attachment.url, attachment.thumbnailUrl, chatMessage.sound, chatMessage.id);
                                break;
                        }
                        if (result.isSuccess()) {
                            ChatMessage sentMessage = (ChatMessage) result.getObject("message");
                            if (sentMessage != null) {
                                sentMessage.status = MessageStatus.SENT;
                                // The stored row is found by the old local id and replaced by the
                                // server copy.
                                storageHandler.replaceMessage(chatMessage.id, chatMessage.isAttachment(), sentMessage);
                            }
                            handled = true;
                        } else if (result.isUnauthorized()) {
                            // An unauthorized reply asks the service to shut down and keeps the
                            // message PENDING.
                            this.service.requestShutdown();
                            handled = false;
                        } else if (!result.isNetworkError()) {
                            handled = markFailed(storageHandler, chatMessage);
                        } else {
                            handled = false;
                        }
                        break;
                    default:
                        // Messages of any type other than ATTACHMENT cannot be sent here and are
                        // marked FAILED.
                        handled = markFailed(storageHandler, chatMessage);
                        break;
                }
            } catch (OutOfMemoryError e) {
                handled = markFailed(storageHandler, chatMessage);
            } catch (SecurityException e) {
                handled = markFailed(storageHandler, chatMessage);
            } catch (IOException e) {
                handled = markFailed(storageHandler, chatMessage);
            }
        }
        return handled;
    }

    private ApiResult sendData(Session session, ChatMessage chatMessage, MessageAttachment messageAttachment) throws IOException, SecurityException {
        InputStream inputStream = null;
        // The extension comes from the MIME type when known, otherwise from the URL.
        String fileExtension = getFileExtension(messageAttachment.contentType.getFirstKey(), messageAttachment.url);
        try {
            Uri uri = Uri.parse(messageAttachment.url);
            long length = 0;
            // The length is read from the URI's path only when that file exists; otherwise 0 is
            // passed to the upload.
            File file = new File(uri.getPath());
            if (file.exists()) {
                file.length();
                length = file.length();
            }
            inputStream = openContentStream(messageAttachment.url);
            return uploadMedia(session, messageAttachment.contentType.getFirstKey(), messageAttachment.contentType.source, fileExtension, chatMessage, inputStream, length);
        } finally {
            // The stream is closed whether the upload succeeds, fails or throws.
            closeQuietly(inputStream);
        }
    }

    private ApiResult sendSticker(Session session, ChatMessage chatMessage, MessageAttachment messageAttachment) throws IOException, SecurityException, OutOfMemoryError {
        InputStream inputStream = null;
        String fileExtension = getFileExtension(messageAttachment.contentType.getFirstKey(), messageAttachment.url);
        try {
            // getData(1) holds the asset path stored when the sticker was created, which is opened
            // from the app's assets.
            String data = messageAttachment.getData(1);
            long assetLength = getAssetLength(data);
            inputStream = this.service.getAssets().open(data);
            return uploadMedia(session, messageAttachment.contentType.getFirstKey(), messageAttachment.contentType.source, fileExtension, chatMessage, inputStream, assetLength);
        } finally {
            closeQuietly(inputStream);
        }
    }

    @NonNull
    private static String getFileExtension(@NonNull String mimeType, @NonNull String url) {
        // For example, "image/png" gives "png"; an unknown MIME type falls back to the URL, so
        // ".../a.jpg" gives "jpg".
        String extensionFromMimeType = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return TextUtils.isEmpty(extensionFromMimeType) ? MimeTypeMap.getFileExtensionFromUrl(url) : extensionFromMimeType;
    }

    /**
     * Requests an upload URL, streams the content to it, then either transcodes video or posts the
     * object URL; it returns the first failing result, or the last result if none fail.
     */
    private ApiResult uploadMedia(Session session, String mimeType, String contentType, String extension, ChatMessage chatMessage, InputStream inputStream, long length) {
        ApiResult result = this.uploader.requestUploadUrl(session, extension, contentType);
        if (result.isSuccess()) {
            String uploadUrl = result.getString("uploadurl");
            String objectUrl = result.getString("objecturl");
            result = this.uploader.uploadStream(session, uploadUrl, contentType, inputStream, length);
            if (result.isSuccess()) {
                // A video is sent for transcoding instead of being posted, and it is only re-keyed
                // when the job reports PROCESSING.
                if (mimeType.startsWith("video")) {
                    result = this.uploader.transcodeVideo(session, chatMessage.conversationId, uploadUrl);
                    if (result.isSuccess()) {
                        VideoTranscodeData videoTranscodeData = (VideoTranscodeData) result.getObject("videotranscodedata");
                        if (videoTranscodeData.status == JobState.PROCESSING) {
                            String previousId = chatMessage.id;
                            chatMessage.id = videoTranscodeData.message;
                            chatMessage.taskId = videoTranscodeData.source;
                            chatMessage.status = MessageStatus.TRANSCODING;
                            // previousId is passed because chatMessage.id now holds the server
                            // message id, so the stored row can be found only under its old id.
                            MainActivity.getStorageHandler(this.service).replaceMessage(previousId, true, chatMessage);
                        }
                    }
                } else {
                    // Other media post objectUrl, not uploadUrl, with the content type's source as
                    // the type.
                    result = this.sender.sendThumbnailAttachment(session, chatMessage.conversationId, contentType, objectUrl, null, chatMessage.sound, chatMessage.id);
                }
            }
        }
        return result;
    }

    private static boolean markFailed(StorageHandler storageHandler, ChatMessage chatMessage) {
        storageHandler.updateMessageStatus(chatMessage.conversationId, chatMessage.id, MessageStatus.FAILED);
        // Always returns true, so a failed message counts as handled and does not keep the retry
        // loop alive.
        return true;
    }
}
