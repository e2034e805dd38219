/*
 * Runs one attachment request from start to finish. onCreate reads the attachment type and
 * conversation id, from the intent or from the saved bundle, and picks the layout; each onResume
 * then moves the request one step on. With nothing picked yet it launches the camera or a picker,
 * using the type itself as request code; onActivityResult wraps the returned URI in pendingItem
 * and the next onResume hands it to a background task of the matching kind. Static helpers that
 * take the activity as an argument check an item, show an error dialog, return the item as the
 * result or send it, and responseListener finishes the screen once the send is answered.
 */
package com.obnezo.app.media;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.app.MediaUtils;
import com.obnezo.app.youtube.YoutubeEntry;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.lanrodex.bobsled.R;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.AppUtils;
import unnamed.Analytics;
import unnamed.AttachmentDeleteTask;
import unnamed.AttachmentEncodeTask;
import unnamed.AttachmentPreviewTask;
import unnamed.AttachmentThumbnailTask;
import unnamed.ConversationListener;
import unnamed.MessagingManager;
import unnamed.PayloadType;
import unnamed.PlacesFragment;
import unnamed.VideoSource;
import unnamed.YoutubeListener;
import unnamed.YoutubeSearchFragment;

/**
 * Invisible intermediary that takes a picture or a video, or picks one from the gallery.
 *
 * Without a conversation id the file URI is returned as the result; with one, the file is
 * sent as an attachment to that Conversation. Types 6 and 7 show the YouTube or the places search
 * list below a toolbar instead, and the video or place picked there is sent to the Conversation.
 */
public class MediaHandlerActivity extends AppCompatActivity implements YoutubeListener {
    /** Tag for log output. */
    private final static String LOG_TAG =
            "app_".concat(MediaHandlerActivity.class.getSimpleName());

    /** Handle to listen to the delivery handler in MessagingManager. */
    private ConversationListener responseListener;

    /** Conversation to send the attachment to; empty means return the file as the result. */
    String conversationId;
    /** Output uri of the camera picture. */
    private Uri pendingUri;
    /** Set when the picker returned nothing. */
    private boolean cancelled;
    /**
     * True between onPause and onResume; the processItem, sendItem, forwardItem and deliverItem
     * helpers do nothing while it is set, so no dialog or finish is attempted in the background.
     */
    private boolean paused;
    /** Kind of attachment requested, 1 to 4; zero finishes at once. */
    private int attachmentType;
    /** Running background tasks. */
    private AttachmentPreviewTask pictureTask;
    /**
     * Tasks for types 2, 3 and 4, chosen by type in onResume; onPause cancels each one that is
     * set, and the clear helpers below reset them.
     */
    private AttachmentDeleteTask videoTask;
    private AttachmentEncodeTask galleryPictureTask;
    private AttachmentThumbnailTask galleryVideoTask;
    /** Pending delivery request and the item being handled; saved with the instance state. */
    int pendingRequestId;
    /**
     * onResponse and onResume finish with this object, not with the item a helper sent, when a
     * send succeeds.
     */
    AttachmentItem pendingItem;


    /**
     * Sets the field to null and returns that null; the next three helpers do the same for the
     * other task fields, letting code outside the class drop its handle.
     */
    public static AttachmentPreviewTask clearPictureTask(MediaHandlerActivity a) {
        return a.pictureTask = null;
    }

    public static AttachmentEncodeTask clearGalleryPictureTask(MediaHandlerActivity a) {
        return a.galleryPictureTask = null;
    }

    public static AttachmentDeleteTask clearVideoTask(MediaHandlerActivity a) {
        return a.videoTask = null;
    }

    public static AttachmentThumbnailTask clearGalleryVideoTask(MediaHandlerActivity a) {
        return a.galleryVideoTask = null;
    }

    /**
     * Does nothing while paused. An item with an error shows its message, e.g. errorCode 4 with
     * detail d gives the video-file-too-large string formatted with d; a null or empty
     * conversation id returns the item as this activity's result; otherwise the local URI is sent
     * and the request id kept for responseListener to match.
     */
    public static void processItem(MediaHandlerActivity a, AttachmentItem item) {
        if (!a.paused) {
            if (item.hasError()) {
                a.showErrorDialog(getErrorStringRes(item.errorCode), item.detail, false);
            } else if (TextUtils.isEmpty(a.conversationId)) {
                a.finishWithResult(true, item);
            } else {
                a.pendingRequestId = MessagingManager.getMessageDeliveryHandler()
                        .sendAttachment(a.conversationId, item.mimeType, item.localUri);
            }
        }
    }

