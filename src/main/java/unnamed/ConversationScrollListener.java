/*
 * Starts loading older messages when the list reaches its first row, and tracks whether a scroll
 * is in progress so mid-list scroll events can call onRefresh.
 */
package unnamed;

import android.os.AsyncTask;
import android.widget.AbsListView;

final class ConversationScrollListener
    implements AbsListView.OnScrollListener
{

    @Override
    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        if(firstVisibleItem == 0)
        {
            if(conversation.isActive())
            {
                conversation.callbacks.onClear();
                boolean flag;
                if(conversation.loader.earlierTask != null)
                    flag = true;
                else
                    flag = false;
                // A new older-messages task starts only when the loader holds none, no page
                // request is pending and the top has not been reached; the oldest loaded row's id
                // and time are sent, or null and -1 for an empty list.
                if(!flag && conversation.pendingRequestId == 0 && !conversation.atTop)
                {
                    String messageId = null;
                    long createdOn = -1L;
                    if(conversation.adapter.getCount() > 0)
                    {
                        MessageItem item = conversation.adapter.getItem(0);
                        messageId = item.message.id;
                        createdOn = item.message.createdOn;
                    }
                    MessageLoader loader = conversation.loader;
                    String conversationId = conversation.conversation.conversationId;
                    loader.earlierTask = new OlderMessagesTask(loader);
                    loader.earlierTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] {
                        conversationId, messageId, Long.valueOf(createdOn)
                    });
                }
            }
        } else
        if(conversation.scrolling && conversation.adapter.getCount() > 0)
        {
            // Away from the top, each scroll event during touch or fling scrolling calls
            // onRefresh.
            int i = Math.max(0, firstVisibleItem - 1);
            if(i <= conversation.adapter.getCount() - 1)
            {
                conversation.adapter.getItem(i);
                conversation.callbacks.onRefresh();
            }
        }
    }

    @Override
    public final void onScrollStateChanged(AbsListView absListView, int i)
    {
        // AbsListView reports 1 for touch scrolling and 2 for fling; any other state, including
        // idle, clears the flag.
        switch(i)
        {
        default:
            conversation.scrolling = false;
            break;

        case 1:
        case 2:
            conversation.scrolling = true;
            break;
        }
    }

    private ConversationController conversation;

    ConversationScrollListener(ConversationController conversationcontroller)
    {
        conversation = conversationcontroller;
    }
}
