package unnamed;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.obnezo.sdk.service.AppEventHandler;
import com.obnezo.sdk.service.MessagingService;

import java.util.ArrayList;

/**
 * Owns every service handler, each on its own background HandlerThread. Two conversation refresh
 * handlers share the sync (114) and per-conversation refresh (115) load.
 */
public final class HandlerManager {

    // reference to all the conversation refresher
    public ArrayList<MessagingHandler> convRefreshHandlers;

    // the conversation handler
    public MessagingHandler convHandler;

    // reference to the push notification requests
    public PushHandler pushHandler;

    // reference to the external data handler
    public ExternalDataHandler externalDataHandler;

    // reference to the chat handler
    public AppRequestHandler chatHandler;

    public TypingHandler typingHandler;

    // reference to the contact handler
    public ContactsHandler contactHandler;

    // reference to the user operation handler
    public UserHandler userHandler;

    public AppEventHandler appEventHandler;

    // reference to the message handler
    public ChatMessageHandler messageHandler;

    // reference to the attachment handler
    public AttachmentSendHandler attachmentHandler;

    // service reference
    private MessagingService service;

    public HandlerManager(MessagingService inService, String inAppId) {
        convRefreshHandlers = new ArrayList<>();
        this.service = inService;

        initHandlers(inAppId);
    }

    private void initHandlers(String inAppId) {
        // create the conversation refresh handlers
        for (int i = 0; i < 2; i++) {
            HandlerThread convRefreshThread = new HandlerThread(
                    "ConvRefreshHandler" + i,
                    Process.THREAD_PRIORITY_BACKGROUND);
            convRefreshThread.start();
            // getLooper waits until the started thread has prepared its looper, so the handler can
            // be bound right away.
            Looper convRefreshLooper = convRefreshThread.getLooper();
            convRefreshHandlers.add(new MessagingHandler(service, this, convRefreshLooper, inAppId));
        }

        // create the conversation / msg handler
        HandlerThread convThread = new HandlerThread(
                "ConvHandler", Process.THREAD_PRIORITY_BACKGROUND
        );
        convThread.start();
        Looper convLooper = convThread.getLooper();
        // Receives dispatched messages other than 114 and 115. It also supplies the Message
        // objects in postToConversationHandler.
        convHandler = new MessagingHandler(service, this, convLooper, inAppId);

        // create user ops handler
        HandlerThread userHandlerThread = new HandlerThread(
                "UserHandler", Process.THREAD_PRIORITY_BACKGROUND
        );
        userHandlerThread.start();
        Looper userHandlerLooper = userHandlerThread.getLooper();
        userHandler = new UserHandler(service, this, userHandlerLooper, inAppId);

        // create message ops handler
        HandlerThread messageHandlerThread = new HandlerThread(
                "MessageHandler", Process.THREAD_PRIORITY_BACKGROUND);
        messageHandlerThread.start();
        Looper messageHandlerLooper = messageHandlerThread.getLooper();
        messageHandler = new ChatMessageHandler(service, this, messageHandlerLooper, inAppId);

        // create attachment handler
        HandlerThread attachmentHandlerThread = new HandlerThread(
                "AttachmentHandler", Process.THREAD_PRIORITY_BACKGROUND);
        attachmentHandlerThread.start();
        Looper attachmentHandlerLooper = attachmentHandlerThread.getLooper();
        attachmentHandler = new AttachmentSendHandler(service, this, attachmentHandlerLooper, inAppId);

        // create the app interaction handler
        HandlerThread appHandlerThread = new HandlerThread("ChatHandler", Process.THREAD_PRIORITY_BACKGROUND);
        appHandlerThread.start();
        Looper appHandlerLooper = appHandlerThread.getLooper();
        chatHandler = new AppRequestHandler(service, this, appHandlerLooper);

        // create the contact handler
        HandlerThread contactThread = new HandlerThread("ContactHandler", Process.THREAD_PRIORITY_BACKGROUND);
        contactThread.start();
        Looper contactLooper = contactThread.getLooper();
        contactHandler = new ContactsHandler(service, this, contactLooper, inAppId);

        // create the push handler
        HandlerThread pushThread = new HandlerThread("PushHandler", Process.THREAD_PRIORITY_BACKGROUND);
        pushThread.start();
        Looper pushLooper = pushThread.getLooper();
        pushHandler = new PushHandler(service, this, pushLooper, inAppId);

        // create the app event handler
        HandlerThread appEventsThread = new HandlerThread(
                "AppEventHandler",
                Process.THREAD_PRIORITY_BACKGROUND);
        appEventsThread.start();
        Looper appEventsLooper = appEventsThread.getLooper();
        appEventHandler = new AppEventHandler(service, this, appEventsLooper);

        // create the external data handler
        String sourceId = MessagingManager.getMetaData(service,
                "idtm_external_id");

        HandlerThread externalDataThread = new HandlerThread(
                "ExternalDataHandler",
                Process.THREAD_PRIORITY_BACKGROUND);
        externalDataThread.start();
        Looper externalDataLooper = externalDataThread.getLooper();
        externalDataHandler = new ExternalDataHandler(
                service,
                this, externalDataLooper, inAppId, sourceId);

        HandlerThread typingThread = new HandlerThread(
                "TypingHandler",
                Process.THREAD_PRIORITY_BACKGROUND
        );
        typingThread.start();
        Looper typingLooper = typingThread.getLooper();
        typingHandler = new TypingHandler(service, this, typingLooper);
    }


