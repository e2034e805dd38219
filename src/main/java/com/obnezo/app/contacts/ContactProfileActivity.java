/*
 * Shows one contact's profile and lets the user dial the number, start a conversation, or block or
 * unblock the contact. Each resume registers a response listener with the contact handler and
 * starts a ContactProfileLoadTask for contactId. The static loadContact performs the lookup and
 * returns [current user, contact], and onContactLoaded stores that contact and calls updateViews,
 * which decides which buttons are visible. Block and unblock requests are matched to their
 * responses through blockRequestId and unblockRequestId, and a successful one reloads the contact.
 * onPause sets paused, unregisters the listener and cancels the load, so late results are dropped.
 */
package com.obnezo.app.contacts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.conversations.CreateConversationActivity;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.AvatarHelper;
import unnamed.ContactProfileLoadTask;
import unnamed.MessagingCallbacks;
import unnamed.MessagingManager;
import unnamed.UserService;

public class ContactProfileActivity extends AppCompatActivity {
    
    /**
     * Toolbar title; overwritten with the contact's full name once loaded and kept in saved state.
     */
    private String title;

    /**
     * Contact id string; it is also compared against Contact.userId when contact lists arrive in
     * onContacts.
     */
    String contactId;

    /**
     * Null until a load succeeds. Every action button stays hidden until updateViews runs with a
     * non-null contact, so click handlers can read it.
     */
    Contact contact;

    private AvatarHelper avatarHelper;
    
    private Button chatButton;

    private Button actionButton;

    private TextView blockButton;

    private TextView unblockButton;

    private MessagingCallbacks responseListener;
    
    private ContactProfileLoadTask loadTask;

    /**
     * Starts true, so a load result delivered before the first onResume is ignored.
     */
    private boolean paused = true;

    /**
     * Id of the pending block request, or 0 when none; matched against incoming responses in
     * onResponse.
     */
    int blockRequestId;
    
    int unblockRequestId;

    /**
     * Loads the current user and the contact with the given id in the background.
     * Returns a list of [user, contact], or null if either is unavailable or the task was cancelled.
     */
    public static List loadContact(AsyncTask task, String contactId) {

        // The exceptions below are reached only when a current user exists. With no user, null is
        // returned without checking contactId.
        List list = null;
        User user = UserService.getCurrentUser();
        if (user != null) {
            Context context = MessagingManager.getInstance().context;
            if (context == null) {
                throw new IllegalStateException("Context is null, initialize AppManager first");
            }
            if (TextUtils.isEmpty(contactId)) {
                throw new IllegalArgumentException("contactId cannot be null or empty.");
            }
            Contact loadedContact = MainActivity.getContactStore(context).getContact(contactId);
            // Cancellation is checked after the lookup, so a task cancelled by onPause yields null
            // even if the contact was found.
            if (loadedContact != null && !task.isCancelled()) {
                list = new ArrayList<>();
                list.add(user);
                list.add(loadedContact);
            }
        }
        return list;
    }

    public static void onContactLoaded(ContactProfileActivity activity, List list) {

        // While paused, results are dropped entirely, so a late load neither updates views nor
        // finishes the activity.
        if (!activity.paused) {
            // Null covers no user, a missing contact or a cancelled task; each shows the failure
            // toast and closes the screen.
            if (list == null) {
                Toast.makeText(activity, activity.getString(R.string.app_dialog_contact_failed), Toast.LENGTH_SHORT).show();
                activity.finish();
            } else {
                list.get(0);
                // Index 1 is the contact, matching the [user, contact] order built by loadContact.
                activity.contact = (Contact) list.get(1);
                activity.updateViews();
                // The progress bar is hidden only after the views have been filled.
                activity.findViewById(R.id.progressbar).setVisibility(View.GONE);
            }
        }
    }

    public static ContactProfileLoadTask clearLoadTask(ContactProfileActivity activity) {

        // Drops the task reference so onPause has nothing to cancel; the return value is always
        // null.
        activity.loadTask = null;
        return null;
    }

    public static Intent createIntent(Context context, String contactName, String contactId) {

        Intent intent = new Intent(context, ContactProfileActivity.class);
        intent.putExtra("title", contactName);
        // Here "contact_id" carries a String, unlike the long stored under the same key in
        // ContactActivity.
        intent.putExtra("contact_id", contactId);
        return intent;
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.contact_profile_activity);
        
