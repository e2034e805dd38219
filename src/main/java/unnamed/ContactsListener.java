/*
 * Reacts to contact changes for the active conversation: when the conversation reports that the
 * changes altered its contacts, read markers are recomputed without forcing and the list is
 * redrawn.
 */
package unnamed;

import com.obnezo.sdk.data.Contact;

import java.util.List;

final class ContactsListener extends MessagingCallbacks
{

    @Override
    public final void onContacts(List<Contact> changes)
    {
        if(conversation.isActive())
        {
            if(conversation.conversation.updateContacts(changes))
            {
                conversation.updateContacts(conversation.conversation, false);
                conversation.adapter.notifyDataSetChanged();
            }
        }
    }

    private ConversationController conversation;

    ContactsListener(ConversationController conversationcontroller)
    {
        conversation = conversationcontroller;
    }
}