    /**
     * Post a new message to the contact handler
     *
     * @param delay (long) the delay to apply when processing this message
     * @param what  (int) the message to post to the handler
     */
    public final void postToContacts(int what, long delay) {
        sendMessage(this.contactHandler, what, delay, null);
    }

    public final void postToAppEvents(int what, Bundle data) {
        sendMessage(appEventHandler, what, 0L, data);
    }

    /**
     * Post a message to the user handler
     *
     * @param what  the message id
     * @param delay the delay to the message
     */
    public final void postToUsers(int what, long delay) {
        sendMessage(this.userHandler, what, delay, null);
    }

    /**
     * Post a new message to the push handler
     *
     * @param delay (long) the delay to apply when processing this message
     * @param what  (int) the message to post to the handler
     */
    public final void postToPush(int what, long delay) {
        sendMessage(this.pushHandler, what, delay, null);
    }

    public final void postToExternalData(int what, long delay) {
        sendMessage(this.externalDataHandler, what, delay, null);
    }

    /**
     * Schedules the typing expiry sweep 1 s out. With no bundle it is deduped, so at most one
     * sweep is queued.
     */
    final void postToTyping() {
        sendMessage(this.typingHandler, 145, 1000L, null);
    }

    /**
     * Post a message to the message handler
     *
     * @param delay the delay to apply when processing this message
     */
    public final void postToMessages(long delay) {
        // Both post 119 with no bundle, so a repeat is skipped while one is queued on that
        // handler.
        sendMessage(this.messageHandler, 119, delay, null);
    }

    /**
     * Post a message to the attachment handler
     *
     * @param delay the delay to apply when processing this message
     */
    public final void postToAttachments(long delay) {
        sendMessage(this.attachmentHandler, 119, delay, null);
    }

    /**
     * Interning makes equal conversation ids the same object. hasPending and findHandler compare
     * payloads by identity, so without it duplicates would not be detected.
     */
    final void postToConversation(final String convId, long delay) {
        Bundle bundle = new Bundle();
        bundle.putString("int_convid", convId);

        final String pendingId = convId.intern();
        postToConversationHandler(pendingId, delay, bundle);
    }

