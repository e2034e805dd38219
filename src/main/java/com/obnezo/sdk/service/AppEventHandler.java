/*
 * Forwards SDK events to an app-supplied listener whose class name is read from the service meta
 * data under "idtm_eventlistener_class" and instantiated reflectively. Storage results arrive
 * through onResult, are repackaged as message 139 with the original code in arg1, and are sent
 * through this handler so that processMessage turns them into listener callbacks. Visibility
 * messages 136 and 137 carry a conversation id in the message bundle, put there by
 * MessagingService.onStartCommand. MessagingService.startSync registers this handler with storage,
 * and handleLoggedOut and onShutdown remove it before notifying the listener.
 */
package com.obnezo.sdk.service;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;

import java.util.HashMap;
import java.util.List;

import unnamed.AppEventHandlerBase;
import unnamed.HandlerManager;
import unnamed.MessagingManager;
import unnamed.ResultListener;
import unnamed.ServiceHandler;

/**
 * Delivers app event callbacks to the listener named in the app meta data.
 */
public final class AppEventHandler extends ServiceHandler implements ResultListener {
    /**
     * Stays null when loadClass returns null or instantiation fails; processMessage,
     * handleLoggedOut, onShutdown and MessagingService.startSync all check it first, so a missing
     * listener turns off every callback.
     */
    AppEventHandlerBase listener;

    public AppEventHandler(MessagingService service, HandlerManager handlerManager, Looper looper) {
        super(service, handlerManager, looper);

        // Load an instance of the listener from the app meta data
        Class listenerClass =
                loadClass(MessagingManager.getMetaData(
                        service, "idtm_eventlistener_class"));
        if (listenerClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor; the two caught
                // exceptions are swallowed and leave listener null, and init is handed this
                // handler.
                this.listener = (AppEventHandlerBase) listenerClass.newInstance();
                this.listener.init(this);
            } catch (IllegalAccessException | InstantiationException e) {
            }
        }
    }

    /**
     * Called at the end of MessagingService.shutdownHandlers once all queues are cleared; it
     * unregisters from storage before onLoggedOut, the reverse of startSync, which registers
     * before onLoggedIn.
     */
    public final void handleLoggedOut() {
        if (listener != null) {
            MainActivity.getStorageHandler(this.service).removeListener(this);
            listener.onLoggedOut();
        }
    }

    @Override
    public final void processMessage(Message msg) {
        // Without a listener or a logged-in session the message is dropped, so results or
        // visibility changes that arrive after logout are lost.
        if (listener == null || !this.service.hasSession())
            return;

        // 136 and 137 come from app request codes 1 and 2, which first add or remove the id in the
        // service's active conversation set.
        switch (msg.what) {
            // App is telling the SDK the conversation it cares about
            case 136:
                handleVisibility(msg, true);
                break;
            case 137:
                handleVisibility(msg, false);
                break;
            case 139:
                MainActivity.getStorageHandler(this.service);

                // Dispatch on the storage task code
                @SuppressWarnings("unchecked")
                HashMap<String,Object> data = (HashMap<String,Object>) msg.obj;
                // msg.obj is the map given to onResult; a null map ends handling for every arg1
                // value.
                if (data == null)
                    break;

                // arg1 holds the storage result code: 1 carries "conversation", 5 a "messages"
                // list, and 6 a single "message".
                switch (msg.arg1) {
                    case 1:
                        // Notify the app of the stored conversation
                        Conversation conversation = (Conversation)data.get("conversation");
                        listener.onConversationStored(conversation);
                        break;
                    case 5:
                        @SuppressWarnings("unchecked")
                        List<ChatMessage> messages = (List<ChatMessage>)data.get("messages");
                        // Each stored message goes through the same type filter as case 6.
                        for (ChatMessage chatMessage : messages)
                            handleChatMessage(chatMessage);
                        break;
                    case 6:
                        ChatMessage chatMessage = (ChatMessage)data.get("message");
                        handleChatMessage(chatMessage);
                        break;
                }

                break;
            default:
                new StringBuilder("Invalid message received: ").append(msg.what);
                break;
        }
    }

    @Override
    public final void onResult(int code, HashMap data) {
        // Only codes 1, 5 and 6 are forwarded. For example, onResult(5, map) sends a message with
        // what 139, arg1 5 and obj map.
        switch(code) {
            case 1:
            case 5:
            case 6:
                // Forward results of specific storage requests to this handler
                Message msg = obtainMessage();
                msg.what = 139;
                msg.obj = data;
                msg.arg1 = code;
                sendMessage(msg);
                break;
            default:
                break;
        }
    }

    /**
     * A missing bundle or an empty "int_convid" makes this a no-op, so the listener only ever sees
     * non-empty ids.
     */
    private void handleVisibility(Message msg, boolean register) {
        Bundle data = msg.getData();
        if (data == null)
            return;

        String convId = data.getString("int_convid");
        if (TextUtils.isEmpty(convId))
            return;

        if (register)
            listener.onRegisterVisibleConversation(convId);
        else
            listener.onUnregisterVisibleConversation(convId);
    }

    /**
     * Only CONTROL messages reach the listener; any other type gets no callback.
     */
    private void handleChatMessage(ChatMessage msg) {
        switch (msg.type) {
            case CONTROL:
                listener.onControlMessageReceived(msg);
                break;
        }
    }

    /**
     * Same unregister-then-notify order as handleLoggedOut, but it ends with onDestroy instead of
     * onLoggedOut.
     */
    @Override
    public final void onShutdown() {
        if (listener != null) {
            MainActivity.getStorageHandler(this.service).removeListener(this);
            listener.onDestroy();
        }
    }
}
