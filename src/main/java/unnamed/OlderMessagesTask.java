package unnamed;

import android.os.AsyncTask;

import com.obnezo.sdk.data.ChatMessage;

import java.util.List;

/**
 * Reads the page of messages older than the list's first message from storage, when the list is
 * scrolled to its top. Runs with the conversation id, the first message's id and its creation
 * time (null and -1 for an empty list). When storage has less than a page left, the earlier
 * messages are asked from the server.
 */
final class OlderMessagesTask extends AsyncTask<Object, Void, List<ChatMessage>> {
    private final MessageLoader loader;

    OlderMessagesTask(MessageLoader loader) {
        this.loader = loader;
    }

    @Override
    protected final List<ChatMessage> doInBackground(Object... params) {
        String conversationId = (String) params[0];
        String messageId = (String) params[1];
        long createdOn = (Long) params[2];
        return ConversationService.getMessages(conversationId, messageId, createdOn, ConversationController.PAGE_SIZE, loader.controller.visibleTypes);
    }

    @Override
    protected final void onPostExecute(List<ChatMessage> messages) {
        loader.earlierTask = null;
        ConversationController controller = loader.controller;
        if (!controller.isActive()) {
            return;
        }
        // appendMessages keeps the rows on screen where they are.
        if (messages != null && messages.size() > 0) {
            controller.appendMessages(messages);
        }
        if (messages == null || messages.size() < ConversationController.PAGE_SIZE) {
            controller.loadEarlierMessages(controller.listView.getFirstVisiblePosition(), 1);
        }
    }

    @Override
    protected final void onCancelled(List<ChatMessage> messages) {
        loader.earlierTask = null;
    }
}
