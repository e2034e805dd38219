/*
 * Profile screen that shows the user's mobile number and names, lets the names be edited and
 * saved, and changes the avatar through the camera or the gallery. Each resume registers a
 * response listener, starts a ProfileLoadTask and resumes a camera or gallery request that was
 * waiting on permissions; pause undoes the listener and the task. Name saves and avatar uploads
 * keep the request code from the conversation handler in pendingNameRequest and
 * pendingAvatarRequest, which the listener classes read to refuse duplicates and match responses.
 * A picture returned by the media screen is held until onProfileLoaded receives a user, which
 * shows it and starts its upload.
 */
package com.obnezo.app.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.app.media.MediaHandlerActivity;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.AvatarHelper;
import unnamed.BasePermissionActivity;
import unnamed.ListDialogListener;
import unnamed.MessagingManager;
import unnamed.ProfileLoadTask;
import unnamed.UserListener;

public class ProfileActivity extends BasePermissionActivity implements ListDialogListener {
    /**
     * Set while a camera request waits on permissions; it is saved in the instance state so the
     * request is retried after recreation.
     */
    private boolean cameraPicRequested;
    private boolean galleryPicRequested;
    /**
     * Returned to the base class as the required permissions; reloadAll rebuilds it from the two
     * request flags.
     */
    private String[] permissions;
    private UserListener userListener;
    /**
     * Code of the unanswered name-save request, or 0 when there is none; it is set from createUser
     * and cleared by a matching response or by onResume.
     */
    int pendingNameRequest;
    /**
     * Code of the unanswered avatar upload, or 0; it is set in onProfileLoaded and cleared by a
     * matching response or by onResume.
     */
    int pendingAvatarRequest;
    /**
     * Set by onActivityResult and cleared in onPause; an upload starts only when both this and
     * pickedMimeType are non-null.
     */
    private Uri pickedUri;
    private String pickedMimeType;
    private ProfileLoadTask loadTask;
    /**
     * Null until onProfileLoaded stores a user; the save, Done and update handlers do nothing
     * while it is null.
     */
    User user;
    private AvatarHelper avatarHelper;
    /**
     * True between onPause and onResume; while it is true, onProfileLoaded ignores its result.
     */
    private boolean paused;

    /**
     * Ignores a user that is null or arrives after a pause. A picked picture is shown at once by
     * putting its local URI in avatarUrl, and it is uploaded only after showUser; the upload's
     * code then marks the avatar as busy.
     */
    public static void onProfileLoaded(ProfileActivity activity, User user) {
        if (!activity.paused && user != null) {
            activity.user = user;
            final boolean hasPickedResult = activity.pickedUri != null && activity.pickedMimeType != null;
            if (hasPickedResult) {
                user.avatarUrl = activity.pickedUri.toString();
            }
            activity.showUser(user, true);

            if (hasPickedResult) {
                activity.pendingAvatarRequest = MessagingManager.getConversationHandler().uploadAvatar(activity.pickedUri, activity.pickedMimeType);
            }
        }
    }

    /**
     * Drops the reference to the finished load task so that onPause has nothing to cancel; it
     * always returns null.
     */
    public static ProfileLoadTask clearLoadTask(ProfileActivity activity) {
        activity.loadTask = null;
        return null;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The request flags are restored before reloadAll so that the permission list matches a
        // request that was pending before recreation.
        cameraPicRequested = false;
        galleryPicRequested = false;
        if (savedInstanceState != null) {
            cameraPicRequested = savedInstanceState.getBoolean("camera_pic_requested", false);
            galleryPicRequested = savedInstanceState.getBoolean("gallery_pic_requested", false);
        }
        reloadAll();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        avatarHelper = new AvatarHelper(this);
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_userprofile);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        setSupportActionBar(toolbar);

        final Button saveBtn = (Button)findViewById(R.id.action_button);
        saveBtn.setText(R.string.app_button_save);
        saveBtn.setOnClickListener(new SaveClickListener(this));

        findViewById(R.id.top_avatar_layout).setOnClickListener(new AvatarClickListener(this));

        final EditText lastnameEdit = (EditText)findViewById(R.id.lastname_input);
        lastnameEdit.setOnEditorActionListener(new LastNameDoneListener(this));

