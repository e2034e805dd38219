/*
 * Ties a ChangeTopicFragment to conversation events by subclassing ConversationListener,
 * overriding only the response callback, and holds the fragment passed at construction.
 */
package unnamed;

import com.obnezo.sdk.app.AppResponse;

/**
 * Forwards each conversation response to ChangeTopicFragment.onResponse.
 */
final class TopicConversationListener extends ConversationListener
{

	@Override
	public final void onResponse(AppResponse appresponse)
	{
		ChangeTopicFragment.onResponse(fragment, appresponse);
	}

	private ChangeTopicFragment fragment;

	TopicConversationListener(ChangeTopicFragment p_changetopicfragment)
	{
		super();
		fragment = p_changetopicfragment;

	}
}
