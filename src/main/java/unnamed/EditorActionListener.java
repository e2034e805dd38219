/*
 * Saves the topic of a ChangeTopicFragment when the keyboard's Done action fires, returning true
 * to consume that action; any other action returns false so default handling runs.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class EditorActionListener
implements android.widget.TextView.OnEditorActionListener
{

	@Override
	public final boolean onEditorAction(TextView textview, int actionId, KeyEvent keyevent)
	{
	    if (actionId == EditorInfo.IME_ACTION_DONE)
	    {
	        ChangeTopicFragment.saveTopic(fragment);
	        return true;
	    } else
	    {
	        return false;
	    }
	}

	private ChangeTopicFragment fragment;

	EditorActionListener(ChangeTopicFragment changetopicfragment)
	{
		fragment = changetopicfragment;

	}
}
