package unnamed;

import android.os.AsyncTask;
import android.widget.ListView;

import com.obnezo.app.chat.ChatListState;
import com.obnezo.sdk.data.ChatMessage;

import java.util.List;

/**
 * Loads one conversation into a ConversationController. Runs with the conversation id, its saved
 * ChatListState (or null) and whether the list position is to be set again. The newest page of
 * messages is read from storage, or as many as the saved list held.
 */
final class ChatLoadTask extends AsyncTask<Object, Void, ChatLoadResult> {
    private final MessageLoader loader;
    private ChatListState state;
    private boolean reload;

    ChatLoadTask(MessageLoader loader) {
        this.loader = loader;
    }

    @Override
    protected final ChatLoadResult doInBackground(Object... params) {
        String conversationId = (String) params[0];
        state = (ChatListState) params[1];
        reload = (Boolean) params[2];
        ChatLoadResult result = new ChatLoadResult();
        result.user = UserService.getCurrentUser();
        if (result.user == null || isCancelled()) {
            return result;
        }
        result.conversation = ConversationService.getConversation(conversationId, false);
        if (result.conversation == null || isCancelled()) {
            result.conversation = null;
            return result;
        }
        int count = ConversationController.PAGE_SIZE;
        if (state != null && state.count > count) {
            count = state.count;
        }
        List<ChatMessage> messages = ConversationService.getMessages(conversationId, null, -1L, count, loader.controller.visibleTypes);
        loader.populate(result, messages, state);
        String userId = result.user.id;
        // Messages from others newer than the user's own read time are the unread ones.
        MessageLoader.markFirstUnread(result, result.conversation, userId, result.conversation.getReadTime(userId));
        MessageLoader.buildContacts(result, result.conversation, userId);
        return result;
    }

    @Override
    protected final void onPostExecute(ChatLoadResult result) {
        loader.messagesTask = null;
        ConversationController controller = loader.controller;
        // The conversation is gone (or there is no user): the fragment leaves the screen.
        if (result.conversation == null) {
            controller.state = 0;
            controller.callbacks.refresh();
            return;
        }
        controller.conversation = result.conversation;
        controller.conversationId = result.conversation.conversationId;
        controller.user = result.user;
        controller.contactStates = result.itemsByKey;
        controller.items.clear();
        controller.items.addAll(result.messages);
        controller.updateTimeGaps(controller.items, 0, controller.items.size());
        controller.state = 2;
        controller.header.bind(controller.getTitle(), controller.conversation.getDisplayTopic(), controller.conversation);
        controller.adapter.notifyDataSetChanged();
        controller.setProgressVisible(false);
        if (reload) {
            ListView listView = controller.listView;
            int headers = listView.getHeaderViewsCount();
            if (result.anchorMessage != null) {
                // The saved top row comes back at its saved offset.
                listView.setSelectionFromTop(controller.adapter.getPosition(result.anchorMessage) + headers, state.anchorOffset);
            } else if (result.focusMessage != null) {
                // The first unread message shows below the unread banner.
                listView.setSelectionFromTop(controller.adapter.getPosition(result.focusMessage) + headers, (int) controller.scale);
            } else if (controller.adapter.getCount() > 0) {
                listView.setSelection(controller.adapter.getCount() - 1 + headers);
            }
        }
        controller.callbacks.onSearch(controller.conversationId);
    }

    @Override
    protected final void onCancelled(ChatLoadResult result) {
        loader.messagesTask = null;
    }
}