    /**
     * Routes 114 to a free refresh handler, 115 per conversation, and everything else to
     * convHandler.
     */
    public final void dispatch(int what, long delay, Bundle bundle) {
        switch (what) {
            case 114:
                // Only one conversation sync at a time. It is skipped while a 114 is queued on any
                // refresh handler or currently being processed.
                if (!hasPending(114, null)) {
                    boolean hasFound = false;
                    for (MessagingHandler sync : convRefreshHandlers) {
                        if (sync.currentWhat == 114) {
                            hasFound = true;
                            break;
                        }
                    }

                    if (!hasFound) {
                        ServiceHandler handler = selectHandler();
                        sendMessage(handler, 114,
                                delay, bundle);
                    }
                }
                break;
            case 115:
                // The bundle must carry int_convid for 115.
                final String convId = bundle.getString("int_convid");
                final String pendingId = convId.intern();
                postToConversationHandler(pendingId, delay, bundle);
                break;
            default:
                sendMessage(this.convHandler, what, delay, bundle);
                break;
        }
    }

    private void postToConversationHandler(String convId, long delay, Bundle bundle) {
        // Skipped while a refresh for the same interned id is already queued. Nothing is sent once
        // the service is stopped.
        if (!hasPending(115, convId)) {
            Message msg = this.convHandler.obtainMessage(
                    115, convId);
            msg.setData(bundle);
            // Prefers the handler currently processing this conversation, so the new refresh
            // queues behind it instead of running in parallel on the other thread.
            // Handler.sendMessage retargets the message to the chosen handler.
            ServiceHandler handler = findHandler(convId);
            if (!this.service.destroyed) {
                if (delay > 0) {
                    handler.sendMessageDelayed(msg, delay);
                } else {
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Sends a message to the handler; without a bundle it is skipped
     * when a message with the same id is already queued
     */
    public final void sendMessage(ServiceHandler handler, int messageId, long delay, Bundle b) {
        // No-op once the service is stopped. Messages without a bundle are deduped by id. Messages
        // with a bundle are always queued. A delay of zero or less sends immediately.
        if (!this.service.destroyed) {
            if (b != null || !handler.hasMessages(messageId)) {
                Message msg = handler.obtainMessage(messageId);
                if (b != null) {
                    msg.setData(b);
                }

                if (delay > 0) {
                    handler.sendMessageDelayed(msg, delay);
                } else {
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Always uses id 112, with no stopped check and no dedupe.
     */
    public static void sendBundle(ServiceHandler handler, Bundle bundle) {
        Message msg = handler.obtainMessage();
        msg.what = 112;
        msg.setData(bundle);

        handler.sendMessage(msg);
    }

    public final MessagingHandler findHandler(Object pending) {
        if (pending != null) {
            for (MessagingHandler handler : convRefreshHandlers) {
                Object payload = handler.currentPayload;

                // Identity comparison, which is why callers pass interned ids.
                if (payload != null && (pending == payload)) {
                    return handler;
                }
            }
        }

        return selectHandler();
    }

    /**
     * Preference order: idle with an empty queue, then not busy, then an empty queue, then a
     * random one.
     */
    public final MessagingHandler selectHandler() {
        // try to send to a free handler
        for (MessagingHandler handler : convRefreshHandlers) {
            if (!handler.busy && !handler.hasPendingRequests()) {
                return handler;
            }
        }

        // try to send to a handler that is not busy
        for (MessagingHandler handler : convRefreshHandlers) {
            if (!handler.busy) {
                return handler;
            }
        }

        // try to send to handler with no pending messages
        for (MessagingHandler handler : convRefreshHandlers) {
            if (!handler.hasPendingRequests()) {
                return handler;
            }
        }

        // pick one of the conversation handlers
        return convRefreshHandlers.get(ClientUtils.randomBit());
    }

    /**
     * The looper is quit first so no further message starts. Queued messages are then dropped, and
     * the handler's own cleanup runs last.
     */
    public static void shutdownHandler(ServiceHandler handler) {
        handler.getLooper().quit();
        handler.removeCallbacksAndMessages(null);
        handler.onShutdown();
    }

    private boolean hasPending(int messageId, Object payload) {
        for (MessagingHandler handler : convRefreshHandlers) {
            boolean hasMessages = false;
            // With a null payload, any message with this id counts. Otherwise only one carrying
            // that exact object.
            if (payload == null) {
                hasMessages = handler.hasMessages(messageId);
            }

            if (hasMessages || handler.hasMessages(messageId, payload)) {
                return true;
            }
        }

        return false;
    }
}
