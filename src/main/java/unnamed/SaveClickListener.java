/*
 * Click handler that saves its ChangeTopicFragment's topic through the static saveTopic, the same
 * call the keyboard Done action makes.
 */
package unnamed;

import android.view.View;

final class SaveClickListener
implements android.view.View.OnClickListener
{

	@Override
	public final void onClick(View view)
	{
		ChangeTopicFragment.saveTopic(fragment);
	}

	private ChangeTopicFragment fragment;

	SaveClickListener(ChangeTopicFragment p_ChangeTopicFragment)
	{
		fragment = p_ChangeTopicFragment;
	}
}
