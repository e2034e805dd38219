package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;

import java.util.ArrayList;
import java.util.List;

/** Worker task that loads the conversation ids that should be used within the MultichatFragment.
 */
final class ConversationIdLoader extends AsyncTask
{
	private MultiChatFragment owner;
	ConversationIdLoader(MultiChatFragment owner)
	{
		this.owner = owner;
	}
	/**
	 * Checks the remembered conversation ids and replaces missing or inactive ones
	 * with ids of recent active conversations.
	 */
	@Override
	protected final Object doInBackground(Object[] object)
	{
		// Index 0 is the active list's saved id and index 1 the inactive list's, as passed from
		// onResume.
		String[] ids  = (String[])object;
		String viewed = ids[0];
		String open = ids[1];

		/* count the ids that still need a conversation */
		int idsLeft;
		if(!TextUtils.isEmpty(viewed) && ConversationService.isConversationActive(viewed))
			idsLeft = 0;
		else
		{
			idsLeft = 1;
			viewed = null;
		}
		if(TextUtils.isEmpty(open) || !ConversationService.isConversationActive(open))
		{
			idsLeft++;
			open = null;
		}
		ArrayList<String> activeIds = new ArrayList<String>();
		if(idsLeft > 0)
		{
			Context context = MessagingManager.getInstance().context;
			if(context == null)
				throw new IllegalStateException("Context is null, initialize AppManager first");
			MainActivity.getConversationStore(context).addTopConversationIds(idsLeft, activeIds);
		}
		
		/* active list needs to select a conversation. */
		int openIndex = 1;
		if(TextUtils.isEmpty(viewed))
			viewed = pickConversationId(0, activeIds, null);
		else
			openIndex = 0;
		
		if(TextUtils.isEmpty(open))
			open = pickConversationId(openIndex, activeIds, viewed);
		
		// Returns null when neither id could be found, and onPostExecute then only refreshes the
		// view.
		if(viewed != null || open != null)
		{
			/* clear this list to act as our list of conversations to open here... */
			activeIds.clear();
			activeIds.add(viewed);/* 0 = viewed list id */
			activeIds.add(open);/* 1 = opened list id */
			return activeIds;
		}
		return null;
	}
	/** Returns the id at the given index of the list, or the fallback id if there is none. */
	private static String pickConversationId(int index, List<String> aList, String avoid)
	{
		final int psize = aList.size();
		return psize == 0 ? avoid : index >= 0 && index != psize ? aList.get(index) : avoid;
	}
	
	@Override
	protected final void onPreExecute()
	{
		
	}
	
	@Override
	protected final void onPostExecute(Object object)
	{
		final List<String> objects = (List<String>)object;
		// Results are applied only while the fragment is resumed. loadTask is cleared either way
		// so capture can resume.
		if(!owner.visible)
		{
			if(objects == null)
				owner.controller.refreshView();
			else
			{
				final String viewedConversationId = objects.get(0);
				final String openConversationId = objects.get(1);
				owner.saveSetting("multichatactiveconvid", viewedConversationId);
				owner.saveSetting("multichatinactiveconvid", openConversationId);
				
				// The lists are opened without animation when both show the same conversation.
				final boolean doAnimate = !viewedConversationId.equals(openConversationId);
				owner.activeList.openConversation(viewedConversationId, doAnimate);
				owner.inactiveList.openConversation(openConversationId, doAnimate);
			}
		}
		owner.loadTask = null;
	}
	
	@Override
	protected final void onCancelled()
	{
		owner.loadTask = null;
	}
}