    /**
     * Same branches as processItem; each send overwrites pendingRequestId, so only the latest
     * request is matched in onResponse.
     */
    public static void sendItem(MediaHandlerActivity a, AttachmentItem item) {
        if (!a.paused) {
            if (item.hasError()) {
                a.showErrorDialog(getErrorStringRes(item.errorCode), item.detail, false);
            } else if (TextUtils.isEmpty(a.conversationId)) {
                a.finishWithResult(true, item);
            } else {
                a.pendingRequestId = MessagingManager.getMessageDeliveryHandler()
                        .sendAttachment(a.conversationId, item.mimeType, item.localUri);
            }
        }
    }

    /**
     * Same branches as processItem; a successful send later finishes with pendingItem, not with
     * the item passed here.
     */
    public static void forwardItem(MediaHandlerActivity a, AttachmentItem item) {
        if (!a.paused) {
            if (item.hasError()) {
                a.showErrorDialog(getErrorStringRes(item.errorCode), item.detail, false);
            } else if (TextUtils.isEmpty(a.conversationId)) {
                a.finishWithResult(true, item);
            } else {
                a.pendingRequestId = MessagingManager.getMessageDeliveryHandler()
                        .sendAttachment(a.conversationId, item.mimeType, item.localUri);
            }
        }
    }

    /**
     * Same branches as processItem; if the answer comes while paused, onResume finds the request
     * no longer pending and finishes with pendingItem.
     */
    public static void deliverItem(MediaHandlerActivity a, AttachmentItem item) {
        if (!a.paused) {
            if (item.hasError()) {
                a.showErrorDialog(getErrorStringRes(item.errorCode), item.detail, false);
            } else if (TextUtils.isEmpty(a.conversationId)) {
                a.finishWithResult(true, item);
            } else {
                a.pendingRequestId = MessagingManager.getMessageDeliveryHandler()
                        .sendAttachment(a.conversationId, item.mimeType, item.localUri);
            }
        }
    }

    /**
     * Uses the picked URI in place, with no copy: localUri becomes originalUri, the item becomes
     * whatever MediaUtils.checkAttachment returns, and only an item still without error gets a
     * MIME lookup. A null original URI or a null MIME type both give error code 3, the gallery
     * error string.
     */
    public static AttachmentItem resolveItem(AttachmentItem item) {
        if (item.originalUri == null) {
            item.errorCode = 3;

        } else {
            Context ctx = MessagingManager.getInstance().context;

            item.localUri = item.originalUri;
            item = MediaUtils.checkAttachment(ctx, item);
            if (!item.hasError()) {
                item.mimeType = MainActivity.getMimeType(item.localUri, ctx);
                if (item.mimeType == null) {
                    item.errorCode = 3;
                }
            }
        }

        return item;
    }

    /**
     * Static bridge to the private instance method, which needs this activity's conversationId.
     */
    public static AttachmentItem runPictureValidation(MediaHandlerActivity a, AttachmentItem item) {
        return a.validatePicture(item);
    }

    /**
     * Every failure sets error code 1, the picture error string; apart from a null original URI,
     * each failure first deletes the file at localUri.
     */
    private AttachmentItem validatePicture(AttachmentItem item) {
        if (item.originalUri == null) {
            item.errorCode = 1;

        } else {
            Context ctx = MessagingManager.getInstance().context;

            // The local URI is the original itself, so the file at the original URI is the one
            // checked, added to the gallery, or deleted on failure.
            item.localUri = item.originalUri;
            boolean runPostProcess = true;

            // Copy the file to the local uri.
            try {
                // A false return and any exception are treated alike: both skip the MIME lookup
                // and lead to the delete below.
                if (!MediaUtils.copyUri(ctx, item.originalUri, item.localUri)) {
                    runPostProcess = false;
                }
            } catch (Exception e) {
                getClass().getSimpleName();
                e.getMessage();
                runPostProcess = false;
            }

            if (!runPostProcess) {
                deleteUriFile(item.localUri);
                item.errorCode = 1;
            } else {
                item.mimeType = MainActivity.getMimeType(item.localUri, ctx);
                if (item.mimeType == null) {
                    deleteUriFile(item.localUri);
                    item.errorCode = 1;
                } else if (!TextUtils.isEmpty(conversationId)) {
                    // Add the image to the gallery.
                    MainActivity.addMediaToGallery(ctx, item.localUri);
                }
            }
        }

        return item;
    }

