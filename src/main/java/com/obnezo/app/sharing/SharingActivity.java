/*
 * Share target screen that lists conversations, filtered by a search box, and sends content
 * received through a send or send-multiple intent to the conversation the user picks. Each resume
 * starts a SharingLoadTask, and updateItems replaces the list with a result unless the screen has
 * paused since. Tapping a row records the conversation id, then shows either a dialog leading to
 * app settings when no file permission is held or a confirmation whose ConfirmShareListener sends
 * the attachments and opens that chat. A failure to read or send the shared content shows a toast
 * and finishes the screen.
 */
package com.obnezo.app.sharing;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import unnamed.BasePermissionActivity;
import unnamed.ConversationCategory;
import unnamed.ConversationItem;
import unnamed.ConversationItemComparator;
import unnamed.ConversationService;
import unnamed.MessagingManager;
import unnamed.SearchBar;
import unnamed.SearchBarListener;
import unnamed.SharingAdapter;
import unnamed.SharingLoadTask;

public class SharingActivity extends BasePermissionActivity implements View.OnClickListener, SearchBarListener {
    /**
     * Full unfiltered list; the adapter is built on this object, and filterItems is given it as
     * the source on every query.
     */
    private List<ConversationItem> items = new ArrayList<>();
    private SharingAdapter adapter;

    /**
     * Starts true so that results arriving before the first resume are ignored.
     */
    private boolean paused = true;
    /**
     * Set on every row tap before a dialog is shown; sendAttachments and openTargetConversation
     * both use it.
     */
    String targetConversationId;
    private SearchBar searchBox;

    /**
     * Wraps each conversation as a NOT_FILTERED item carrying its last activity time; an empty
     * input gives an empty list.
     */
    public static List toConversationItems(List list) {
        List items = new ArrayList<ConversationItem>();
        for (Conversation c : (List<Conversation>)list) {
            final ConversationItem conversationItem = new ConversationItem(ConversationCategory.NOT_FILTERED, c, null, null, c.getLastActivityTime());
            items.add(conversationItem);
        }
        return items;
    }

