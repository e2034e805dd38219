/*
 * Drives the header panel of the contacts picker: a horizontal strip of selected contacts plus a
 * topic area that shows a prompt, a single contact's name or an editable conversation topic. The
 * contact list is the same object the adapter holds, so items added through the adapter are
 * counted when refresh picks the panel state. refresh chooses that state from whether contacts are
 * loaded, whether the conversation already exists, whether the current user left it, its member
 * count and how many contacts are selected. Each show method sets visibility, both flags and the
 * keyboard together for its state.
 */
package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.obnezo.app.conversations.ConvContactsActivity;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.LandingAnimator;

/**
 * The selected contacts panel of the Conversations Contacts picker.
 *
 */
public final class SelectedContactsPanel {
    public SelectedContactsAdapter contactsAdapter;
    /**
     * True while the topic input is open for typing; toggled by topic container clicks and reset
     * to false by every state except the topic editor.
     */
    public boolean editingMode;
    ConvContactsActivity activity;
    /**
     * True only while the topic editor state is shown; topic container clicks act only then.
     */
    boolean topicEditing;
    private SearchBarListener searchListener;
    private RecyclerView selectedRecycler;
    /**
     * Same list object given to the adapter, so additions made through the adapter are seen by
     * refresh.
     */
    private ArrayList<ConvContactItem> contacts;
    private EditText topicInput;
    private TextView topicText;
    private View topicContainer;
    private ImageView topicEditIcon;
    private SearchBar searchBox;

    public SelectedContactsPanel(ConvContactsActivity activity, ArrayList<ConvContactItem> contacts, String initialTopic, String initialSearchText) {
        this.activity = activity;
        this.contacts = contacts;
        this.contactsAdapter = new SelectedContactsAdapter(this, contacts);
        this.selectedRecycler = (RecyclerView) activity.findViewById(R.id.selected_hscroll);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        // Items are laid out from the end, which is where addContact appends new ones.
        mLayoutManager.setStackFromEnd(true);
        selectedRecycler.setLayoutManager(mLayoutManager);
        selectedRecycler.setAdapter(contactsAdapter);
        selectedRecycler.setItemAnimator((new LandingAnimator()));
        ((ImageButton) this.activity.findViewById(R.id.button_cancel)).setOnClickListener(new CancelClickListener(this));
        this.topicContainer = this.activity.findViewById(R.id.topic_container);
        this.topicContainer.setOnClickListener(new TopicClickListener(this));
        this.topicText = (TextView) this.activity.findViewById(R.id.topic_text);
        this.topicEditIcon = (ImageView) this.activity.findViewById(R.id.topic_edit_icon);
        this.topicInput = (EditText) this.activity.findViewById(R.id.topic_input);
        this.topicInput.setText(initialTopic);
        searchListener = new SearchListener(this);
        View searchView = this.activity.findViewById(R.id.searchbox_layout);
        searchBox = new SearchBar(searchView, searchListener, initialSearchText);
    }

    public void addContact(ConvContactItem item) {
        SelectedContactsAdapter adapter = this.contactsAdapter;
        // Null items, items without a contact key and keys already in the strip are not added; for
        // a duplicate key the existing entry stays.
        if (item != null && item.hasContactKey() && adapter.indexOfContact(item.contactKey) == -1) {
            // contact is not selected, add it to the list
            adapter.contacts.add(item);
            // The index is looked up after the append, which places the item last, so the strip
            // scrolls to it and animates only that insertion.
            int newPos = adapter.indexOfContact(item.contactKey);
            adapter.owner.scrollToContact(newPos);
            adapter.notifyItemInserted(newPos);
        }
        // Runs even when nothing was added, which closes any open topic input before the panel
        // state is recomputed.
        editingMode = false;
        this.refresh();
    }

    public void scrollToContact(int contactPos) {
        this.selectedRecycler.scrollToPosition(contactPos);
    }

    public String getTopic() {
        String text = this.topicInput.getText().toString();
        // Trimmed so that a topic of only spaces reads as empty.
        return text.trim();
    }

    public String getSearchText() {
        return this.searchBox.getQuery().trim();
    }

