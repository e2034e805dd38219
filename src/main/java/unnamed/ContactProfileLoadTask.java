/*
 * Loads a contact for a ContactProfileActivity on a worker thread and passes the resulting list
 * back to the activity on the UI thread. The activity's task reference is cleared after delivery,
 * and also when the task is cancelled, so it never outlives the load.
 */
package unnamed;

import android.os.AsyncTask;

import com.obnezo.app.contacts.ContactProfileActivity;

import java.util.List;

public final class ContactProfileLoadTask extends AsyncTask
{
	private ContactProfileActivity activity;

	private ContactProfileLoadTask(ContactProfileActivity activity)
	{
		super();
		this.activity = activity;
	}

	/**
	 * The byte argument is ignored and only selects this accessible constructor.
	 */
	public ContactProfileLoadTask(ContactProfileActivity activity, byte marker)
	{
		this(activity);
	}

	@Override
    protected final Object doInBackground(Object[] params)
	{
		// Only the first string parameter is used.
		return ContactProfileActivity.loadContact(this, ((String[])params)[0]);
	}

	@Override
    protected final void onPostExecute(Object result)
	{
		List list = (List)result;
		ContactProfileActivity.onContactLoaded(activity, list);
		ContactProfileActivity.clearLoadTask(activity);
	}

	@Override
    protected final void onPreExecute()
	{
	}

	@Override
    protected final void onCancelled()
	{
		ContactProfileActivity.clearLoadTask(activity);
	}
}
