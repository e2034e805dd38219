/*
 * Runs the conversation settings screen: avatar, member rows, notification toggle, and a leave or
 * delete button for the conversation id the host activity supplies. Each onResume registers the
 * conversation and contact listeners and starts a ConvSettingsLoadTask, which fills conversation,
 * currentUser and contactEntries and then updates the views. onPause unregisters those listeners
 * and cancels the task. Results from the avatar picker, the contact picker and contact insertion
 * arrive in onActivityResult and are acted on by the next load. The helper listener classes hold
 * this fragment and read or write its package-visible fields directly.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnezo.app.App;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.contacts.ContactActivity;
import com.obnezo.app.media.MediaHandlerActivity;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;
import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class ConvSettingsFragment extends Fragment implements ListDialogListener {
    private ConversationListener conversationListener;
    /**
     * Set only by the load task and null until the first load finishes, which is why the click
     * handlers check it.
     */
    Conversation conversation;
    ConvSettingsHost host;
    /**
     * Holds the uri returned by the insert-contact screen (request 3), not an avatar; the load
     * task looks up that contact, opens it, and then clears this field.
     */
    String pendingAvatarUri;
    /**
     * Set in onPause and cleared in onResume; onPostExecute leaves the views alone while it is
     * true.
     */
    boolean paused;
    /**
     * Id of the outstanding archive or delete request, or 0 when there is none.
     * DeleteConfirmListener sends a new request only while this is 0, and
     * ConversationRequestListener resets it when the matching response arrives.
     */
    int pendingRequestId;

    // Data
    private MessagingCallbacks contactsListener;
    /**
     * Maps a member's user id to the first address book entry matching their mobile number; it is
     * built by the load task.
     */
    HashMap<String, AddressBookContact> contactEntries;
    private Comparator<Contact> contactComparator = new ContactComparator();

    // Views
    AvatarHelper avatarView;
    CompoundButton.OnCheckedChangeListener notificationListener;

    ConvSettingsLoadTask loadTask;
    User currentUser;
    /**
     * Holds a picked avatar waiting to be shown and uploaded by the next load; onPause clears it.
     */
    Uri avatarUri;
    String avatarMimeType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The activity must implement ConvSettingsHost, otherwise this cast throws
        // ClassCastException.
        this.host = (ConvSettingsHost) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listeners are created once here, so onPause removes the same instances that onResume
        // added.
        this.conversationListener = new ConversationRequestListener(this);

        this.contactsListener = new ContactsLoadListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.convsettings_fragment, container, false);

        // set the onClickListener on the "add user" button
        rootView.findViewById(R.id.addnew_field).setOnClickListener(new AddFieldClickListener(this));

        // set the onClickListener on the leave button
        final Button leaveButton = (Button) rootView.findViewById(R.id.button_leave);
        leaveButton.setOnClickListener(new LeaveButtonListener(this));

        rootView.findViewById(R.id.top_avatar_layout).setOnClickListener(new AvatarClickListener(this));

        this.notificationListener = new NotificationCheckListener(this);

        this.avatarView = new AvatarHelper(rootView);
        // Stays hidden until the load task shows the conversation's avatar.
        avatarView.setVisible(false);

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action button is in the activity's layout, not this fragment's, so it can only be
        // found once the activity's view exists.
        bindActionButton();
    }

    public void onResume() {
        super.onResume();
        // All the setup below is skipped when App.restartIfNeeded returns true.
        if (!App.restartIfNeeded()) {
            this.paused = false;
            // Forgets any request id left over from before the pause.
            this.pendingRequestId = 0;
            // The avatar starts clickable only on tablets; the load task then sets it according to
            // the conversation type.
            avatarView.setEnabled(this.host.isTablet());

            // listen for conversation updates
            ConversationService conversationManager = MessagingManager.getMessageDeliveryHandler();
            conversationManager.addListener(this.conversationListener);

            ContactService contactService = MessagingManager.getContactHandler();
            contactService.addListener(this.contactsListener);

            String id = this.host.getConversationId();
            setContentVisible(true);
            this.loadTask = new ConvSettingsLoadTask(this);

            // The task receives the host's conversation id and any contact uri from an insert. The
            // thread-pool executor lets it run alongside other AsyncTasks rather than waiting in
            // the serial queue.
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{id, this.pendingAvatarUri});
        }
    }

    public void onPause() {
        super.onPause();

        // Set first, so a load that finishes after this point leaves the views unchanged.
        this.paused = true;
        // onActivityResult is delivered after this pause and before the next onResume, so a picker
        // result set there survives this clearing and reaches the next load.
        this.avatarUri = null;
        this.avatarMimeType = null;
        this.pendingAvatarUri = null;

        ConversationService conversationManager = MessagingManager.getMessageDeliveryHandler();
        conversationManager.removeListener(this.conversationListener);

        ContactService contactService = MessagingManager.getContactHandler();
        contactService.removeListener(this.contactsListener);

        if (this.loadTask != null) {
            // cancel(true) also interrupts the background thread; onCancelled then clears loadTask
            // instead of onPostExecute.
            this.loadTask.cancel(true);
        }
    }

    void setContentVisible(boolean visible) {
        getView().findViewById(R.id.content).setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public void bindActionButton() {
        // set the onClickListener on the action button
        final Button callbutton = (Button) getActivity().findViewById(R.id.action_button);
        callbutton.setOnClickListener(new ActionButtonListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result is ignored for every request code.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Codes 0 and 1 come from the camera and gallery launches in onListItemSelected.
                // The uri and mime type are only stored here; the load started by the following
                // onResume applies and uploads them.
                case 0:
                case 1: {
                    String mimetype = data.getStringExtra("mimetype");
                    Uri uri = data.getParcelableExtra("uri");
                    if ((mimetype != null) && (uri != null)) {
                        this.avatarUri = uri;
                        this.avatarMimeType = mimetype;
                    }
                    break;
                }
                case 2: {
                    // Code 2 comes from AddFieldClickListener: a different conversation id opens
                    // that chat, while the current id is ignored.
                    String conversationid = data.getStringExtra("conversationid");
                    if ((conversationid != null) && (!conversationid.equals(host.getConversationId()))) {
                        Intent intent = ChatActivity.createIntent(getActivity(), conversationid, false);
                        startActivity(intent);
                    }
                    break;
                }
                case 3: {
                    // Code 3 comes from the insert-contact screen launched by
                    // ContactRowClickListener.
                    Uri uri = data.getData();
                    if (uri != null) {
                        this.pendingAvatarUri = uri.toString();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onListItemSelected(ListDialogItem item, String dialogTag, int itemId, String extra) {
        if (conversation != null) {
            switch (item.id) {
                case 1: {
                    // Item ids match those added in AvatarClickListener: item 1 sends type 1 with
                    // request 0, and item 2 sends type 3 with request 1.
                    Intent intent = new Intent(getActivity(), MediaHandlerActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, 0);
                    break;
                }
                case 2: {
                    Intent intent = new Intent(getActivity(), MediaHandlerActivity.class);
                    intent.putExtra("type", 3);
                    startActivityForResult(intent, 1);
                    break;
                }
            }
        }
    }

    void showErrorDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(messageId);
        // Both the close button and cancelling only dismiss the dialog, because their listeners do
        // nothing.
        builder.setNeutralButton(R.string.app_button_close, new ErrorDialogCloseListener());
        builder.setOnCancelListener(new ErrorDialogCancelListener());
        builder.show();
    }

    void openContact(String fullName, String lookupKey, long contactId) {
        Activity activity = getActivity();
        Intent intent = ContactActivity.createIntentWithId(activity, fullName, lookupKey, contactId);
        startActivity(intent);
    }

    /**
     * Needs conversation, currentUser and the fragment's view, so it is only called after a load,
     * or after a contact update once a conversation is set.
     */
    final void populateContacts() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup layoutcontacts = (LinearLayout) getView().findViewById(R.id.field_layout);
        // All rows are removed first. The conversation's own contact list is then sorted in place
        // with ContactComparator, which changes its stored order and puts dial-character names
        // last.
        layoutcontacts.removeAllViews();

        // resort contacts
        Collections.sort(this.conversation.contacts, this.contactComparator);

        // For example, with A as the current user, B without a mobile number, and C listed but not
        // a member, no row is added; a row appears only for a contact that passes all three
        // checks.
        for(Contact contact: this.conversation.contacts) {

            // skip local contact
            if (this.currentUser.id.equals(contact.userId)) {
                continue;
            }

            // skip contacts without numbers
            if (!contact.hasMobileNumber()) {
                continue;
            }

            // skip contacts that are not members of the conversation
            if (!this.conversation.isMember(contact.userId)) {
                continue;
            }

            // inflate the row without attaching it yet
            View contactview = inflater.inflate(R.layout.convsettings_item, layoutcontacts, false);

            // set label
            final TextView titleview = (TextView) contactview.findViewById(R.id.title);
            Resources resources = getResources();
            String fullName = contact.getFullName();
            // An empty name falls back to a placeholder string, and initials do the same below.
            fullName = fullName.length() == 0 ? resources.getString(R.string.app_name_empty) : fullName;
            titleview.setText(fullName);

            // initials
            final TextView initialsview = (TextView) contactview.findViewById(R.id.initials);
            String initials = contact.getSortName();
            initials = initials.length() == 0 ? resources.getString(R.string.app_initials_title_empty) : initials;
            initialsview.setText(initials.toUpperCase());

            // load the avatar
            final ImageView avatarview = (ImageView) contactview.findViewById(R.id.avatar);
            String avatar = contact.avatarUrl;
            // Cleared first, so a contact without an avatar url shows no image.
            avatarview.setImageDrawable(null);
            if (!TextUtils.isEmpty(avatar)) {
                // Picasso loads the url as rewritten by ClientUtils.withImageKind with kind 1,
                // resizes it to the small avatar dimensions, crops it to the center, and applies
                // CircleTransformation.
                Picasso.with(getActivity()).load(ClientUtils.withImageKind(avatar, 1)).noPlaceholder()
                        .resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height).transform(new CircleTransformation())
                        .centerCrop().into(avatarview);
            }

            //set the click listener on the row
            contactview.setOnClickListener(new ContactRowClickListener(this, contact));

            // attach the view finally
            layoutcontacts.addView(contactview);
        }
    }

    final void setAvatarEnabled(boolean enabled) {
        getView();
        this.avatarView.setEnabled(enabled);
    }

    /**
     * true shows the leave-chat label and false the delete-chat label; the load task passes true
     * for group conversations.
     */
    final void updateLeaveButton(boolean recurring) {
        Button button = (Button) getView().findViewById(R.id.button_leave);
        if (recurring) {
            button.setText(R.string.app_button_leavechat);
        } else {
            button.setText(R.string.app_button_deletechat);
        }
    }
}