    /**
     * Only the current intent's action decides: SEND reads one EXTRA_STREAM uri and SEND_MULTIPLE
     * a list of them, while any other action sends nothing and shows no error. A SEND with no
     * stream still calls sendAttachments with an empty list, which shows the error and finishes.
     */
    static void shareIntentContent(SharingActivity activity) {
        final Intent intent = activity.getIntent();
        final String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            final ArrayList<MessageAttachment> attachments = new ArrayList<>();
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                activity.addAttachment(attachments, imageUri);
            }
            activity.sendAttachments(attachments);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            activity.handleMultipleStreams(intent);
        }
    }

    /**
     * Clearing and refilling keeps the same list object the adapter was built on, and the filter
     * is reapplied with the current query so that a search typed before loading still applies.
     */
    public static void updateItems(SharingActivity activity, List items) {
        if (activity.paused == false) {
            if (items != null) {
                if (activity.items.isEmpty() == false) {
                    activity.items.clear();
                }
                activity.items.addAll(items);
                activity.adapter.notifyDataSetChanged();
                activity.adapter.filterItems(activity.searchBox.getQuery(), activity.items);
            }
        }
    }

    /**
     * Finishes after starting the chat so this screen does not stay open beneath it.
     */
    static void openTargetConversation(SharingActivity activity) {
        activity.startActivity(ChatActivity.createIntent(activity, activity.targetConversationId, false));
        activity.finish();
    }

    /**
     * Sorts the given list in place with ConversationItemComparator.
     */
    public static void sortConversations(List items) {
        Collections.sort(items, new ConversationItemComparator());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharing_activity);

        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_button_share);
            toolbar.setNavigationIcon(R.drawable.actionbar_back);
            setSupportActionBar(toolbar);
        }

        // A query saved in onSaveInstanceState is restored into the new search bar.
        final String searchQuery = (savedInstanceState != null) ? savedInstanceState.getString("search_text") : null;
        searchBox = new SearchBar(findViewById(R.id.search_box_layout), this, searchQuery);
        searchBox.resetHint();

        final RecyclerView listView = (RecyclerView)findViewById(android.R.id.list);
        if (listView != null) {
            listView.setLayoutManager(new LinearLayoutManager(this));
            adapter = new SharingAdapter(items);
            adapter.itemClickListener = this;
            listView.setAdapter(adapter);
        }
    }

    @NonNull
    @Override
    protected final String[] getRequiredPermissions() {
        // READ_EXTERNAL_STORAGE exists from Jelly Bean (API 16) on; older versions ask for write
        // access instead.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE } : new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes a later share use the newest intent, since
        // shareIntentContent reads getIntent.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (App.restartIfNeeded() == false) {
            paused = false;
            final SharingLoadTask task = new SharingLoadTask(this, (byte) 0);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    private void handleMultipleStreams(Intent intent) {
        final ArrayList<Uri> multipleUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        final ArrayList<MessageAttachment> attachments = new ArrayList<>();
        if (multipleUris != null) {
            for (Uri uri : multipleUris) {
                addAttachment(attachments, uri);
            }
        }
        sendAttachments(attachments);
    }

    private void addAttachment(ArrayList<MessageAttachment> attachments, Uri uri) {
        grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        final String mimeType = MainActivity.getMimeType(uri, this);
        // A uri whose type cannot be resolved shows the error and finishes, and it is left out of
        // the attachment list.
        if (mimeType == null) {
            showSharingError();
        } else {
            // For example, "image/png" is flagged as an image and "video/mp4" is not.
            final boolean isImage = mimeType.startsWith("image");
            attachments.add(MessageAttachment.createDataAttachment(mimeType, uri.toString(), isImage));
        }
    }

    final void sendAttachments(List<MessageAttachment> attachments) {
        // An empty list is treated as a failure, for example when no stream was readable, and so
        // is an IllegalArgumentException from the send.
        if (attachments.isEmpty() == false) {
            final ConversationService cs = MessagingManager.getMessageDeliveryHandler();
            try {
                cs.sendAttachments(targetConversationId, attachments);
            } catch (IllegalArgumentException e) {
                showSharingError();
            }
        } else {
            showSharingError();
        }
    }

    private void showSharingError() {
        Toast.makeText(this, R.string.app_sharing_error, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onClick(View view) {
        final RecyclerView listView = (RecyclerView)findViewById(android.R.id.list);
        if (listView != null) {
            // The layout position indexes adapter.getItems(), not the activity's full items list,
            // so the row under a filter maps correctly.
            final int position = listView.getChildLayoutPosition(view);
            final ConversationItem item = (ConversationItem) adapter.getItems().get(position);
            final Conversation conversation = item.conversation;
            // Stored before any dialog, so confirming in ConfirmShareListener sends to this
            // conversation.
            targetConversationId = conversation.conversationId;
            final String title = conversation.getTopic();
            // Either storage permission counts, covering whichever one getRequiredPermissions asks
            // for on the running version.
            final boolean hasFilePermission = MainActivity.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) || MainActivity.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasFilePermission == false) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(R.string.app_read_permission_missing_dialog);
                dialogBuilder.setPositiveButton(R.string.app_go_to_settings, new OpenSettingsListener(this));
                dialogBuilder.setNegativeButton(R.string.app_button_cancel, new CancelClickListener());
                dialogBuilder.show();
            } else {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                // The conversation topic fills the send-to format string, using the default
                // locale.
                final String dialogMessage = String.format(Locale.getDefault(), getString(R.string.app_send_to_fmt), title);
                dialogBuilder.setMessage(dialogMessage);
                dialogBuilder.setPositiveButton(R.string.app_confirm, new ConfirmShareListener(this));
                dialogBuilder.setNegativeButton(R.string.app_button_cancel, new CancelShareListener());
                dialogBuilder.show();
            }
        } else {
            showSharingError();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the query after recreation.
        outState.putString("search_text", searchBox.getQuery());
    }

    @Override
    public final void onQueryChanged(CharSequence value) {
        // Filtering always starts from the full list, so widening a query brings back rows hidden
        // earlier.
        adapter.filterItems(value.toString(), items);
    }

    @Override
    public final void onSearch() {
        // Submitting a search only hides the keyboard; filtering already happened in
        // onQueryChanged.
        MainActivity.hideKeyboard(SharingActivity.this);
    }

    @Override
    public final void reloadAll() {
        // Only hides the keyboard; the list itself is reloaded by the task started in onResume.
        MainActivity.hideKeyboard(SharingActivity.this);
    }
}
