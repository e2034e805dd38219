package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.conversations.ConvContactsActivity;

import java.util.List;

/**
 * The task to populate the conversation contacts component and adapter.
 *
 */
public final class ConvContactsLoadTask extends AsyncTask {
    private ConvContactsActivity activity;

    private ConvContactsLoadTask(ConvContactsActivity activity) {
        this.activity = activity;
    }

    /**
     * The byte argument is unused. It only provides a public constructor next to the private one.
     */
    public ConvContactsLoadTask(ConvContactsActivity activity, byte ignored) {
        this(activity);
    }

    @Override
    protected void onPreExecute() {}

    @Override
    protected Object doInBackground(Object[] arg) {
        // Expects at least one String parameter. arg[0] is handed to fetchContactData; the raw
        // task gets its parameters as an Object[].
        String newConv = (String) arg[0];
        List<ConvContactItem> contactItems = ConvContactsActivity.fetchContactData(this, newConv);
        return contactItems;
    }

    @Override
    protected void onPostExecute(Object result) {
        List<ConvContactItem> contactItems = (List<ConvContactItem>) result;
        ConvContactsActivity.onDataLoaded(activity, contactItems);
        // The task is cleared after both completion and cancellation, so the activity can start
        // another load.
        ConvContactsActivity.clearLoadTask(activity);
    }

    @Override
    protected void onCancelled() {
        ConvContactsActivity.clearLoadTask(activity);
    }
}
