package unnamed;

import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;

import java.util.HashMap;
import java.util.List;

/**
 * What ChatLoadTask reads off the UI thread for one conversation: the conversation, the signed-in
 * user, the sorted message rows, the row to keep at the top of the list (anchor) and the row to
 * show expanded (focus), and the read markers of the other members keyed by user id. A null
 * conversation means there is nothing to show.
 */
final class ChatLoadResult {
    Conversation conversation;
    User user;
    List<MessageItem> messages;
    MessageItem anchorMessage;
    MessageItem focusMessage;
    HashMap<String, ContactWithTime> itemsByKey = new HashMap<String, ContactWithTime>();
}