    public void refresh() {
        // Until contacts have loaded, the empty prompt is shown whatever is selected.
        if (!this.activity.contactsLoaded) {
            // contacts are not loaded yet
            showSelectContacts();
            return;
        }
        // A non-empty conversation id means an existing conversation is being edited rather than a
        // new chat being created.
        boolean isExistingConversation = !TextUtils.isEmpty(this.activity.conversationId);
        if (isExistingConversation) {
            int count = contacts.size();
            // current conversation being updated
            int convMembers = this.activity.conversation != null ? this.activity.conversation.contacts.size() : 0;
            // selfLeft is false when the conversation object is absent.
            boolean selfLeft = activity.conversation != null && !activity.conversation.isMember(UserService.getCurrentUser().id);
            // Once the current user has left, the prompt is shown and editing closes, but the
            // strip stays visible if any contacts are selected.
            if (selfLeft) {
                // the current user left the conversation
                count = contacts.size();
                editingMode = false;
                topicEditing = false;
                topicInput.setVisibility(View.GONE);
                topicEditIcon.setVisibility(View.INVISIBLE);
                setTopicResource(R.string.app_conversations_select_contacts, false);
                topicText.setVisibility(View.VISIBLE);
                if (count > 0) {
                    selectedRecycler.setVisibility(View.VISIBLE);
                } else {
                    selectedRecycler.setVisibility(View.GONE);
                }
                MainActivity.hideKeyboard(activity);
                return;
            }
            // For a one to one chat, 0 selected shows the prompt, 1 shows that contact's name and
            // 2 or more open the topic editor; for example, 2 selected gives the topic editor.
            if (convMembers == 1) {
                // the current conversation is a one to one chat
                if (count == 0) {
                    this.showSelectContacts();
                } else if (count == 1) {
                    this.showSingleContact();
                } else {
                    this.showTopicEditor();
                }
            } else {
                // the current conversation is a group
                if (count == 0) {
                    // In a group, any selection, even a single contact, shows the topic editor.
                    this.showSelectContacts();
                } else {
                    this.showTopicEditor();
                }
            }
        } else {
            // the current conversation is a new chat
            int count = contacts.size();
            // A new chat uses the same count rule as a one to one chat: 0 gives the prompt, 1 the
            // name, and 2 or more the topic editor.
            if (count == 0) {
                this.showSelectContacts();
            } else if (count == 1) {
                this.showSingleContact();
            } else {
                this.showTopicEditor();
            }
        }
    }

    /**
     * Shows the select contact(s) text (empty state for the panel).
     */
    private void showSelectContacts() {
        editingMode = false;
        topicEditing = false;
        topicInput.setVisibility(View.GONE);
        topicEditIcon.setVisibility(View.INVISIBLE);
        setTopicResource(R.string.app_conversations_select_contacts, false);
        topicText.setVisibility(View.VISIBLE);
        selectedRecycler.setVisibility(View.GONE);
        // hide the keyboard as there is no text box visible
        MainActivity.hideKeyboard(activity);
    }

    /**
     * Shows the panel state for a single contact.
     */
    private void showSingleContact() {
        // show the contact's name in the title text box
        ConvContactItem item = this.contacts.get(0);
        this.editingMode = false;
        this.topicEditing = false;
        this.topicInput.setVisibility(View.GONE);
        this.topicEditIcon.setVisibility(View.INVISIBLE);
        // The name is taken from the first list entry; refresh calls this only when exactly one
        // contact is selected.
        setTopicText(item.getDisplayName(), false);
        this.topicText.setVisibility(View.VISIBLE);
        this.selectedRecycler.setVisibility(View.VISIBLE);
        // hide the keyboard as we are showing a single contact
        MainActivity.hideKeyboard(activity);
    }

    /**
     * Shows the panel state for a group conversation.
     */
    final void showTopicEditor() {
        // Also called from TopicClickListener after it toggles editingMode, so the same call
        // either opens or closes the input.
        this.topicEditing = true;
        this.topicEditIcon.setVisibility(View.VISIBLE);
        CharSequence currentText = this.topicInput.getText();
        // While editing, the label is swapped for the input, the keyboard is shown and focus moves
        // to the input.
        if (this.editingMode) {
            // the topic is being edited (clicked on the panel)
            this.topicText.setVisibility(View.GONE);
            this.topicInput.setVisibility(View.VISIBLE);
            // show the keyboard for the topic input
            InputMethodManager imm = (InputMethodManager) this.activity.getSystemService("input_method");
            if (imm != null && this.topicInput != null) {
                imm.toggleSoftInputFromWindow(this.topicInput.getWindowToken(), 2, 0);
            }
            this.topicInput.requestFocus();
        } else {
            // set default topic text, if topic is empty
            if (currentText.length() == 0) {
                // An empty topic shows the underlined set-topic prompt; otherwise the typed topic
                // is shown as plain text.
                setTopicResource(R.string.app_conversations_set_topic, true);
            } else {
                // show the topic from the edit text
                setTopicText(currentText.toString(), false);
            }
            this.topicInput.setVisibility(View.GONE);
            this.topicText.setVisibility(View.VISIBLE);
            MainActivity.hideKeyboard(activity);
        }
        this.selectedRecycler.setVisibility(View.VISIBLE);
    }

    private void setTopicText(String text, boolean underlined) {
        if (underlined) {
            SpannableString string = new SpannableString(text);
            // The underline spans the whole text, from index 0 to its length.
            string.setSpan(new UnderlineSpan(), 0, text.length(), android.text.Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            this.topicText.setText(string);
        } else {
            this.topicText.setText(text);
        }
    }

    private void setTopicResource(int resId, boolean underlined) {
        if (underlined) {
            // The resource is resolved to a String first because setTopicText builds its span over
            // the text.
            setTopicText(this.activity.getString(resId), true);
        } else {
            this.topicText.setText(resId);
        }
    }
}
