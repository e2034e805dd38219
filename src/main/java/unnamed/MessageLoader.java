/*
 * Builds the result of a conversation load: wraps messages as rows sorted by time, finds anchor
 * and focus rows from saved list state, picks a first unread row when none was saved, and attaches
 * each participant's read marker. It also holds the running load and older-messages tasks so the
 * controller and scroll listener can check or cancel them.
 */
package unnamed;

import android.text.TextUtils;

import com.obnezo.app.chat.ChatListState;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

final class MessageLoader
{

    final void populate(ChatLoadResult r, List<ChatMessage> list, ChatListState state)
    {
        r.messages = new ArrayList<MessageItem>();
        for(ChatMessage m : list)
        {
            MessageItem messageitem = new MessageItem(controller.userIdValue, m);
            r.messages.add(messageitem);
            if(state != null)
            {
                // Only the first row matching each saved id is taken, and the focus row is
                // expanded.
                if(r.anchorMessage == null && m.id.equals(state.anchorMessageId))
                    r.anchorMessage = messageitem;
                if(r.focusMessage == null && m.id.equals(state.focusMessageId))
                {
                    messageitem.expanded = true;
                    r.focusMessage = messageitem;
                }
            }
        }

        Collections.sort(r.messages, comparator);
    }

    /** Marks the first unread message as focus for viewing */
    static void markFirstUnread(ChatLoadResult result, Conversation conversation, String userId, long timestamp)
    {
        // Walks back from the newest row over text and attachment rows not sent by userId, moving
        // focus earlier while rows are newer than timestamp. For others' rows at 10, 20 and 30
        // with timestamp 15, focus goes to 30, then 20, and the row at 10 stops the walk, so 20 is
        // chosen.
        if(result.focusMessage == null && conversation.nrUnread != 0 && timestamp != 0L)
        {
            MessageItem messageitem = null;
            int i = result.messages.size();
            do
            {
                if(i <= 0)
                    break;
                MessageItem item = result.messages.get(--i);
                if((item.message.isAttachment() || item.message.type == MessageKind.TEXT) && (TextUtils.isEmpty(item.message.senderId) || !item.message.senderId.equals(userId)))
                {
                    if(item.message.createdOn > timestamp)
                    {
                        messageitem = item;
                        continue;
                    }
                    break;
                }
            } while(true);
            if(messageitem != null)
            {
                messageitem.expanded = true;
                result.focusMessage = messageitem;
            }
        }
    }

    static void buildContacts(ChatLoadResult result, Conversation conversation, String userId)
    {
        for(Iterator<Contact> iterator = conversation.contacts.iterator(); iterator.hasNext();)
        {
            Contact c = (Contact)iterator.next();
            // Participants other than userId get a marker attached to the row findLastMessage
            // picks, and are stored by user id even when no row matches.
            if(!userId.equals(c.userId))
            {
                long timestamp = conversation.getReadTime(c.userId);
                ContactWithTime w = new ContactWithTime(c, timestamp);
                MessageItem info = ConversationController.findLastMessage(result.messages, timestamp, c.userId);
                if(info != null)
                {
                    w.info = info;
                    info.addSubItem(w);
                }
                result.itemsByKey.put(c.userId, w);
            }
        }

    }

    ChatLoadTask messagesTask;
    OlderMessagesTask earlierTask;
    private Comparator<MessageItem> comparator = new MessageTimeComparator();
    ConversationController controller;

    MessageLoader(ConversationController controller)
    {
        this.controller = controller;
        comparator = new MessageTimeComparator();
    }
}
