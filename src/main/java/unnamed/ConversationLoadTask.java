/*
 * Loads the conversation list off the main thread and hands it to
 * ChatActivity.setQuickSwitchItems. doInBackground wraps the list in a one-element outer list, or
 * returns null when the load gave null or the task was cancelled. onPostExecute passes that result
 * on and then clears the activity's task reference, which onCancelled also clears.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.chat.ChatActivity;
import com.obnezo.sdk.data.Conversation;

import java.util.ArrayList;
import java.util.List;

public final class ConversationLoadTask extends AsyncTask {
    private ChatActivity activity;

    private ConversationLoadTask(ChatActivity chatActivity) {
        this.activity = chatActivity;
    }

    /**
     * The byte argument is unused; it only gives outside code a way to reach the private
     * constructor.
     */
    public ConversationLoadTask(ChatActivity chatActivity, byte ignored) {
        this(chatActivity);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        List<Conversation> conversations = ConversationService.getConversations(false);
        List<List<Conversation>> result = null;
        if (conversations != null && !isCancelled()) {
            result = new ArrayList<>();
            result.add(conversations);
        }
        return result;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        ChatActivity.setQuickSwitchItems(this.activity, (List) obj);
        ChatActivity.clearLoadTask(this.activity);
    }

    @Override
    protected final void onCancelled() {
        ChatActivity.clearLoadTask(this.activity);
    }
}
