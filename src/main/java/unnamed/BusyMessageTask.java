/*
 * Runs one attachment-processing step for a stored message and then asks the listener's handler
 * manager to recheck attachments. run() returns at once if the service is destroyed or has no
 * session. Otherwise it reloads the message by id, runs the processor on the attachment only while
 * that attachment is still BUSY, and writes the message back. If a listener was given, it is
 * notified even when no processing happened, as long as the listener's own service is live and has
 * a session.
 */
package unnamed;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.service.MessagingService;
import com.obnezo.sdk.storage.StorageHandler;

public final class BusyMessageTask implements Runnable {

    private String messageId;
    private AttachmentProcessor processor;
    private MessagingService service;
    private ProcessingListener listener;

    public BusyMessageTask(@NonNull String messageId, @NonNull AttachmentProcessor processor, @NonNull MessagingService service, @Nullable ProcessingListener listener) {
        this.messageId = messageId;
        this.processor = processor;
        this.service = service;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.service.destroyed || !this.service.hasSession()) {
            return;
        }

        StorageHandler storageHandler = MainActivity.getStorageHandler(this.service);
        ChatMessage chatMessage = storageHandler.findMessageById(this.messageId);
        // Works only on the stored copy and only while its attachment is BUSY. The message
        // is assumed to have an attachment.
        if (chatMessage != null && chatMessage.attachment.preprocessorState == ProcessingResult.BUSY) {
            MessageAttachment messageAttachment = chatMessage.attachment;
            this.processor.process(messageAttachment);
            storageHandler.updateMessage(chatMessage);
        }

        if (this.listener != null) {
            ProcessingListener processingListener = this.listener;
            if (!processingListener.target.service.destroyed && processingListener.target.service.hasSession()) {
                // The zero delay asks for the attachment queue to be handled again right away,
                // whether or not this run changed anything.
                processingListener.target.manager.postToAttachments(0L);
            }
        }
    }
}