    /**
     * Every failure here sets error code 2, the video error string. The picked video is copied
     * into a new file from MainActivity.createVideoFile, and the MIME type is looked up on that
     * new URI before the copy. A copy returning false deletes the new file; unlike the picture and
     * gallery checks, an exception from copyUri is not caught here and reaches the caller.
     */
    public static AttachmentItem validateVideoItem(MediaHandlerActivity activity, AttachmentItem item) {
        if (item.originalUri == null) {
            item.errorCode = 2;
        } else {
            Context ctx = MessagingManager.getInstance().context;

            item.localUri = MainActivity.createVideoFile(activity);
            if (item.localUri == null) {
                item.errorCode = 2;
            } else {
                item.mimeType = MainActivity.getMimeType(item.localUri, activity);
                if (item.mimeType == null) {
                    deleteUriFile(item.localUri);
                    item.errorCode = 2;
                } else if (!MediaUtils.copyUri(ctx, item.originalUri, item.localUri)) {
                    deleteUriFile(item.localUri);
                    item.errorCode = 2;
                } else {
                    // Add the video to the gallery.
                    MainActivity.addMediaToGallery(ctx, item.localUri);
                }
            }
        }
        return item;
    }

    /**
     * Static bridge to the private gallery check below.
     */
    public static AttachmentItem runGalleryValidation(MediaHandlerActivity a, AttachmentItem item) {
        return a.validateGallery(item);
    }

    /**
     * Copies the picked image into a new file from MediaUtils.createImageFileUri, so later steps
     * work on a local copy. Every failure sets error code 3, the gallery error string; once the
     * new file exists, a failed copy or a null MIME type deletes it. Nothing is added to the
     * gallery on this path.
     */
    private AttachmentItem validateGallery(AttachmentItem item) {
        if (item.originalUri == null) {
            item.errorCode = 3;
        } else {
            Context ctx = MessagingManager.getInstance().context;

            item.localUri = MediaUtils.createImageFileUri(ctx);
            if (item.localUri == null) {
                item.errorCode = 3;
            } else {
                boolean runPostProcess = true;

                // Copy the chosen file into the new local file.
                try {
                    if (!MediaUtils.copyUri(ctx, item.originalUri, item.localUri)) {
                        runPostProcess = false;
                    }
                } catch (Exception e) {
                    getClass().getSimpleName();
                    e.getMessage();
                    runPostProcess = false;
                }

                if (!runPostProcess) {
                    deleteUriFile(item.localUri);
                    item.errorCode = 3;
                } else {
                    item.mimeType = MainActivity.getMimeType(item.localUri, ctx);
                    if (item.mimeType == null) {
                        deleteUriFile(item.localUri);
                        item.errorCode = 3;
                    }
                }
            }
        }

        return item;
    }

    /**
     * Sets the result and finishes the Activity.
     */
    private void finishWithResult(boolean isSuccess, AttachmentItem item) {
        // Success needs both the flag and a non-null item; anything else reports RESULT_CANCELED.
        // The analytics type follows attachmentType, e.g. 3 logs picture_gallery, and any value
        // outside 1 to 4 logs unknown.
        if (isSuccess && item != null) {
            Intent result = new Intent();

            // The result carries the local URI, not the original, under uri, and its MIME type
            // under mimetype.
            result.putExtra("uri", item.localUri);
            result.putExtra("mimetype", item.mimeType);
            setResult(RESULT_OK, result);

            String type;

            switch (attachmentType) {
                case 1:
                    type = "picture_camera";
                    break;
                case 2:
                    type = "video_camera";
                    break;
                case 3:
                    type = "picture_gallery";
                    break;
                case 4:
                    type = "video_gallery";
                    break;
                default:
                    type = "unknown";
                    break;
            }

             Analytics.logEventWithAttribute("Chat Send_Attachment Action", "type", type);

        } else {
            setResult(RESULT_CANCELED, null);
        }

        finish();
    }

    private static void deleteUriFile(Uri uri) {
        if (uri != null && uri != null) {
            // The URI's path is used as a plain file path; a null URI does nothing.
            File file = new File((uri).getPath());
            file.delete();
        }
    }