        userListener = new ProfileUserListener(this);
    }

    // Permissions needed for a pending camera or gallery request
    private void reloadAll() {
        // Camera needs both camera and storage access. For example, with only galleryPicRequested
        // set the list holds just the storage permission, and with neither flag set it is empty.
        if (cameraPicRequested) {
            permissions = new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
        } else if (galleryPicRequested) {
            permissions = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
        } else {
            permissions = new String[]{  };
        }
    }

    @NonNull
    @Override
    protected final String[] getRequiredPermissions() {
        return permissions;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // The toolbar's back arrow behaves like the back key.
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.restartIfNeeded() == false) {
            // Codes from before the pause are dropped, because the listener was unregistered while
            // paused and their responses may have been missed.
            pendingNameRequest = 0;
            pendingAvatarRequest = 0;
            paused = false;

            MessagingManager.getConversationHandler().addListener(userListener);
            // The task is kept so that onPause can cancel it.
            loadTask = new ProfileLoadTask(this, (byte) 0);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // A gallery request is always retried, and the retry checks permissions again; a
            // camera request is retried only once storage permission is granted.
            if (galleryPicRequested) {
                requestGallery();
            } else if (cameraPicRequested) {
                if (MainActivity.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestCamera();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        MessagingManager.getConversationHandler().removeListener(userListener);
        // A pick that no profile load has used is discarded here; onActivityResult sets a new one
        // before the next resume.
        pickedUri = null;
        pickedMimeType = null;
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("camera_pic_requested", cameraPicRequested);
        outState.putBoolean("gallery_pic_requested", galleryPicRequested);
    }

    @Override
    public final void onListItemSelected(ListDialogItem item, String contactId, int conversationId, String conversationTopic) {
        switch (item.id) {
            // Types match the ListDialogItem ids built in AvatarClickListener.
            case 1:
                requestCamera();
                break;
            case 2:
                requestGallery();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 1 come from requestCamera and requestGallery; the result is ignored
        // unless both the "mimetype" and the "uri" extras are present.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                case 1:
                    final String mimeType = data.getStringExtra("mimetype");
                    final Uri pictureUri = data.getParcelableExtra("uri");
                    if (mimeType != null && pictureUri != null) {
                        pickedUri = pictureUri;
                        pickedMimeType = mimeType;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Copies the user's number and names into the views and shows the avatar from avatarUrl, which
     * may be a local picked URI. With reloadAll true, the avatar progress indicator is turned on
     * first.
     */
    final void showUser(User user, boolean reloadAll) {
        final TextView mobileNumberEdit = (TextView)findViewById(R.id.mobilenumber_text);
        final EditText firstNameEdit = (EditText)findViewById(R.id.firstname_input);
        final EditText lastNameEdit = (EditText)findViewById(R.id.lastname_input);

        mobileNumberEdit.setText(user.mobileNumber);
        firstNameEdit.setText(user.firstName);
        lastNameEdit.setText(user.lastName);
        if (reloadAll) {
            avatarHelper.showProgress(true);
        }
        avatarHelper.showAvatar(this, user.avatarUrl);
    }

    /**
     * Shows a message-only dialog whose close button and cancel handler do nothing beyond
     * dismissing it.
     */
    final void showErrorDialog(int textResId) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(textResId);
        dialogBuilder.setNeutralButton(R.string.app_button_close, new CloseClickListener());
        dialogBuilder.setOnCancelListener(new CancelListener());
        dialogBuilder.show();
    }

    /**
     * Marks the camera request pending and rebuilds the permission list before checking again. Any
     * result other than 2 from restartPermissionChecks clears the flag and opens the media screen
     * with type 1 and request code 0. On 2 the flag stays set, so onResume and onSaveInstanceState
     * carry the request forward.
     */
    private void requestCamera() {
        cameraPicRequested = true;
        reloadAll();
        int pending = restartPermissionChecks();
        if (pending != 2) {
            cameraPicRequested = false;
            final Intent cameraIntent = new Intent(this, MediaHandlerActivity.class);
            cameraIntent.putExtra("type", 1);
            startActivityForResult(cameraIntent, 0);
        }
    }

    /**
     * Same steps as requestCamera with only the storage permission, media type 3 and request code
     * 1.
     */
    private void requestGallery() {
        galleryPicRequested = true;
        reloadAll();
        int pending = restartPermissionChecks();
        if (pending != 2) {
            galleryPicRequested = false;
            final Intent galleryIntent = new Intent(this, MediaHandlerActivity.class);
            galleryIntent.putExtra("type", 3);
            startActivityForResult(galleryIntent, 1);
        }
    }
}
