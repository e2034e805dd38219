/*
 * Shows one address-book contact, chosen by the lookup key that the host activity returns from
 * getName(), and offers chat, SMS invite, block, unblock and edit actions on it. refreshContact
 * starts a ContactListTask with the lookup key and a refresh flag. loadContactData builds a
 * fixed-order list, and onContactLoaded unpacks that list into the fragment's fields (user,
 * contactData, phoneNumbers, deliveries, contact, delivery). populateViews and the update*Buttons
 * methods then read those fields. Requests sent through the contact handler return ids that are
 * kept in inviteRequestId, blockRequestId and unblockRequestId, and responseListener matches its
 * responses against them. onResume registers the listener, resets the ids and reloads; onPause
 * sets paused, removes the listener, unregisters the SMS receiver and cancels the load.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.conversations.CreateConversationActivity;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.MessageDelivery;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;

public final class ContactFragment extends Fragment implements ListDialogListener {
    /**
     * Address-book record for the shown contact, set by onContactLoaded; populateViews, the invite
     * sender, the chooser and startConversation read it without a null check, so they run only
     * after a load.
     */
    AddressBookContact contactData;
    /**
     * Phone numbers of contactData; onContactLoaded compares its size with deliveries to tell
     * whether every number has a known delivery.
     */
    ArrayList<String> phoneNumbers;
    /**
     * Messaging contact found through the latest delivery's number; null when there is none, and
     * then both block buttons are hidden.
     */
    Contact contact;
    /**
     * Deliveries found in the data store for phoneNumbers, at most one per number; onDeliveries
     * replaces entries in place but never adds any.
     */
    ArrayList<MessageDelivery> deliveries;
    /**
     * Latest entry of deliveries; its deliveryVia decides whether chat or invite is shown and
     * which options a chat click offers.
     */
    MessageDelivery delivery;
    /**
     * Options collected by the last chat click; onListItemSelected indexes it with the item id
     * that showDeliveryChooser set to the list position.
     */
    List<MessageDelivery> deliveryOptions;
    User user;
    /**
     * Ids returned by the contact handler for pending requests, matched in responseListener; 0
     * means nothing pending, and onResume resets all three.
     */
    int inviteRequestId;
    int blockRequestId;
    int unblockRequestId;
    /**
     * Host activity, cast in onAttach; supplies the lookup key through getName and the id for the
     * edit URI through getCreated.
     */
    ContactSource host;
    /**
     * Created once in onCreate; added to the contact handler in onResume and removed in onPause,
     * so responses arrive only while resumed.
     */
    private MessagingCallbacks responseListener;
    private Button chatButton;
    private Button editButton;
    private Button inviteButton;
    /**
     * Wraps the inflated root and shows the avatar; built last in onCreateView, so it exists
     * before any load result.
     */
    private AvatarHelper contactView;
    /**
     * Block and unblock share one place in the layout; updateBlockButtons shows at most one of
     * them.
     */
    private TextView blockButton;
    private TextView unblockButton;
    /**
     * Created on the first confirmed invite; onPause unregisters it and sets it back to null.
     */
    BroadcastReceiver smsSentReceiver;
    /**
     * The running load; onPause cancels it and clearLoadTask drops the reference.
     */
    ContactListTask loadTask;
    /**
     * True between onPause and onResume; onContactLoaded checks it and does not touch views after
     * the fragment has paused.
     */
    boolean paused;

    // Loads the contact, its deliveries and its messaging contact in the background.
    // Returns null when there is no user or contact, or when the task was cancelled.
    static List loadContactData(AsyncTask task, String lookupKey, boolean refresh) {
        List<Object> result = null;
        User currentUser = UserService.getCurrentUser();
        if (currentUser != null) {
            // A missing record or an already cancelled task skips all the work, leaving result
            // null.
            AddressBookContact data = MessagingManager.getContactHandler().getContact(lookupKey, null);
            if (data != null && !task.isCancelled()) {
                // The same list is returned at index 2 and later passed to lookupContacts, so its
                // order and size matter downstream.
                ArrayList<String> numbers = data.collectPhoneNumbers(new ArrayList<String>());
                ArrayList<MessageDelivery> found = new ArrayList<>();
                for (String number : numbers) {
                    // Checked once per number, so cancelling stops the loop between data-store
                    // reads instead of after all of them.
                    if (task.isCancelled()) {
                        return null;
                    }
                    // An empty number throws instead of being skipped, and the exception leaves
                    // the background call.
                    if (TextUtils.isEmpty(number)) {
                        throw new IllegalArgumentException("Mobile number cannot be null or empty.");
                    }
                    // The context is read again for each number, and a null context throws
                    // IllegalStateException.
                    Context context = MessagingManager.getInstance().context;
                    if (context == null) {
                        throw new IllegalStateException("Context is null, initialize AppManager first");
                    }
                    // Numbers with no stored delivery are skipped, so found can be shorter than
                    // numbers; for example, three numbers with two stored deliveries give sizes 3
                    // and 2, which onContactLoaded treats as incomplete.
                    MessageDelivery numberDelivery = MainActivity.getDataStore(context).getDelivery(number);
                    if (numberDelivery != null) {
                        found.add(numberDelivery);
                    }
                }

                // When no latest delivery comes back, no messaging contact is looked up and index
                // 5 of the result is null.
                MessageDelivery latest = MessageDelivery.latestDelivery(found);
                Contact messagingContact;
                if (latest != null) {
                    String msisdn = latest.mobileNumber;
                    Context context = MessagingManager.getInstance().context;
                    if (context == null) {
                        throw new IllegalStateException("Context is null, initialize AppManager first");
                    }
                    // An empty number on the chosen delivery throws rather than yielding a null
                    // contact.
                    if (TextUtils.isEmpty(msisdn)) {
                        throw new IllegalArgumentException("msisdn cannot be null or empty");
                    }
                    messagingContact = MainActivity.getDataStore(context).findContact(msisdn);
                } else {
                    messagingContact = null;
                }

                // The order of the entries is read back by onContactLoaded
                result = new ArrayList<>();
                // Indices: 0 user, 1 address-book record, 2 numbers, 3 found deliveries, 4 refresh
                // flag, 5 messaging contact or null, 6 latest delivery or null.
                result.add(currentUser);
                result.add(data);
                result.add(numbers);
                result.add(found);
                result.add(Boolean.valueOf(refresh));
                result.add(messagingContact);
                result.add(latest);
            }
        }
        return result;
    }

    // Applies the result of loadContactData to the fragment.
    static void onContactLoaded(ContactFragment fragment, List result) {
        // Once paused, the views may be gone, so the result is dropped; onResume starts a fresh
        // load anyway.
        if (fragment.paused) {
            return;
        }

        // A null result means no user, no contact or a cancelled task, and showing that case is
        // left to the host's refresh.
        if (result == null) {
            fragment.host.refresh();
            return;
        }

        fragment.user = (User) result.get(0);
        fragment.contactData = (AddressBookContact) result.get(1);
        fragment.phoneNumbers = (ArrayList<String>) result.get(2);
        fragment.deliveries = (ArrayList<MessageDelivery>) result.get(3);
        // Unboxed refresh flag. True comes from onResume, false from a reload after a handler
        // response.
        boolean refresh = (Boolean) result.get(4);
        fragment.contact = (Contact) result.get(5);
        fragment.delivery = (MessageDelivery) result.get(6);
        ContactService handler = MessagingManager.getContactHandler();
        // Fewer deliveries than numbers, for example 2 numbers and 1 delivery, means at least one
        // number is unknown.
        if (fragment.phoneNumbers.size() > fragment.deliveries.size()) {
            // Some numbers have no known delivery yet
            if (refresh) {
                // Progress stays visible while the lookup runs. Its id goes into inviteRequestId,
                // so the response, success or failure, triggers refreshContact(false). That second
                // pass takes the non-refresh branch and cannot request again.
                fragment.setProgressVisible(true);
                fragment.inviteRequestId = handler.lookupContacts(fragment.phoneNumbers);
            } else {
                // Without refresh (the pass after a lookup response) the known data is shown and
                // the user is told the delivery is still unknown.
                fragment.populateViews();
                fragment.updateInviteButtons();
                fragment.updateBlockButtons();
                fragment.setProgressVisible(false);
                fragment.showMessageDialog(R.string.app_dialog_contact_delivery_unknown);
            }
        } else {
            fragment.populateViews();
            fragment.updateInviteButtons();
            fragment.updateBlockButtons();
            fragment.setProgressVisible(false);
            // All numbers have deliveries, but a refresh still asks for a lookup; its id is not
            // stored, so responseListener starts no reload for it. With no numbers, no request is
            // sent.
            if (refresh && fragment.phoneNumbers.size() > 0) {
                handler.lookupContacts(fragment.phoneNumbers);
            }
        }
    }

    /**
     * Drops the fragment's reference to its load task; the return value is always null.
     */
    static ContactListTask clearLoadTask(ContactFragment fragment) {
        fragment.loadTask = null;
        return null;
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The activity must implement ContactSource, otherwise the cast throws ClassCastException
        // on attach.
        host = (ContactSource) activity;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        responseListener = new MessagingCallbacks() {
            @Override
            public final void onResponse(final AppResponse response) {
                // A retryable error that makes App restart the app ends handling here, with no
                // toast and no reload.
                if (response.isRetryableError() && App.restartIfNeeded()) {
                    return;
                }

                if (response.isOk()) {
                    // A finished lookup reloads without refresh, so a contact that is still
                    // incomplete shows the unknown-delivery dialog instead of starting another
                    // lookup.
                    if (response.hasCode(inviteRequestId)) {
                        inviteRequestId = 0;
                        refreshContact(false);
                    } else if (response.hasCode(blockRequestId)) {
                        blockRequestId = 0;
                        refreshContact(false);
                        Toast.makeText(getActivity(), getString(R.string.app_toast_contact_blocked), Toast.LENGTH_SHORT).show();
                    } else if (response.hasCode(unblockRequestId)) {
                        unblockRequestId = 0;
                        refreshContact(false);
                        Toast.makeText(getActivity(), getString(R.string.app_toast_contact_unblocked), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // A failed lookup also reloads with refresh false, which takes the view out of
                    // its progress state.
                    if (response.hasCode(inviteRequestId)) {
                        inviteRequestId = 0;
                        refreshContact(false);
                    } else if (response.hasCode(blockRequestId)) {
                        blockRequestId = 0;
                        Toast.makeText(getActivity(), getString(R.string.app_toast_contact_blocking_failed), Toast.LENGTH_SHORT).show();
                    } else if (response.hasCode(unblockRequestId)) {
                        unblockRequestId = 0;
                        Toast.makeText(getActivity(), getString(R.string.app_toast_contact_unblocking_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public final void onDeliveries(final List<MessageDelivery> deliveryList) {
                // Ignore updates until the contact's deliveries are loaded
                if (deliveries == null) return;

                boolean updated = false;
                for (MessageDelivery d: deliveryList) {
                    // Only deliveries already in the list are replaced; unknown ones are ignored,
                    // so the size comparison in onContactLoaded is not affected.
                    int i = deliveries.indexOf(d);
                    if (i != -1) {
                        // Replace the stored delivery with the updated one
                        deliveries.set(i, d);
                        updated = true;
                    }
                }

                if (updated) {
                    // Re-evaluate the delivery and update the UI
                    delivery = MessageDelivery.latestDelivery(deliveries);
                    populateViews();
                    updateInviteButtons();
                    updateBlockButtons();
                }
            }
        };
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                   final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.contact_fragment, container, false);
        chatButton = (Button) root.findViewById(R.id.button_chat);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Evaluate delivery options
                DeliveryType deliveryVia = DeliveryType.UNKNOWN;
                int count = 0;
                if (delivery != null) {
                    // Options are the deliveries with the same deliveryVia as the latest one; for
                    // example, latest via SMS with deliveries [IP, SMS, SMS] gives two options and
                    // opens the chooser.
                    deliveryVia = delivery.deliveryVia;
                    deliveryOptions = MessageDelivery.collectByVia(deliveries, new ArrayList<MessageDelivery>(), deliveryVia);
                    count = deliveryOptions.size();
                }

                // No options, or an unknown route, shows the unknown-delivery dialog; only a known
                // route is then checked for NOT_ALLOWED.
                if (count == 0 || deliveryVia == DeliveryType.UNKNOWN) {
                    showMessageDialog(R.string.app_dialog_contact_delivery_unknown);
                } else if (deliveryVia == DeliveryType.NOT_ALLOWED) {
                    showMessageDialog(R.string.app_dialog_conversation_create_not_allowed);
                } else {
                    // If there is more than one delivery option, provide a dialog
                    // for the user to select an option (by number)
                    if (count == 1) {
                        startConversation(deliveryOptions.get(0));
                    } else {
                        showDeliveryChooser(deliveryOptions);
                    }
                }
            }
        });

        // The edit button belongs to the activity layout, not to this fragment's view, and stays
        // hidden until setProgressVisible(false).
        editButton = (Button) getActivity().findViewById(R.id.action_button);
        editButton.setText(R.string.app_button_edit);
        editButton.setVisibility(View.GONE);

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                Intent intent = new Intent(Intent.ACTION_EDIT);
                // getLookupUri takes a contact id and a lookup key; host.getCreated() supplies the
                // id and host.getName() the key.
                intent.setDataAndType(ContactsContract.Contacts.getLookupUri(host.getCreated(), host.getName()),
                                      ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                // Asks the contacts editor to close itself after saving, returning here, where
                // onResume reloads the edited contact.
                intent.putExtra("finishActivityOnSaveCompleted", true);
                // A failure to start the editor, for example when no app handles the intent, is
                // ignored silently.
                try {
                    getActivity().startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });

        inviteButton = (Button) root.findViewById(R.id.button_invite);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Result codes 0 and 3 show the permission error toast, 2 returns silently, and
                // any other value goes on to the confirmation dialog.
                switch (MainActivity.checkPermission(getActivity(), Manifest.permission.SEND_SMS, 0)) {
                    case 0:
                    case 3:
                        Toast.makeText(getActivity(), getString(R.string.app_invite_permission_error),
                                       Toast.LENGTH_SHORT).show();
                        return;

                    case 2:
                        // Nothing to do
                        return;

                    default:
                        break;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.app_dialog_invite_message);
                builder.setPositiveButton(R.string.app_button_send, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        // With no current user the confirm button does nothing, since the sender
                        // name comes from the user.
                        if (user != null) {
                            // The receiver is created once and reused on later sends until onPause
                            // clears it.
                            if (smsSentReceiver == null) {
                                smsSentReceiver = new BroadcastReceiver() {
                                    @Override
                                    public final void onReceive(final Context context, final Intent intent) {
                                        // RESULT_OK from the SMS broadcast means the message was
                                        // sent; any other result code shows the failure toast.
                                        switch (getResultCode()) {
                                            case Activity.RESULT_OK:
                                                Toast.makeText(getActivity(),
                                                               getString(R.string.app_invite_sent),
                                                               Toast.LENGTH_SHORT).show();
                                                break;
                                            default:
                                                Toast.makeText(getActivity(),
                                                               getString(R.string.app_invite_failed),
                                                               Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    }
                                };
                            }

                            try {
                                // Registered before sending, so the broadcast fired through the
                                // pending intent reaches the receiver.
                                getActivity().registerReceiver(smsSentReceiver, new IntentFilter("SMS_SENT"));
                                SmsManager smsManager = SmsManager.getDefault();
                                // Sender name: first and last name, else the user's number
                                StringBuilder name = new StringBuilder();
                                if (!TextUtils.isEmpty(user.firstName)) {
                                    name.append(user.firstName);
                                }
                                if (!TextUtils.isEmpty(user.lastName)) {
                                    if (name.length() > 0) {
                                        name.append(" ");
                                    }
                                    name.append(user.lastName);
                                }
                                if (name.length() == 0 && user.mobileNumber != null) {
                                    name.append(user.mobileNumber);
                                }
                                // The sender name is filled into the invite template through
                                // String.format.
                                String text = String.format(getString(R.string.app_invite_sms_content), name.toString());
                                // The system broadcasts this intent once the send completes, which
                                // runs the receiver's result-code check.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0,
                                                                                         new Intent("SMS_SENT"),
                                                                                         0);
                                // The invite goes only to the contact's primary number, in a
                                // single text message.
                                smsManager.sendTextMessage(contactData.getPrimaryNumber(), null, text, pendingIntent, null);
                            } catch (Exception ex) {
                                Toast.makeText(getActivity(),
                                               getString(R.string.app_invite_failed),
                                               Toast.LENGTH_SHORT).show();
                                StringBuilder buffer = new StringBuilder().append("sendInviteSMS: ").append(ex.toString());
                            }
                        }
                    }
                });
                builder.setNegativeButton(R.string.app_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        // User cancelled the dialog
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // User cancelled the dialog
                    }
                });

                // Create and show the AlertDialog
                builder.show();
            }
        });

        blockButton = (TextView) root.findViewById(R.id.block_contact);
        unblockButton = (TextView) root.findViewById(R.id.unblock_contact);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.app_dialog_block_contact);
                builder.setPositiveButton(R.string.app_button_block, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        ContactService handler = MessagingManager.getContactHandler();
                        // The block button is visible only when contact is non-null, which guards
                        // the userId read; the stored id lets the response show the right toast.
                        blockRequestId = handler.blockUser(contact.userId, true);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.app_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        unblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.app_dialog_unblock_contact);
                builder.setPositiveButton(R.string.app_button_unblock, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        ContactService handler = MessagingManager.getContactHandler();
                        // The same handler call with false unblocks, and its id is kept apart so
                        // the response picks the unblock toasts.
                        unblockRequestId = handler.blockUser(contact.userId, false);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.app_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        contactView = new AvatarHelper(root);
        return root;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Set first, so a load result that arrives during the rest of the pause is ignored.
        paused = true;

        ContactService listener = MessagingManager.getContactHandler();
        // Responses stop arriving while paused; onResume clears the pending ids, since any answers
        // were missed.
        listener.removeListener(responseListener);

        if (smsSentReceiver != null) {
            getActivity().unregisterReceiver(smsSentReceiver);
            smsSentReceiver = null;
        }

        if (loadTask != null) {
            // The task is cancelled with interruption allowed; loadContactData notices it through
            // isCancelled.
            loadTask.cancel(true);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // When the app restarts, nothing is registered or loaded on this instance.
        if (App.restartIfNeeded()) return;

        paused = false;
        // Responses received while paused were never delivered, so old ids are cleared before new
        // requests.
        inviteRequestId = blockRequestId = unblockRequestId = 0;

        MessagingManager.getContactHandler().addListener(responseListener);

        // Refresh is true here, so numbers without a delivery trigger a lookup.
        refreshContact(true);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 16 matches startConversation; the new conversation opens in ChatActivity
        // and this activity finishes, so back does not return to it.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            String conversationId = data.getStringExtra("conversationid");
            Intent intent = ChatActivity.createIntent(getActivity(), conversationId, false);
            startActivity(intent);
            getActivity().finish();
        }
    }

    @Override
    public final void onListItemSelected(final ListDialogItem item, final String title, final int extraInt, final String extraString) {
        // The item id is the position given by showDeliveryChooser; the bounds check skips an id
        // outside the current options.
        if (deliveryOptions != null) {
            if (item.id < deliveryOptions.size()) {
                startConversation(deliveryOptions.get(item.id));
            }
        }
    }

    /**
     * Shows a message with a close button; closing or cancelling only dismisses the dialog.
     */
    private void showMessageDialog(int stringResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(stringResId);
        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Nothing to do
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User cancelled the dialog
            }
        });

        builder.show();
    }

    @SuppressLint("NewApi")
    private void refreshContact(boolean refresh) {
        String lookupKey = host.getName();
        // A spinner appears only when the lookup key differs from the shown contact's; on the
        // first load or a same-contact reload the current view stays until the result arrives.
        if (contactData != null && contactData.lookupKey.equals(lookupKey) == false) {
            // Show an indeterminate progress wheel due to changing contacts.
            setProgressVisible(true);
        }

        // The task takes string parameters, so the flag travels as "true" or "false".
        String forceRefresh = refresh ? "true" : "false";
        loadTask = new ContactListTask(this, (byte) 0);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { lookupKey, forceRefresh });
    }

    private void showDeliveryChooser(List<MessageDelivery> deliveries) {
        Resources r = getResources();
        ArrayList<ListDialogItem> items = new ArrayList<>();
        int count = deliveries.size();
        // Each row's id is its position, 0 to count-1, and its text is the delivery's mobile
        // number.
        for (int i = 0; i < count; i++) {
            MessageDelivery deliveryOption = deliveries.get(i);
            items.add(new ListDialogItem(i, deliveryOption.mobileNumber));
        }

        String title = r.getString(R.string.app_title_select_number);
        ListDialogFragment dialog = ListDialogFragment.newInstance(items, title, 0, contactData.lookupKey);
        // The fragment is set as target, the usual way a dialog fragment reaches its caller, here
        // through onListItemSelected.
        dialog.setTargetFragment(this, 0);
        dialog.show(getActivity().getSupportFragmentManager(), "list_dialog");
    }

    private void startConversation(MessageDelivery deliveryOption) {
        ArrayList<Contact> contacts = new ArrayList<>();
        // The conversation is created for one Contact made from the address-book names and the
        // chosen delivery's number.
        contacts.add(new Contact(contactData.givenName, contactData.familyName, deliveryOption.mobileNumber));
        Intent intent = new Intent(getActivity(), CreateConversationActivity.class);
        intent.putExtra("contacts", contacts);
        // Request code 16 is checked in onActivityResult to open the created conversation.
        startActivityForResult(intent, 16);
    }

    final void setProgressVisible(boolean visible) {
        // Needs the fragment's view, so it is called only after onCreateView.
        ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progressbar);
        if (visible) {
            inviteButton.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        } else {
            // Hiding progress shows only the edit button; updateInviteButtons decides between chat
            // and invite.
            editButton.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }

    final void updateInviteButtons() {
        DeliveryType deliveryVia = DeliveryType.UNKNOWN;
        if (delivery != null) {
            deliveryVia = delivery.deliveryVia;
        }

        // IP or SMS delivery shows chat; any other route, including no delivery, UNKNOWN or
        // NOT_ALLOWED, shows invite.
        if (deliveryVia == DeliveryType.IP || deliveryVia == DeliveryType.SMS) {
            inviteButton.setVisibility(View.GONE);
            chatButton.setVisibility(View.VISIBLE);
        } else {
            inviteButton.setVisibility(View.VISIBLE);
            chatButton.setVisibility(View.GONE);
        }
    }

    final void updateBlockButtons() {
        // Without a messaging contact neither button is shown
        if (contact == null) {
            blockButton.setVisibility(View.GONE);
            unblockButton.setVisibility(View.GONE);
        } else {
            // A blocked contact offers only unblock, and an unblocked one offers only block.
            if (contact.blocked) {
                blockButton.setVisibility(View.GONE);
                unblockButton.setVisibility(View.VISIBLE);
            } else {
                blockButton.setVisibility(View.VISIBLE);
                unblockButton.setVisibility(View.GONE);
            }
        }
    }

    final void populateViews() {
        // Initialize the contact view
        host.setName(contactData.getDisplayName());
        getActivity().findViewById(R.id.avatar);
        String avatarUrl = null;
        // The address-book photo wins. Without it, the messaging contact's avatar url is used, or
        // null when there is no messaging contact.
        if (contactData.photoUri != null) {
            contactView.showAvatar(getActivity(), contactData.photoUri.toString());
        } else {
            if (contact != null) {
                avatarUrl = contact.avatarUrl;
            }
            contactView.showAvatar(getActivity(), avatarUrl);
        }

        // Add rows for phone numbers, e-mail addresses and websites
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.field_layout);
        // Rows are cleared first, so repeated calls from onContactLoaded and onDeliveries do not
        // duplicate them.
        layout.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Rows appear grouped in this order: phones, then e-mail addresses, then websites.
        addFieldRows(layout, inflater, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        addFieldRows(layout, inflater, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        addFieldRows(layout, inflater, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
    }

    private void addFieldRows(LinearLayout layout, LayoutInflater inflater, String mimeType) {
        ArrayList<AddressBookField> fields = new ArrayList<>();
        contactData.collectFields(mimeType, fields);
        // Walks every field of the record and keeps only those whose mimeType equals the requested
        // one.
        for (final AddressBookField field: contactData.fields) {
            // Inflated without attaching; the row is added to the layout only inside a matching
            // type branch.
            final View childView = inflater.inflate(R.layout.contact_field, layout, false);
            if (field.mimeType.equals(mimeType) == false) {
                continue;
            }

            // If it is a phone, add a button to dial the number
            if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                ImageButton button = (ImageButton) childView.findViewById(R.id.button);
                button.setImageResource(R.drawable.phone_icon);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        try {
                            // ACTION_DIAL opens the dialer with the number filled in and does not
                            // place the call; a missing handler is ignored.
                            Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + field.secondValue));
                            startActivity(i);
                        } catch (Exception ignored) {
                        }
                    }
                });

                TextView text = (TextView) childView.findViewById(R.id.label);
                // A custom label is shown as given; otherwise the platform's label resource for
                // the phone type is used.
                if (field.label != null) {
                    // Set the text displayed for this item
                    text.setText(field.label);
                } else {
                    // Set the text displayed for this item
                    text.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(field.type));
                }

                text = (TextView) childView.findViewById(R.id.value);
                text.setText(field.firstValue);
                layout.addView(childView);
            }

            // If it is an email, add a button to send an email
            if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                ImageButton button = (ImageButton) childView.findViewById(R.id.button);
                button.setImageResource(R.drawable.email_icon);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        try {
                            Intent email = new Intent(Intent.ACTION_SENDTO,
                                                      Uri.parse("mailto:" + field.secondValue));
                            startActivity(email);
                        } catch (Exception ignored) {
                        }
                    }
                });

                TextView text = (TextView) childView.findViewById(R.id.label);
                // The label starts with the e-mail title string, followed directly by the custom
                // label or the type's label, with no separator added here.
                StringBuilder buffer = new StringBuilder(getResources().getString(R.string.app_title_email));
                if (field.label != null) {
                    // Set the text displayed for this item
                    buffer.append(field.label);
                } else {
                    // Set the text displayed for this item
                    int resId = ContactsContract.CommonDataKinds.Email.getTypeLabelResource(field.type);
                    buffer.append(getResources().getString(resId));
                }
                text.setText(buffer.toString());

                text = (TextView) childView.findViewById(R.id.value);
                text.setText(field.secondValue);
                layout.addView(childView);
            }

            // If it is a web address, add a button to launch a browser
            if (mimeType.equals(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)) {
                ImageButton button = (ImageButton) childView.findViewById(R.id.button);
                button.setImageResource(R.drawable.web_icon);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        String url = field.secondValue;
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } catch (Exception ignored) {
                        }
                    }
                });

                TextView text = (TextView) childView.findViewById(R.id.label);
                // Website rows show only the web-page title as their label, without the field's
                // own label or type.
                StringBuilder buffer = new StringBuilder(getResources().getString(R.string.app_title_web_page));
                text.setText(buffer.toString());

                text = (TextView) childView.findViewById(R.id.value);
                text.setText(field.secondValue);
                layout.addView(childView);
            }
        }
    }
}