        // Saved state is used when it has "contact_id", which onSaveInstanceState always writes.
        if (savedInstanceState != null && savedInstanceState.containsKey("contact_id")) {
            title = savedInstanceState.getString("title");
            contactId = savedInstanceState.getString("contact_id");
        } else {
            Intent intent = getIntent();
            title = intent.getStringExtra("title");
            contactId = intent.getStringExtra("contact_id");
        }
        
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        setSupportActionBar(toolbar);

        // Action views start hidden; updateViews reveals the applicable ones after the contact
        // loads.
        actionButton = (Button) findViewById(R.id.action_button);
        actionButton.setVisibility(View.GONE);

        chatButton = (Button) findViewById(R.id.button_chat);
        chatButton.setVisibility(View.GONE);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                ArrayList<Contact> contacts =new ArrayList<Contact>();
                contacts.add(contact);

                Intent intent = new Intent(ContactProfileActivity.this, CreateConversationActivity.class);
                intent.putExtra("contacts", contacts);
                // Request code 16 is matched in onActivityResult to open the created conversation.
                startActivityForResult(intent, 16);
            }
        });

        blockButton = (TextView) findViewById(R.id.block_contact);
        blockButton.setVisibility(View.GONE);
        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContactProfileActivity.this);

                dialogBuilder.setMessage(R.string.app_dialog_block_contact);

                dialogBuilder.setPositiveButton(R.string.app_button_block,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                Contact userContact = contact;
                                // Storing the returned id lets onResponse recognise this request's
                                // reply; true asks the handler to block.
                                blockRequestId = MessagingManager.getContactHandler().blockUser(userContact.userId, true);

                                dialog.dismiss();
                            }
                        });

                dialogBuilder.setNegativeButton(R.string.app_button_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {

                                dialog.dismiss();
                            }
                        });

                dialogBuilder.show();
            }
        });
        
        unblockButton = (TextView) findViewById(R.id.unblock_contact);
        unblockButton.setVisibility(View.GONE);
        unblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ContactProfileActivity.this);

                dialogBuilder.setMessage(R.string.app_dialog_unblock_contact);

                dialogBuilder.setPositiveButton(R.string.app_button_unblock,
                                             new DialogInterface.OnClickListener() {

                                                 @Override
                                                 public final void onClick(DialogInterface dialog, int which) {

                                                     Contact userContact =contact;
                                                     // The same handler call with false requests an
                                                     // unblock; its id is tracked separately.
                                                     unblockRequestId = MessagingManager.getContactHandler().blockUser(userContact.userId, false);

                                                     dialog.dismiss();
                                                 }
                                             });

                dialogBuilder.setNegativeButton(R.string.app_button_cancel,
                                             new DialogInterface.OnClickListener() {

                                                 @Override
                                                 public final void onClick(DialogInterface dialog, int which) {

                                                     dialog.dismiss();
                                                 }
                                             });

                dialogBuilder.show();
            }
        });
        
        avatarHelper = new AvatarHelper(ContactProfileActivity.this);

        responseListener = new MessagingCallbacks() {
            @Override
            public final void onResponse(AppResponse appResponse) {

                // A response is handled unless it is a retryable error and restartIfNeeded returns
                // true. For example, a retryable error while no restart is needed is still
                // reported as a failure toast.
                if (!appResponse.isRetryableError() || !App.restartIfNeeded()) {
                    if (appResponse.hasCode(blockRequestId)) {
                        // Clearing the id once its response arrives stops later responses from
                        // being matched to this request.
                        blockRequestId = 0;
                        if (appResponse.isOk()) {
                            // Reloading refreshes the contact's blocked flag, which decides
                            // whether block or unblock is shown.
                            startLoadingContact();
                            Toast.makeText(ContactProfileActivity.this,
                                           getString(R.string.app_toast_contact_blocked),
                                           Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ContactProfileActivity.this,
                                           getString(R.string.app_toast_contact_blocking_failed),
                                           Toast.LENGTH_SHORT).show();
                        }
                    } else if (appResponse.hasCode(unblockRequestId)) {
                        unblockRequestId = 0;
                        if (appResponse.isOk()) {
                            startLoadingContact();
                            Toast.makeText(ContactProfileActivity.this,
                                           getString(R.string.app_toast_contact_unblocked),
                                           Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ContactProfileActivity.this,
                                           getString(R.string.app_toast_contact_unblocking_failed),
                                           Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            @Override
            public final void onContacts(List<Contact> contacts) {
                
                // Only the first contact whose userId equals contactId replaces the shown contact.
                // Lists without it change nothing.
                for (Contact userContact : contacts) {
                    if (userContact.userId.equals(contactId)) {
                        contact = userContact;
                        updateViews();
                        break;
                    }
                }
            }
        };
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();

        // Setup runs only when no restart was triggered; otherwise paused stays true.
        if (!App.restartIfNeeded()) {
            paused = false;
            // Pending ids are reset because the listener was removed during the pause and those
            // replies were never delivered.
            blockRequestId = 0;
            unblockRequestId = 0;
            MessagingManager.getContactHandler().addListener(responseListener);
            // The contact is reloaded on every resume, so changes made elsewhere show up.
            startLoadingContact();
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        paused = true;
        // Mirrors the addListener in onResume so responses stop reaching a paused screen.
        MessagingManager.getContactHandler().removeListener(responseListener);

        if (loadTask != null) {
            // cancel(true) makes loadContact's isCancelled check return null for an in-flight
            // lookup.
            loadTask.cancel(true);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putString("title", title);
        savedInstanceState.putString("contact_id", contactId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case 16:
                // On success the new conversation's id comes back under "conversationid"; the chat
                // opens and this profile closes.
                if (resultCode == RESULT_OK) {
                    Intent intent = ChatActivity.createIntent(ContactProfileActivity.this,
                                                              data.getStringExtra("conversationid"),
                                                              false);
                    startActivity(intent);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        
        FragmentManager currentFragmentManager = getSupportFragmentManager();
        
        // Back is passed on only when the fragment back stack is empty; otherwise it is consumed.
        if (currentFragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        final int id = item.getItemId();
        
        switch (id) {
            case android.R.id.home: {
                FragmentManager currentFragmentManager = getSupportFragmentManager();
                
                // The toolbar home button follows the same rule as back and always reports the
                // item handled.
                if (currentFragmentManager.getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                }
                
                return true;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    final void startLoadingContact() {

        // Replaces loadTask with a new task each call, so onPause cancels the most recent load.
        loadTask = new ContactProfileLoadTask(this, (byte) 0);
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queueing on the serial default.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { contactId });
    }

    final void updateViews() {
        
        // updateViews runs both after a load and from onContacts; with no contact, nothing
        // changes.
        if (contact == null) {
            return;
        }
        
        // Starting a conversation is offered only for contacts with a mobile number.
        if (contact.hasMobileNumber()) {
            chatButton.setVisibility(View.VISIBLE);
        } else {
            chatButton.setVisibility(View.GONE);
        }

        // The stored title is updated too, so saved state carries the loaded full name.
        title = contact.getFullName();
        getSupportActionBar().setTitle(title);

        findViewById(R.id.avatar);
        avatarHelper.showAvatar(ContactProfileActivity.this, contact.avatarUrl);


        View userInfoContainer = findViewById(R.id.field_layout);
        ImageButton phoneCallButton = (ImageButton) userInfoContainer.findViewById(R.id.button);
        phoneCallButton.setImageResource(R.drawable.phone_icon);
        phoneCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Re-checked at click time because onContacts or a reload may have replaced the
                // contact since the listener was set.
                if (contact != null && contact.hasMobileNumber()) {
                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.mobileNumber));
                    try {
                        startActivity(phoneIntent);
                    } catch (Exception e) {
                        // no dialer available; ignore
                    }
                }
            }
        });

        TextView userInfoTypeTextView = (TextView) userInfoContainer.findViewById(R.id.label);
        userInfoTypeTextView.setVisibility(View.VISIBLE);
        userInfoTypeTextView.setText(R.string.app_profile_mobile);

        TextView userInfoTextView = (TextView) userInfoContainer.findViewById(R.id.value);
        userInfoTextView.setText(contact.mobileNumber);

        // Block and unblock are offered only for contacts with a mobile number. The blocked flag
        // picks one: blocked=true shows only unblock, and false shows only block.
        if (contact != null && contact.hasMobileNumber()) {
            if (contact.blocked) {
                blockButton.setVisibility(View.GONE);
                unblockButton.setVisibility(View.VISIBLE);
            } else {
                blockButton.setVisibility(View.VISIBLE);
                unblockButton.setVisibility(View.GONE);
            }
        } else {
            blockButton.setVisibility(View.GONE);
            unblockButton.setVisibility(View.GONE);
        }
    }
}
