/*
 * Drives the message list of one open conversation: opening starts a background load, then the
 * listeners built in the constructor feed new, changed and deleted messages, read receipts and
 * scroll events back into it. State 1 marks a load in progress and state 2 an active conversation,
 * and many entry points check isActive before touching the list. Rows are kept sorted by time, get
 * day-divider or time-gap markers, and each other participant's read marker hangs under the latest
 * message it covers. Earlier pages are fetched on demand through a request whose id is remembered
 * until the matching response arrives, and release() unregisters listeners and cancels tasks.
 */
package unnamed;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obnezo.app.chat.ChatListState;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class ConversationController implements MatchListener {

    /**
     * Number of earlier messages asked for in each page request sent by loadEarlierMessages.
     */
    static final int PAGE_SIZE = 25;

    private ConversationListener chatEvents;
    private MessagingCallbacks contactEvents;
    /**
     * Load state: openConversation starts a load from 0 or switches from 2, startLoading sets 1,
     * and isActive is true only at 2; while it is 1, further open calls are dropped.
     */
    int state;

    int userIdValue;
    ChatProfileView header;
    ListView listView;
    MessageLoader loader;
    private View progressView;

    private AbsListView.OnScrollListener scrollListener;

    User user;
    List<MessageItem> items;
    ChatAdapter adapter;

    /** True once no earlier messages are left to load for this conversation */
    boolean atTop;

    /** True if scroll is in progress */
    boolean scrolling;

    Conversation conversation;

    List<MessageKind> visibleTypes;

    Comparator<MessageItem> messageComparator;

    boolean autoScroll;

    String conversationId;

    /**
     * Read-marker state per participant, keyed by contact user id; updateContacts never adds the
     * current user here.
     */
    HashMap<String, ContactWithTime> contactStates;

    /** Pending earlier messages request ID */
    int pendingRequestId;

    /**
     * Minimum time after the last marked row before updateTimeGaps sets a gap marker; zero or less
     * turns gap markers off.
     */
    private long timeGapMs;

    ChatFragment callbacks;
    String filter;

    float scale;

    public boolean isActive() {
        return state == 2;
    }

    public String getTitle() {
        // Returns empty while not active; an empty topic falls back to a string resource chosen by
        // whether the conversation is a group.
        if (!isActive()) {
            return "";
        }
        String topic = conversation.getTopic();
        if (TextUtils.isEmpty(topic)) {
            topic = callbacks.getResources().getString(conversation.group ?
                    R.string.app_conversations_topic_empty : R.string.app_conversations_title_empty);
        }
        return topic;
    }

    public String getUserId() {
        if (user != null) {
            return user.id;
        }
        return null;
    }

    public void saveListState(HashMap<String, ChatListState> states) {
        // Saves only when active and the adapter has rows: the first visible message id and its
        // child's top offset are recorded when last < count, otherwise null and 0, along with row
        // count, list height and filter, keyed by conversation id.
        if (state == 2) {
            int count = adapter.getCount();

            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();
            int height = listView.getHeight();

            String firstMessage = null;
            int offset = 0;
            if (count != 0) {
                if (last < count) {
                    MessageItem m = adapter.getItem(first);
                    if (m != null) {
                        firstMessage = m.message.id;
                        View v = listView.getChildAt(0);
                        if (v != null) {
                            offset = v.getTop();
                        }
                    }
                }
                ChatListState s = new ChatListState(conversationId, firstMessage, offset, count, height, filter);
                states.put(conversationId, s);
            }
        }
    }

    private void startLoading(String conversationId, boolean reload) {
        // Unlike calling loadConversation alone, this clears the header and moves to state 1, so
        // openConversation ignores repeat calls until loading finishes.
        state = 1;
        // Clean header to prepare for loading
        header.bind(null, null, null);
        // Start a new task
        loadConversation(conversationId, reload);
    }

    public void openConversation(String conversationId, boolean reload) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
            progressView.findViewById(R.id.progressbar).setVisibility(View.GONE);
        }
        // State 0 starts a fresh load; state 2 reloads in place for the same id, keeping header
        // and state, or starts fresh for another id; state 1 means a load is running, so the call
        // is dropped.
        switch (state) {
        case 0:
            startLoading(conversationId, reload);
            break;
        case 2:
            // Reload same or load new
            if (this.conversationId.equals(conversationId)) {
                loadConversation(conversationId, reload);
            }
            else {
                startLoading(conversationId, reload);
            }
            break;
        default:
            // Nothing to do, pending!
            break;
        }
    }

    private void loadConversation(String conversationId, boolean reload) {
        this.conversationId = conversationId;
        // Grab state first
        ChatListState s = callbacks.controller != null ? callbacks.controller.getChatState(conversationId) : null;
        // Start listening for changes
        atTop = false;
        scrolling = false;
        // Each load registers these listener objects; release() removes the same objects again.
        MessagingManager.getMessageDeliveryHandler().addListener(chatEvents);
        MessagingManager.getContactHandler().addListener(contactEvents);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Listen for match results
            RequestManager.getInstance().addListener(this);
        }
        loader.messagesTask = new ChatLoadTask(loader);
        // Runs on the shared thread pool rather than the serial default, passing the saved list
        // state and reload flag as task arguments.
        loader.messagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, conversationId, s, reload);
    }

    public void release() {
        if (state != 2) {
            state = 0;
        }
        MessagingManager.getMessageDeliveryHandler().removeListener(chatEvents);
        MessagingManager.getContactHandler().removeListener(contactEvents);
        if (loader.messagesTask != null) {
            // Always cancel
            loader.messagesTask.cancel(true);
        }
        if (loader.earlierTask != null) {
            loader.earlierTask.cancel(true);
        }
        // With the pending id cleared, a later reply to an earlier-page request no longer matches
        // in onResponse, and the scroll listener may request again.
        pendingRequestId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            // Stop listening for match results
            RequestManager.getInstance().removeListener(this);
            // Reset selection state
            for (MessageItem m : items) {
                m.selected = false;
            }
        }
    }

    /**
     * Static: sends a delete request carrying the message id through the delivery handler and
     * changes no list state itself; a null or empty id throws IllegalArgumentException before any
     * request is built.
     */
    public static void deleteMessage(ChatMessage m) {
        ConversationService h = MessagingManager.getMessageDeliveryHandler();
        String messageId = m.id;
        if (TextUtils.isEmpty(messageId)) {
            throw new IllegalArgumentException("MessageId  cannot be null or empty.");
        }
        AppRequest request = new AppRequest(1026);
        request.extras.putString("msgid", messageId);
        h.sendRequest(request, true);
    }

    @Override
    public void onMatchesReceived(String messageId, ArrayList<MWMatch> matches) {
        if (isActive()) {
            MessageItem m = findItem(messageId);
            if (m != null) {
                m.matches = matches;
                m.selected = false;
                // The item is redrawn so the cleared selection shows.
                refreshItem(m);
            }
        }
    }

    @Override
    public void onRequestFailed(String messageId) {
        // Clears selection on every row with this id, without checking whether the conversation is
        // active.
        for (MessageItem m : items) {
            if (m.message.id.equals(messageId)) {
                m.selected = false;
            }
        }
    }

    /**
     * Linear search from the end of items, so recent messages are reached first; returns null when
     * no row has the id.
     */
    public MessageItem findItem(String messageId) {
        for (int i = items.size(); i > 0; ) {
            MessageItem m = items.get(--i);
            if (m.message.id.equals(messageId)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Walks backward over SENT or RECEIVED rows and returns the latest one created at or before
     * timestamp or sent by userId. For rows at 10, 20 and 30 with timestamp 25, the row at 30 is
     * returned only if userId sent it, otherwise the row at 20; a timestamp of 0 or less returns
     * null.
     */
    static MessageItem findLastMessage(List<MessageItem> items, long timestamp, String userId) {
        if (timestamp > 0) {
            for (int i = items.size(); i > 0; ) {
                MessageItem m = items.get(--i);
                ChatMessage msg = m.message;
                if (msg.status == MessageStatus.SENT || msg.status == MessageStatus.RECEIVED) {
                    if (timestamp >= msg.createdOn || userId.equals(msg.senderId)) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Marks items in [start, end) with 1 for a new day or 2 for a time gap. The item at start is
     * left alone, other items are reset to 0, and an invalid range does nothing.
     */
    void updateTimeGaps(List<MessageItem> items, int start, int end) {
        // Gaps are measured from the last marked row, not the previous row: with the 15-minute gap
        // and rows at 10:00, 10:10 and 10:20 on one day, 10:10 gets 0 while 10:20 gets 2, being 20
        // minutes after 10:00.
        int n = items.size();
        if (n != 0 && start >= 0 && start <= end && end <= n) {
            MessageItem prev = items.get(start);
            long lastTimestamp = prev.message.createdOn;
            for (int i = start + 1; i < end; ++i) {
                MessageItem m = items.get(i);
                // The day check compares with the previous row and runs before the gap check, so a
                // day change is marked 1 even when the gap is also exceeded.
                if (!ClientUtils.isSameDay(prev.message.createdOn, m.message.createdOn)) {
                    // Start of a new day, add divider and reset
                    m.viewState = 1;
                    lastTimestamp = m.message.createdOn;
                }
                else if (timeGapMs > 0 && (m.message.createdOn - lastTimestamp) > timeGapMs) {
                    m.viewState = 2;
                    lastTimestamp = m.message.createdOn;
                }
                else {
                    m.viewState = 0;
                }
                prev = m;
            }
        }
    }

    /**
     * Recomputes markers from the nearest earlier divider before m to the end of the list, so
     * later rows marked relative to older rows are refreshed; items must already be sorted by
     * messageComparator for the binary search.
     */
    void insertSorted(MessageItem m) {
        // Locate the item
        int index = Collections.binarySearch(items, m, messageComparator);
        // A result of -1 means m would go first, so the scan starts at row 0.
        if (index == -1) {
            index = 0;
        }
        // Search for the same day group
        long messageCreatedOn = m.message.createdOn;
        // Stepping back to a strictly earlier row that carries a marker gives updateTimeGaps a
        // start row it leaves untouched; with none found the recompute starts at row 0.
        while (index > 0) {
            MessageItem p = items.get(--index);
            if (p.message.createdOn < messageCreatedOn && p.viewState != 0) {
                // Stop search at last divider
                break;
            }
        }
        updateTimeGaps(items, index, items.size());
    }

    /**
     * Shows or hides both the progress container and its bar; showing is skipped when the
     * container is already visible.
     */
    void setProgressVisible(boolean yes) {
        if (progressView != null) {
            if (!yes) {
                progressView.setVisibility(View.GONE);
                progressView.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
            else if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
                progressView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds one to the adapter index to get the list position, checks it against the visible range,
     * then converts it to a child index; for index 4 with first visible 3 this returns child 2,
     * and null when inactive or off screen.
     */
    private View getChildViewAt(int index) {
        if (isActive()) {
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            if (++index < first || index > last) {
                // Not currently visible
                return null;
            }
            return listView.getChildAt(index - first);
        }
        return null;
    }

    /**
     * Rebinds only the row's on-screen view and returns true; returns false when inactive or the
     * row is not visible, leaving the next normal bind to show the change.
     */
    public boolean refreshItem(MessageItem m) {
        if (isActive()) {
            int i = adapter.getPosition(m);
            View v = getChildViewAt(i);
            if (v != null) {
                adapter.onBindItem(v, m, i);
                return true;
            }
        }
        return false;
    }

    void loadEarlierMessages(int firstVisibleItem, int prefetchMargin) {
        // Checked in order: nothing left to load hides progress; a first visible item at or past
        // prefetchMargin only shows progress; a cache already holding the oldest message sets
        // atTop; otherwise a page request is sent.
        if (atTop ) {
            setProgressVisible(false);
        }
        else if (firstVisibleItem >= prefetchMargin) {
            setProgressVisible(true);
        }
        else if (conversation.oldestCached) {
            atTop = true;
            setProgressVisible(false);
        }
        else {
            setProgressVisible(true);
            ConversationService h = MessagingManager.getMessageDeliveryHandler();
            String id = conversation.conversationId;
            if (TextUtils.isEmpty(id)) {
                throw new IllegalArgumentException("Conversation id cannot be null or empty.");
            }
            AppRequest request = new AppRequest(778);
            request.extras.putString("conversationid", id);
            request.extras.putInt("earliermsgsize", PAGE_SIZE);
            // The returned request id lets onResponse match the reply and keeps the scroll
            // listener from starting another fetch meanwhile.
            pendingRequestId = h.sendRequest(request, true);
        }
    }


    /**
     * An empty adapter just takes the messages; a user scrolled above the last row keeps the first
     * visible message at its pixel offset; a user at the bottom is scrolled to the newest row when
     * a pending message arrives or the content fit before adding.
     */
    void appendMessages(List<ChatMessage> messages) {
        int count = adapter.getCount();
        int position = listView.getLastVisiblePosition();

        if (count == 0) {
            addMessages(messages);
            return;
        }

        // The user is scrolled up, so the first visible message and its top offset are captured
        // before insertion and restored after it.
        if (position < count - 1) {
            // Save anchor message position
            int adapterCount = adapter.getCount();
            int k = listView.getHeaderViewsCount();
            int firstPosition = listView.getFirstVisiblePosition();
            if (firstPosition > adapterCount - 1) {
                firstPosition = adapterCount - 1;
            }
            MessageItem key = adapter.getItem(firstPosition);
            adapter.getPosition(key);
            View keyChild = null;
            // Takes the first child after the header views when there are enough children, else
            // child 0.
            if (listView.getChildCount() > k) {
                keyChild = listView.getChildAt(k);
            } else {
                keyChild = listView.getChildAt(0);
            }

            int top = keyChild != null ? keyChild.getTop() : 0;
            addMessages(messages);
            int newKeyPos = listView.getFirstVisiblePosition();
            count = adapter.getCount();
            // try to restore top position
            boolean found = false;
            for (int i = 0; i < count; i++) {
                MessageItem newItem = adapter.getItem(i);

                if (newItem.message.id.equals(key.message.id)) {
                    // List positions include header views, so k is added to the adapter index.
                    newKeyPos = i + k;// including header view
                    found = true;
                    break;
                }
            }
            // If the anchor row is gone, the list stays at its current first visible position with
            // offset 0.
            if (!found) {
                top = 0;
            }

            listView.setSelectionFromTop(newKeyPos, top);
            return;
        }

        // Bottom edge of the last child before adding, used to tell whether the content fit within
        // the list height.
        View c = listView.getChildAt(listView.getChildCount() - 1);
        int bottom = c != null ? c.getBottom() : 0;
        if (addMessages(messages) || bottom <= listView.getHeight()) {
            // either a pending message was added or the content
            // fit the listview before adding.
            int lastPosition = adapter.getCount() - 1 + listView.getHeaderViewsCount();
            listView.setSelectionFromTop(lastPosition, BUG_OFFSET);
        }
    }

    private static final int BUG_OFFSET = -50000;

    // Adds new messages or updates known ones, sorts them and updates the gaps.
    // Returns true if any of the messages is pending.
    private boolean addMessages(List<ChatMessage> messages) {
        // Change notifications are held off while adding and sorting so the single
        // notifyDataSetChanged at the end redraws once.
        adapter.setNotifyOnChange(false);
        long lastCreated = 0;
        MessageItem first = null;
        boolean sendDetected = false;
        for (ChatMessage message : messages) {
            // A null visibleTypes accepts every message type.
            boolean inMatch = visibleTypes == null || visibleTypes.contains(message.type);
            if (inMatch) {
                if (message.createdOn > lastCreated) {
                    lastCreated = message.createdOn;
                }
                MessageItem m = findItem(message.id);
                if (m != null) {
                    m.setMessage(message);
                } else {
                    m = new MessageItem(userIdValue, message);
                    adapter.add(m);
                }
                // first tracks the earliest affected row, so markers are recomputed from its day
                // onward after sorting.
                if (first == null || m.message.createdOn < first.message.createdOn) {
                    first = m;
                }
                sendDetected |= message.status == MessageStatus.PENDING;
            }
        }
        adapter.sort(messageComparator);
        // Add gaps
        if (first != null) {
            insertSorted(first);
        }
        // A contact may have submitted an earlier read-time which should now show
        for (ContactWithTime w : contactStates.values()) {
            // Markers with no row, or pinned to a row older than the newest added message, are
            // re-evaluated; a marker on a row at 100 is rechecked when a row at 150 arrives.
            if (w.info == null || w.info.message.createdOn < lastCreated) {
                updateContactView(w);
            }
        }
        adapter.notifyDataSetChanged();
        return sendDetected;
    }

    /**
     * Skips the current user; a new participant gets a state and a marker at once, while an
     * existing one moves only when its read time increased or force is set, so force re-places
     * markers even at an equal time.
     */
    void updateContacts(Conversation conversation, boolean force) {
        List<ContactWithTime> removed = new ArrayList<ContactWithTime>();
        for (Contact c : conversation.contacts) {
            if (user.id.equals(c.userId)) {
                continue;
            }
            long read = conversation.getReadTime(c.userId);
            ContactWithTime w = contactStates.get(c.userId);
            if (w == null) {
                w = new ContactWithTime(c, read);
                contactStates.put(c.userId, w);
                updateContactView(w);
            }
            else {
                w.contact = c;
                if (w.timestamp < read || force) {
                    w.timestamp = read;
                    updateContactView(w);
                }
            }
        }
    }

    void updateContactView(ContactWithTime w) {
        // A timestamp of 0 means no read time and leaves the marker alone. Otherwise the marker
        // moves to the row findLastMessage picks: it is detached from its old row, which is
        // rebound if visible, then attached to the new row; nothing changes when the row is the
        // same.
        if (w.timestamp != 0) {
            MessageItem msg = findLastMessage(items, w.timestamp, w.contact.userId);
            if (msg != null) {
                if (msg.equals(w.info)) {
                    return;
                }
                if (w.info != null) {
                    // Remove prev timestamp, if any
                    MessageItem prev = w.info;
                    w.info = null;
                    int index = adapter.getPosition(prev);
                    View view = getChildViewAt(index);
                    if (prev.subItems != null) {
                        prev.subItems.remove(w);
                    }
                    if (view != null) {
                        adapter.onBindItemWithChat(view, w, prev, index);
                    }
                }
                w.info = msg;
                int index = adapter.getPosition(msg);
                View view = getChildViewAt(index);
                msg.addSubItem(w);
                if (view != null) {
                    adapter.onBindItemFooter(view, w, msg, index);
                    // Scroll into view if this is the last item
                    int last = adapter.getCount();
                    // The incremented index equals the row count only for the last row, so the
                    // list scrolls to show a marker placed there.
                    if (++index == last) {
                        listView.setSelectionFromTop(last, BUG_OFFSET);
                    }
                }
            }
        }
    }

    /**
     * Creates the loader and the three listeners, each holding this controller, and installs the
     * scroll listener at once; message and contact listeners are registered only when a
     * conversation loads.
     */
    public ConversationController(ChatFragment fragment, ListView view, View progressView, ChatProfileView header, List<MessageItem> items, int userIdValue, List<MessageKind> visibleTypes, float scale) {
        messageComparator = new MessageTimeComparator();
        // Fifteen minute gap
        timeGapMs = 900000L;
        autoScroll = true;
        callbacks = fragment;
        listView = view;
        this.progressView = progressView;
        this.items = items;
        this.header = header;
        this.userIdValue = userIdValue;
        this.visibleTypes = visibleTypes;
        this.scale = scale;
        contactStates = new HashMap<String, ContactWithTime>();

        loader = new MessageLoader(this);
        chatEvents = new ConversationEventListener(this);
        contactEvents = new ContactsListener(this);
        scrollListener = new ConversationScrollListener(this);
        listView.setOnScrollListener(scrollListener);
    }
}
