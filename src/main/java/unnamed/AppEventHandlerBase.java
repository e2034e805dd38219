package unnamed;

import android.content.Context;

import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.service.AppEventHandler;

/**
 * Event handler base class. These should be initialized together with the AppEventHandler.
 */
public abstract class AppEventHandlerBase {
    private AppEventHandler handler;

    /**
     * Until init is called, every method that uses handler throws NullPointerException.
     */
    public final void init(final AppEventHandler handler) {
        this.handler = handler;
    }

    public Context getContext() {
        return handler.getContext();
    }

    /**
     * Called on destroy. This is where event handler can clean up resources, unregister listeners, etc
     */
    public void onDestroy() {
        // override if needed
    }

    public void onLoggedIn() {
        // override if needed
    }

    public void onLoggedOut() {
        // override if needed
    }

    public void onRegisterVisibleConversation(final String convId) {
        // override if needed
    }

    public void onUnregisterVisibleConversation(final String convId) {
        // override if needed
    }

    /**
     * Called when application receives a control type message.
     */
    public void onControlMessageReceived(final ChatMessage controlMessage) {
        // override if needed
    }

    public void onConversationStored(final Conversation conversation) {
        // override if needed
    }

    /**
     * Return true if the given conversation is currently visible to user.
     *
     * @return true if the conversation is currently visible to user
     */
    public boolean isVisibleConversation(final String convId) {
        // This requires a non-null eventManager. Only isForegroundRegistered checks for null.
        return handler.service.isActiveConversation(convId);
    }

    public void storeLastMessageTime(long messageTimestamp) {
        // All subclasses share this one key, so they read and overwrite the same stored timestamp.
        handler.service.putLongPref("eventmessagetime", messageTimestamp);
    }

    public long getLastMessageTime() {
        return handler.service.getLongPref("eventmessagetime");
    }

    public boolean isForegroundRegistered() {
        return handler.service != null && handler.service.registerForeground;
    }
}
