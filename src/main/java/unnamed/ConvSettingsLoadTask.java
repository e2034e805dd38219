/*
 * Loads data for ConvSettingsFragment in the background. doInBackground fetches the current user
 * and the conversation, matches each member that has a mobile number against the address book, and
 * can look up one contact by uri. It returns these four values in a list of fixed order, or null
 * if the user or conversation is missing or the task was cancelled. onPostExecute, on the UI
 * thread, stores the values in the fragment, updates the avatar, members and notification toggle,
 * uploads a newly picked avatar, and opens a contact after an insert. onPostExecute and
 * onCancelled both clear fragment.loadTask.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;


import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ConvSettingsLoadTask extends AsyncTask {
    private ConvSettingsFragment fragment;

    ConvSettingsLoadTask(ConvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // params is the String array passed by onResume: ids[0] is the conversation id and ids[1]
        // is the insert-contact uri or null.
        String[] ids = (String[]) params;

        MessagingManager.getInstance();
        ContactService contactService = MessagingManager.getContactHandler();
        User currentUser = UserService.getCurrentUser();
        List<Object> result = null;
        // isCancelled is checked between steps, so a task cancelled in onPause stops early and
        // returns null.
        if ((currentUser != null) && !isCancelled()) {
            Conversation conversation = ConversationService.getConversation(ids[0], false);
            if ((conversation != null) && !isCancelled()) {
                AddressBookContact contact = null;
                // Looks up a contact only when a uri is pending; otherwise index 3 of the result
                // stays null.
                if (ids.length == 2 && ids[1] != null) {
                    contact = contactService.getContact(null, ids[1]);
                }
                HashMap<String, AddressBookContact> entries = new HashMap<>();
                for (Contact member: conversation.contacts) {
                    if (member.hasMobileNumber()) {
                        String localNumber = member.mobileNumber;
                        Context context = MessagingManager.getInstance().context;
                        // The MessagingManager must already have a context; without one this
                        // throws IllegalStateException on the background thread.
                        if (context == null) {
                            throw new IllegalStateException("Context is null, initialize AppManager first");
                        }
                        User user = MainActivity.getInstance(context).getCurrentUser();
                        List<AddressBookContact> other;
                        // When MainActivity has no current user, no member gets an address book
                        // entry.
                        if (user == null) {
                            other = null;
                        } else {
                            AddressBookObserver addressBook = contactService.contactStore;
                            String ownNumber = user.mobileNumber;
                            other = addressBook.findContactsByPhone(localNumber);
                        }
                        // Only the first phone match is kept. Members with no match are left out
                        // of the map, so their rows offer to insert a new contact.
                        if ((other != null) && (other.size() > 0)) {
                            entries.put(member.userId, other.get(0));
                        }
                    }
                }
                // Order matters: onPostExecute reads index 0 as the user, 1 as the conversation, 2
                // as the entry map, and 3 as the optional contact.
                result = new ArrayList<>();
                result.add(currentUser);
                result.add(conversation);
                result.add(entries);
                result.add(contact);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        List<Object> values = (List<Object>) result;

        // Nothing is applied if the fragment paused in the meantime or the load returned null, but
        // loadTask is still cleared at the end.
        if (!fragment.paused && (values != null)) {
            Conversation conversation;

            // store the current user
            fragment.currentUser = (User) values.get(0);
            fragment.conversation = conversation = (Conversation) values.get(1);
            fragment.contactEntries = (HashMap<String, AddressBookContact>) values.get(2);

            // see if we have a new avatar
            boolean savenewavatar = false;
            // A picked avatar is shown at once by writing its uri into the conversation's
            // avatarUrl before the views are drawn.
            if ((fragment.avatarUri != null) && (fragment.avatarMimeType != null)) {
                fragment.conversation.avatarUrl = fragment.avatarUri.toString();
                savenewavatar = true;
            }

            // update the interface
            if (fragment.conversation.group) {
                // A group conversation gets an enabled avatar, a visible avatar label, and the
                // leave label.
                View rootView = fragment.getView();
                fragment.setAvatarEnabled(true);
                fragment.avatarView.showAvatar(fragment.getActivity(), conversation.avatarUrl);
                fragment.avatarView.setVisible(true);
                rootView.findViewById(R.id.top_avatar_label).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.addnew_field).setVisibility(View.VISIBLE);
                fragment.updateLeaveButton(true);
                fragment.populateContacts();
            } else {
                // Any other conversation gets a disabled avatar, no avatar label, and the delete
                // label; both branches show the add-field row and rebuild the member rows.
                View rootView = fragment.getView();
                fragment.setAvatarEnabled(false);
                fragment.avatarView.showAvatar(fragment.getActivity(), conversation.avatarUrl);
                fragment.avatarView.setVisible(true);
                rootView.findViewById(R.id.top_avatar_label).setVisibility(View.GONE);
                rootView.findViewById(R.id.addnew_field).setVisibility(View.VISIBLE);
                fragment.updateLeaveButton(false);
                fragment.populateContacts();
            }

            // notification
            boolean muted = fragment.conversation.muted;
            View view = fragment.getView();
            view.findViewById(R.id.notification_layout).setVisibility(View.VISIBLE);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.notification_checkbox);
            // The listener is detached while the initial state is set, so restoring it sends no
            // mute change; checked means not muted.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(!muted);
            checkBox.setOnCheckedChangeListener(fragment.notificationListener);

            // hide loading
            fragment.setContentVisible(false);

            // save the avatar if there's a new one
            if (savenewavatar) {
                ConversationService conversationManager = MessagingManager.getMessageDeliveryHandler();
                String conversationId = fragment.conversation.conversationId;
                Uri avatarUri = fragment.avatarUri;
                String mimeType = fragment.avatarMimeType;
                // Each value must be present; an empty conversation id or mime type, or a null
                // uri, throws IllegalArgumentException on the UI thread.
                if (TextUtils.isEmpty(conversationId)) {
                    throw new IllegalArgumentException("Conversation id cannot be null or empty");
                }
                if (avatarUri == null) {
                    throw new IllegalArgumentException("Conversation avatar uri cannot be null");
                }
                if (TextUtils.isEmpty(mimeType)) {
                    throw new IllegalArgumentException("Mimetype cannot be null or empty.");
                }
                // Builds request 769 with the conversation id, the avatar uri string and the mime
                // type as extras, and sends it through the conversation service.
                AppRequest request = new AppRequest(769);
                request.extras.putString("conversationid", conversationId);
                request.extras.putString("convavatar", avatarUri.toString());
                request.extras.putString("mimetype", mimeType);
                conversationManager.sendRequest(request, true);
            }

            // A pending uri from the insert-contact screen opens the matched contact, or shows a
            // missing-contact error if none was found. It is then cleared so the next resume does
            // not repeat this.
            if (!TextUtils.isEmpty(fragment.pendingAvatarUri)) {
                AddressBookContact contact = (AddressBookContact) values.get(3);
                if (contact != null) {
                    fragment.openContact(contact.getDisplayName(), contact.lookupKey, contact.contactId);
                } else {
                    fragment.showErrorDialog(R.string.app_dialog_contact_missing);
                }
                fragment.pendingAvatarUri = null;
            }
        }
        // Cleared whether or not the results were applied.
        fragment.loadTask = null;
    }

    @Override
    protected void onCancelled() {
        // Called instead of onPostExecute after onPause cancels the task.
        fragment.loadTask = null;
    }
}