    /**
     * Called on the UI thread.
     */
    private void showErrorDialog(int errorRes, String errorDetail, boolean goToSettings) {
        // Close, and cancelling by back or a touch outside, both finish with RESULT_CANCELED. The
        // settings button only opens app settings; the dialog closes without a cancel, so the
        // activity stays and the next onResume checks permissions again, launching the camera or
        // picker if they are now granted.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String errorMessage = getString(errorRes);

        // A non-null detail is passed to String.format, so it appears in the text only where the
        // string resource has a placeholder such as %s.
        builder.setMessage((errorDetail != null)
                ? String.format(errorMessage, errorDetail) : errorMessage);

        builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                finishWithResult(false, null);
            }
        });

        if (goToSettings) {
            builder.setPositiveButton(R.string.app_go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    AppUtils.openAppSettings(MediaHandlerActivity.this);
                }
            });
        }

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                finishWithResult(false, null);
            }
        });

        builder.show();
    }

    private static int getErrorStringRes(int errorCode) {
        // Maps the codes set by the checks above to messages: 1 picture, 2 video, 3 gallery, 4
        // video file too large, 5 video too long; any other code gives -1.
        switch (errorCode) {
            case 3:
                return R.string.app_dialog_err_attachment_gallery;

            case 1:
                return R.string.app_dialog_err_attachment_picture;

            case 4:
                return R.string.app_dialog_err_video_file_too_large;

            case 2:
                return R.string.app_dialog_err_attachment_video;

            case 5:
                return R.string.app_dialog_err_video_too_long;
        }

        return -1;
    }

    /**
     * Implements the Activity life cycle; Call the camera or fetch an image from the gallery.
     */

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same Calligraphy wrapping as MWBrowserActivity, done before any view is inflated.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preset so an early finish or a back press reports a cancel unless finishWithResult later
        // sets RESULT_OK.
        setResult(RESULT_CANCELED, null);

        // Get the parameters of the request.
        if (savedInstanceState != null && savedInstanceState.containsKey("type")) {
            // Keyed on type: when the bundle has it, the pending camera URI, request id and item
            // come back too, so a trip to the camera survives recreation of this activity.
            attachmentType = savedInstanceState.getInt("type");
            conversationId = savedInstanceState.getString("conversationid");
            pendingUri = savedInstanceState.getParcelable("uri");
            pendingRequestId = savedInstanceState.getInt("requestid");
            pendingItem = savedInstanceState.getParcelable("item");

        } else {
            Intent incoming = getIntent();

            conversationId = incoming.getStringExtra("conversationid");
            // A missing extra leaves 0, which finishes at once below.
            attachmentType = incoming.getIntExtra("type", 0);
        }

        // Without a type there is nothing to do.
        if (attachmentType == 0) {
            // onCreate still carries on after finish() and builds responseListener.
            finishWithResult(false, null);
        } else if (attachmentType == 6 || attachmentType == 7) {
            setContentView(R.layout.fragment_container);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(attachmentType == 6 ? R.string.app_videoselect_youtube : R.string.app_attachment_place);
            toolbar.setNavigationIcon(R.drawable.back_arrow);
            setSupportActionBar(toolbar);
            // Only on first creation; after recreation the fragment manager restores the fragment,
            // and a new one would replace it and lose its state.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                        attachmentType == 6 ? new YoutubeSearchFragment() : new PlacesFragment()).commit();
            }
        } else {
            // Every other nonzero type uses device_activity; the work happens in onResume.
            setContentView(R.layout.device_activity);
        }

        // Registered in onResume and removed in onPause, so responses are seen only while resumed;
        // an answer that arrives while paused is caught by the isRequestPending check in onResume.
        responseListener = new ConversationListener() {
            @Override
            public final void onResponse(AppResponse data) {
                // When a retryable error comes and App.restartIfNeeded() returns true, the
                // response is left unhandled.
                if (data.isRetryableError() && App.restartIfNeeded()) {
                    return;

                } else if (data.hasCode(pendingRequestId)) {
                    pendingRequestId = 0;
                    if (data.isOk()) {
                        finishWithResult(true, pendingItem);
                    } else {
                        finishWithResult(false, null);
                    }
                }
            }

            @Override
            public void onConversationDeleted(String conversationId) {
                // Only a deletion of this activity's conversation ends the screen, with whatever
                // result was last set, normally the preset cancel.
                if (conversationId != null && conversationId.equals(MediaHandlerActivity.this.conversationId)) {
                    finish();
                }
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; type must be written for the rest to be restored.
        outState.putInt("type", attachmentType);
        outState.putString("conversationid", conversationId);
        outState.putParcelable("uri", pendingUri);
        outState.putInt("requestid", pendingRequestId);
        outState.putParcelable("item", pendingItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before the steps below, so helpers reached from the tasks started here are
        // allowed to act.
        paused = false;

        MessagingManager.getMessageDeliveryHandler().addListener(this.responseListener);
        // Checks run in a fixed order: a cancelled pick, an outstanding send, a returned item,
        // then a fresh launch. Example for a camera picture: the first onResume launches the
        // camera with code 1, onPause follows, onActivityResult stores pendingItem, and the next
        // onResume starts pictureTask.
        if (cancelled) {
            finishWithResult(false, null);

        } else if (pendingRequestId != 0) {
            // A request that is no longer pending counts as done; the screen finishes with
            // pendingItem as a success.
            if (!MessagingManager.getMessageDeliveryHandler().isRequestPending(pendingRequestId)) {
                finishWithResult(true, pendingItem);
            }
        } else if (pendingItem != null) {
            // pendingItem is not cleared here, so a task cancelled by onPause starts again with
            // the same item on the next onResume, unless a send has set pendingRequestId first.
            AttachmentItem item = pendingItem;

            switch (attachmentType) {
                case 1:
                    // THREAD_POOL_EXECUTOR runs the task in parallel instead of on AsyncTask's
                    // default serial executor.
                    pictureTask = (AttachmentPreviewTask) new AttachmentPreviewTask(this, (byte) 0)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
                    break;
                case 2:
                    videoTask = (AttachmentDeleteTask) new AttachmentDeleteTask(this, (byte) 0)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
                    break;
                case 3:
                    galleryPictureTask = (AttachmentEncodeTask) new AttachmentEncodeTask(this, (byte) 0)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
                    break;
                case 4:
                    galleryVideoTask = (AttachmentThumbnailTask) new AttachmentThumbnailTask(this, (byte) 0)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
                    break;
                default:
                    // A returned item whose type is outside 1 to 4 ends as a cancel.
                    finishWithResult(false, null);
                    break;
            }
        } else {
            // Nothing picked yet: each launch uses attachmentType as its request code, which
            // onActivityResult checks.
            switch (attachmentType) {
                case 1:
                    // Permissions are only checked here, never requested; a missing one shows the
                    // dialog with the settings button.
                    if (!MainActivity.hasPermission(this, Manifest.permission.CAMERA)
                            || !MainActivity.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ) {
                        showErrorDialog(R.string.app_dialog_err_attachment_picture, null, true);

                    } else {
                        // The output file is made before launching and its URI kept in pendingUri,
                        // which is saved with the state, because the camera writes to EXTRA_OUTPUT
                        // and onActivityResult builds the item from pendingUri rather than from
                        // the returned data.
                        Uri uri = MediaUtils.createImageFileUri(this);

                        if (uri == null) {
                            showErrorDialog(R.string.app_dialog_err_attachment_picture, null, true);

                        } else {
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (cameraIntent.resolveActivity(getPackageManager()) == null) {
                                // No camera app can take the intent, so the file just created is
                                // removed.
                                deleteUriFile(uri);
                                showErrorDialog(R.string.app_dialog_err_attachment_picture, null, false);
                            } else {
                                pendingUri = uri;
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
                                startActivityForResult(cameraIntent, 1);
                            }
                        }
                    }
                    break;
                case 2:
                    if (!MainActivity.hasPermission(this, Manifest.permission.CAMERA)
                            || !MainActivity.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        ) {
                        showErrorDialog(R.string.app_dialog_err_attachment_video, null, true);

                    } else {
                        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (cameraIntent.resolveActivity(getPackageManager()) == null) {
                            showErrorDialog(R.string.app_dialog_err_attachment_video, null, false);

                        } else {
                            // Quality 0 asks for low quality, and the duration limit is in
                            // seconds, so recording stops at one minute.
                            cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                            // No EXTRA_OUTPUT is set for video; onActivityResult takes the
                            // recorded video's URI from the result data.
                            startActivityForResult(cameraIntent, 2);
                        }
                    }
                    break;
                case 3:
                    Intent galleryPhotoIntent = null;
                    if (!MainActivity.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showErrorDialog(R.string.app_dialog_err_attachment_gallery, null, true);

                    } else {
                        if (MediaUtils.canOpenDocument(MediaHandlerActivity.this)) {
                            galleryPhotoIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            galleryPhotoIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            galleryPhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            galleryPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            galleryPhotoIntent.setType("image/*");
                        } else {
                            galleryPhotoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            galleryPhotoIntent.setType("image/*");
                        }

                        // Any exception from the launch, such as no app to handle the intent,
                        // shows the no-gallery dialog.
                        try {
                            startActivityForResult(galleryPhotoIntent, 3);
                        } catch (Exception exception) {
                            showErrorDialog(R.string.app_dialog_err_no_gallery, null, false);
                        }
                    }
                    break;
                case 4:
                    Intent galleryIntent = null;
                    if (MediaUtils.canOpenDocument(MediaHandlerActivity.this)) {
                        galleryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        galleryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        galleryIntent.setType("video/*");
                    } else {
                        galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        galleryIntent.setType("video/*");
                    }

                    try {
                        startActivityForResult(galleryIntent, 4);
                    } catch (Exception exception) {
                        showErrorDialog(R.string.app_dialog_err_no_gallery, null, false);
                    }
                    // Types without a case here, such as 6 and 7, launch nothing; their fragments
                    // drive the flow.
                    break;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set first so helpers reached by tasks still finishing do nothing. cancelled is reset
        // because onActivityResult runs after onPause and before onResume, so every return from a
        // picker sets it anew.
        paused = true;
        cancelled = false;

        // Stop listening for delivery responses.
        MessagingManager.getMessageDeliveryHandler().removeListener(responseListener);

        // Stop the running background Tasks.
        if (pictureTask != null) {
            // cancel(true) also interrupts a running task's thread; the task fields are not nulled
            // here.
            pictureTask.cancel(true);
        }
        if (videoTask != null) {
            videoTask.cancel(true);
        }
        if (galleryPictureTask != null) {
            galleryPictureTask.cancel(true);
        }
        if (galleryVideoTask != null) {
            galleryVideoTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first so a cancelled or mismatched result leaves no item, which marks the pick
        // as cancelled below.
        pendingItem = null;

        // Remember the returned item; onResume processes it.
        if (resultCode == RESULT_OK && attachmentType == requestCode) {
            switch (requestCode) {
                case 2:
                    pendingItem = new AttachmentItem(data.getData(), null);
                    break;
                case 1:
                    // The camera wrote to the file passed as EXTRA_OUTPUT, so that URI serves as
                    // both the original and the local one; the intent data is not read.
                    pendingItem = new AttachmentItem(pendingUri, pendingUri);
                    break;
                case 3:
                    pendingItem = new AttachmentItem(data.getData(), null);
                    break;
                case 4:
                    pendingItem = new AttachmentItem(data.getData(), null);
                    break;
            }
        }

        // The camera file URI is needed only for this one result.
        pendingUri = null;
        if (pendingItem == null) {
            cancelled = true;
        }
    }

    /**
     * YoutubeListener: the place picked in the places list, by its reference, is sent to the
     * Conversation; the screen finishes once the send is answered.
     */
    @Override
    public void onQuerySubmitted(String placeReference) {
        AppRequest request = new AppRequest(1025);
        request.extras.putSerializable("atttype", PayloadType.PLACE);
        request.extras.putString("conversationid", conversationId);
        request.extras.putString("placeid", placeReference);
        // The returned id goes to pendingRequestId, which onResponse and onResume compare against.
        pendingRequestId = MessagingManager.getMessageDeliveryHandler().sendRequest(request, true);
    }

    /**
     * YoutubeListener: the video shared from the YouTube list is sent as a reference to its watch
     * page, with its thumbnail, both read from the entry as the list's rows read them
     * (YoutubeEntryAdapter).
     */
    @Override
    public void onEntrySelected(YoutubeEntry entry) {
        // Built like the place request, with the same request code; the payload type, the
        // reference source and a fixed video/mp4 MIME type differ.
        AppRequest request = new AppRequest(1025);
        request.extras.putSerializable("atttype", PayloadType.REFERENCE);
        request.extras.putString("conversationid", conversationId);
        request.extras.putString("atturl", "http://www.youtube.com/watch?v=" + entry.thumbnailUrl);
        request.extras.putString("attthumbnailurl", entry.getLabel());
        request.extras.putString("mimetype", "video/mp4");
        request.extras.putSerializable("attreference", VideoSource.YOUTUBE);
        pendingRequestId = MessagingManager.getMessageDeliveryHandler().sendRequest(request, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls the superclass back handling directly; the preset RESULT_CANCELED stands
                // unless a success was set.
                super.onBackPressed();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }
}
