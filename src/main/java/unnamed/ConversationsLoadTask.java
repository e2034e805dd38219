/*
 * Loads the current user, the conversation list and the stored typing state on a worker thread,
 * then hands them to the owning ConversationsFragment on the main thread. The three results travel
 * in one list in a fixed order, and onPostExecute unpacks them by index. Whether it completes or
 * is cancelled, the task then clears the fragment's loadTask field.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Loads Conversations */
final class ConversationsLoadTask extends AsyncTask<Void, Void, List<Object>> {
    // Output: { User currentUser, List<ConversationItem> items, HashMap<String, List<TypingUser>> participantsByConversation }
    private ConversationsFragment owner;
    ConversationsLoadTask(ConversationsFragment dest) {
        owner = dest;
    }

    protected void onPreExecute() {
    }
    
    protected List<Object> doInBackground(Void... params) {
    	User currentUser = UserService.getCurrentUser();
        // The isCancelled checks between steps let onPause stop the work early. Returning null
        // makes onPostExecute leave the fragment unchanged.
        if (currentUser == null || isCancelled()) {
            return null;
        }
        Context context = MessagingManager.getInstance().context;
        if (context == null) {
        		throw new IllegalStateException("Context is null, initialize AppManager first");
        }
        HashMap<String, List<TypingUser>> participantsByConversation = MainActivity.getTypingStore(context).getTypingUsersByConversation();
        // get list of conversations
        List<Conversation> conversations = ConversationService.getConversations(true);
        if (conversations == null || isCancelled()) {
            return null;
        }
        List<ConversationItem> items = new ArrayList<ConversationItem>();
        for (Conversation conv_ : conversations) {
            long lastActivity = conv_.getLastActivityTime();
            // Every conversation starts as NOT_FILTERED, with no contact and no member matches.
            items.add(new ConversationItem(ConversationCategory.NOT_FILTERED, conv_, null, null, lastActivity));
        }
        List<Object> result = new ArrayList<Object>();
        result.add(currentUser);
        result.add(items);
        result.add(participantsByConversation);
		return result;
    }
    
    protected void onPostExecute(List<Object> result) {
        // A paused fragment or a null result leaves the fragment as it was. loaded becomes true
        // only after the new list has been filtered and shown.
        if (!owner.paused && result != null) {
        	    owner.currentUser = (User) result.get(0);
        	    owner.adapter.currentUser = owner.currentUser;
        	    // Swaps in a new list object instead of changing the old list's contents.
        	    owner.items = (List<ConversationItem>) result.get(1);
        	    owner.participantsByConversation = (HashMap<String, List<TypingUser>>) result.get(2);
            owner.refreshList();
            owner.loaded = true;
        }
        owner.loadTask = null;        
    }
    
    @Override
    protected void onCancelled() {
    		owner.loadTask = null;
    }
}
