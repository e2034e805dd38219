package unnamed;

import android.app.Activity;

import java.util.Comparator;
import java.util.List;

/**
 * Interface exposing the data needed by the {@link ConversationsAdapter} class to render
 * and filter the list of conversations and contacts
 */
public interface ConversationsSource {
	/**
	 * Retrieve a reference to a list of {@link ConversationItem}
	 * The {@link ConversationItem} object encapsulates the information about a conversation which includes the Contact, Conversation and ConversationCategory details
	 * @return {@link List<ConversationItem>}
	 */
	List<ConversationItem> getItems();

	/**
	 * Retrieve a list of {@link TypingUser} that are associated to a particular conversation
	 * @param conversationId
	 * @return list
	 */
	List<TypingUser> getTypingUsers(String conversationId);

	/**
	 * Retrieve the controller that is notified when filtered results are published
	 * @return
	 */
	ConversationListController getListener();

	/**
	 * Retrieve a reference of an implementation of {@link Comparator} which is used
	 * to sort the filtered {@link ConversationItem} list
	 * @return
	 */
	Comparator getComparator();

	/**
	 * Retrieve a reference to the current activity
	 * @return {@link Activity}
	 */
	Activity getActivity();
}
