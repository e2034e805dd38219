package unnamed;

import android.view.View;

import com.obnezo.app.chat.ChatListState;

/**
 * The activity that hosts a ChatFragment and its input panels (ChatActivity). Several names do
 * not say what they do; each is described below as the host implements it.
 */
public interface ChatHost {
    /**
     * Swaps the two lists of the multi-chat mode by showing the other multi fragment.
     */
    void reloadAll();

    /**
     * The location tracker that lives as long as the host.
     */
    LocationTracker getSession();

    /**
     * Switches between the single and the multi-chat fragment, opening the given conversation
     * when it is not null.
     */
    void setSearchQuery(String conversationId);

    /**
     * The saved list state of the conversation, or null.
     */
    ChatListState getChatState(String conversationId);

    /**
     * Lets a list take quick-switch items dropped on it.
     */
    void registerQSView(View view);

    void unregisterQSView(View view);

    /**
     * Leaves the chat screen, for example when its conversation is gone.
     */
    void refreshView();

    /**
     * The id of the conversation the host shows.
     */
    String getCurrentId();

    /**
     * The listener that gets back presses before the host navigates up; null removes it.
     */
    void setSortOrder(BackPressListener listener);

    /**
     * The popup that measures the soft keyboard.
     */
    SoftKeyboardPopup getTypeFilter();

    /**
     * The measured keyboard height for the current orientation, 0 while unknown.
     */
    int getUnreadCount();

    /**
     * The keyboard height for the current orientation: measured, saved, or the default dimension.
     */
    int getTotalCount();
}
