/*
 * Loads the conversation list off the main thread and hands it to the main activity. After the
 * result is delivered, and also on cancellation, it asks the activity to clear its reference to
 * this task.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.Conversation;

import java.util.ArrayList;
import java.util.List;

public final class MainQuickSwitchLoadTask extends AsyncTask {

    public MainQuickSwitchLoadTask(MainActivity activity) {
        this.activity = activity;
    }

    private MainActivity activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        List<Conversation> result = ConversationService.getConversations(false);
        List<Object> data = new ArrayList<>();
        // The conversations become the single element of a list, since onConversationsLoaded takes
        // a List of Object.
        data.add(result);
        return data;
    }

    @Override
    protected final void onPostExecute(Object result) {
        List<Object> data = (List<Object>) result;
        MainActivity.onConversationsLoaded(activity, data);
        MainActivity.clearConversationTask(activity);
    }

    @Override
    protected final void onCancelled() {
        MainActivity.clearConversationTask(activity);
    }

}
