/*
 * Loads contact data for a ContactFragment on a worker thread and hands the list back on the UI
 * thread. The fragment's task reference is cleared after the result is delivered, or on cancel.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.List;

final class ContactListTask extends AsyncTask
{

	private ContactListTask(ContactFragment fragment)
	{
		super();
		owner = fragment;
	}

	ContactListTask(ContactFragment fragment, byte marker)
	{
		this(fragment);
	}

	@Override
	protected final Object doInBackground(Object params[])
	{
		String args[] = (String[])params;
		// Expects two strings: the first is passed through, and the flag is true only when the
		// second equals "true" exactly.
		return ContactFragment.loadContactData(this, args[0], "true".equals(args[1]));
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		List list = (List)obj;
		// The result is delivered before the task reference is cleared.
		ContactFragment.onContactLoaded(owner, list);
		ContactFragment.clearLoadTask(owner);
	}

	@Override
	protected final void onPreExecute()
	{
	}

	@Override
	protected final void onCancelled()
	{
		ContactFragment.clearLoadTask(owner);
	}

	private ContactFragment owner;
}
