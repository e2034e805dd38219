package unnamed;

import com.obnezo.sdk.app.AppResponse;

/**
 * Forwards each conversation response to ChangeTopicFragment.onResponse.
 */
final class ChangeTopicFragment$3 extends ConversationListener
{

	@Override
	public final void onResponse(AppResponse appresponse)
	{
		ChangeTopicFragment.onResponse(fragment, appresponse);
	}

	private ChangeTopicFragment fragment;

	ChangeTopicFragment$3(ChangeTopicFragment p_changetopicfragment)
	{
		super();
		fragment = p_changetopicfragment;

	}
}
