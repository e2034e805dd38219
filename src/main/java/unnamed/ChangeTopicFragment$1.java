package unnamed;

import android.view.View;

/**
 * Submits the topic when the attached view is clicked.
 */
final class ChangeTopicFragment$1
implements android.view.View.OnClickListener
{

	@Override
	public final void onClick(View view)
	{
		ChangeTopicFragment.saveTopic(fragment);
	}

	private ChangeTopicFragment fragment;

	ChangeTopicFragment$1(ChangeTopicFragment p_ChangeTopicFragment)
	{
		fragment = p_ChangeTopicFragment;
	}
}
