/*
 * Runs a full-screen capture screen for one conversation: tapping the action button takes a
 * picture, and holding it records a video until release, for at most 60 seconds. A horizontal
 * gallery strip collects captured and existing media, and its selected items are sent to the
 * conversation as attachments. onCreate wires the camera view, camera controller and gallery view
 * by assigning their fields directly. onResume opens the camera once permissions are present, and
 * onPause stops any recording and releases the camera. recordingStartTime is shared by the
 * long-press handler, the progress timer, the touch-up handler and stopVideoRecording, with 0
 * meaning no recording. The number of selected gallery items switches the screen between camera
 * mode and send mode.
 */
package com.obnezo.app.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.app.video.VideoView;
import com.obnezo.sdk.data.MessageAttachment;
import com.lanrodex.bobsled.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.wasabeef.recyclerview.animators.LandingAnimator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.BasePermissionActivity;
import unnamed.CameraState;
import unnamed.ConversationListener;
import unnamed.CameraUtils;
import unnamed.GalleryAdapter;
import unnamed.GalleryListener;
import unnamed.GalleryLoader;
import unnamed.ImageUtils;
import unnamed.MediaItemListener;
import unnamed.MessagingManager;
import unnamed.OrientationListener;
import unnamed.OrientationTracker;
import unnamed.VideoThumbnailTask;

/**
 * Receives captured media through onMediaItemSelected, gallery selection and send outcomes through
 * onItemUpdated and onLoadingChanged, and device rotation through onOrientationChanged, because it
 * registers itself as the listener for each.
 */
public class CameraActivity extends BasePermissionActivity implements MediaItemListener, GalleryListener, OrientationListener {

    static {
        new StringBuilder("app_").append(CameraActivity.class.getSimpleName());
    }

    /**
     * The same key is read as the launching intent extra and written to saved state, so the
     * conversation id survives recreation of the activity.
     */
    private static final String CONVERSATION_ID = "conversationid";

    private VideoView videoView;
    private ImageView galleryLayoutHandle;
    private ImageView actionButtonImage;
    private TextView actionButtonText;
    private ImageView galleryPreviewImage;
    private View previewWrapper;
    private View bottomContainer;
    private View cancelButton;

    ProgressBar progressBar;
    ProgressBar videoProgress;
    CameraView cameraView;
    GalleryView galleryView;
    String conversationId;
    TextView instructionLabel;
    View noAudioPermission;
    /**
     * Set in onPause and cleared in onResume; while it is true, onMediaItemSelected ignores
     * incoming items.
     */
    private boolean paused = false;
    /**
     * Wall-clock milliseconds at which a long press began recording; 0 means no recording is
     * running, and stopVideoRecording both checks and resets it.
     */
    long recordingStartTime;
    /**
     * Created for each recording and cancelled and nulled in stopVideoRecording.
     */
    Timer progressTimer;
    View videoClockLayout;
    TextView videoClock;

    private ConversationListener conversationListener;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its font handling to the
        // views inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default result, so any exit that doesn't set another result reports
        // cancellation.
        setResult(RESULT_CANCELED);

        // When the system bars reappear, reloadAll reapplies immersive mode; for example, a flag
        // value with the FULLSCREEN bit still set means the bars are hidden and nothing is done.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                boolean visible = (i & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
                if (visible) {
                    reloadAll();
                }
            }
        });

        setContentView(R.layout.camera_activity);
        cameraView = (CameraView) findViewById(R.id.camera_container);
        // The camera view starts paused and in PERMISSIONS_MISSING; onResume unpauses it and opens
        // the camera only after the permissions check passes.
        cameraView.paused = true;
        cameraView.setState(CameraViewState.PERMISSIONS_MISSING);
        cameraView.previewing = false;
        cameraView.checkPermissions();
        // The last camera facing is read from preferences, with 0 as the default, which the Camera
        // API defines as CAMERA_FACING_BACK.
        cameraView.cameraFacing = MainActivity.getPreferences(cameraView.getContext()).getInt("camerafacing", 0);
        cameraView.controller = new CameraController((Activity) cameraView.getContext(), cameraView);
        cameraView.overlay = cameraView.findViewById(R.id.camera_disabled_container);
        cameraView.statusText = (TextView) cameraView.findViewById(R.id.camera_disabled_text);
        ((Button) cameraView.findViewById(R.id.camera_permission_settings)).setOnClickListener(new OpenSettingsListener(cameraView));
        cameraView.previewContainer = (FrameLayout) cameraView.findViewById(R.id.camera_preview);
        // Taps on the preview area are handled by FocusClickListener with this camera view.
        cameraView.previewContainer.setOnClickListener(new FocusClickListener(cameraView));
        cameraView.toolbar = (CameraToolbar) cameraView.findViewById(R.id.camera_toolbar);
        cameraView.toolbar.setCameraController(cameraView.controller);
        View toggleButton = cameraView.findViewById(R.id.camera_toggle_button);
        // Switching cameras only makes sense with more than one camera
        if (CameraController.getCameraCount() > 1) {
            toggleButton.setVisibility(View.VISIBLE);
            toggleButton.setOnClickListener(new CaptureClickListener(cameraView));
        } else {
            toggleButton.setVisibility(View.INVISIBLE);
        }
        cameraView.snapshotView = (ImageView) cameraView.findViewById(R.id.camera_overlay_image);
        // Pictures and videos captured by the camera view are passed back to this activity's
        // onMediaItemSelected.
        cameraView.mediaSink = this;

        // The gallery starts in CAMERA state with no pending message ids and no send failure, and
        // it reports to this activity.
        galleryView = (GalleryView) findViewById(R.id.gallery_view);
        galleryView.sendListener = this;
        galleryView.state = GalleryViewState.CAMERA;
        galleryView.pendingIds = new ArrayList<>();
        galleryView.sendFailed = false;
        galleryView.recyclerView = (RecyclerView) galleryView.findViewById(R.id.gallery_hscroll);
        // A horizontal, non-reversed list, so index 0 is the leftmost item where new captures are
        // inserted.
        LinearLayoutManager layoutManager = new LinearLayoutManager(galleryView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        galleryView.recyclerView.setLayoutManager(layoutManager);
        galleryView.adapter = new GalleryAdapter(galleryView);
        galleryView.recyclerView.setAdapter(galleryView.adapter);
        galleryView.recyclerView.setItemAnimator(new LandingAnimator());
        // The loader fills the adapter; onPause cancels it through its cancelled flag and its load
        // task.
        galleryView.loader = new GalleryLoader(galleryView.getContext(), galleryView.adapter);
        galleryView.emptyView = (ImageView) galleryView.findViewById(R.id.gallery_empty_image);
        galleryView.recyclerView = (RecyclerView) galleryView.findViewById(R.id.gallery_hscroll);
        galleryView.recyclerView.addOnChildAttachStateChangeListener(new GalleryChildAttachListener(galleryView));
        galleryView.adapter.registerAdapterDataObserver(new GalleryAdapterObserver(galleryView));
        // The response handler is removed from the delivery handler in onPause.
        galleryView.responseHandler = new GalleryResponseListener(galleryView);

        galleryPreviewImage = (ImageView) findViewById(R.id.gallery_preview_image);
        videoView = (VideoView) this.findViewById(R.id.video_view);
        actionButtonImage = (ImageView) findViewById(R.id.action_button_drawable);
        actionButtonText = (TextView) findViewById(R.id.action_button_text);
        instructionLabel = (TextView) findViewById(R.id.instruction_label);
        videoClockLayout = findViewById(R.id.video_clock_layout);
        videoClock = (TextView) findViewById(R.id.video_clock);
        videoProgress = (ProgressBar) findViewById(R.id.action_button_video);
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        previewWrapper = findViewById(R.id.preview_wrapper);
        bottomContainer = findViewById(R.id.bottom_container);
        noAudioPermission = findViewById(R.id.no_audio_permission);
        cancelButton = findViewById(R.id.cancel_button);

        // A tap takes a picture while the gallery is in CAMERA state, and sends the selected items
        // while it is in GALLERY state.
        actionButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (galleryView.getState()) {
                    case CAMERA:
                        // A picture is taken only with camera permission and while both the view
                        // and the controller are in live view. The view moves to TAKING_PICTURE
                        // first, so further taps fail the LIVE_VIEW check until the view returns
                        // to live view.
                        if (MainActivity.hasPermission(getApplicationContext(), Manifest.permission.CAMERA) &&
                                galleryView.getState() == GalleryViewState.CAMERA) {
                            if (cameraView.state == CameraViewState.LIVE_VIEW) {
                                cameraView.setState(CameraViewState.TAKING_PICTURE);
                                CameraController controller = cameraView.controller;
                                if (controller.state == CameraState.LIVE_VIEW) {
                                    Camera.Parameters parameters = controller.camera.getParameters();
                                    if (controller.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                        // Sets the JPEG rotation; the front camera subtracts the
                                        // device rotation and adds 360 to keep the result
                                        // non-negative. For example, with sensor orientation 270
                                        // and rotation 90, the front camera gives (270-90+360)%360
                                        // = 180 and the back camera gives (270+90)%360 = 0.
                                        parameters.setRotation((controller.sensorOrientation - controller.rotation + 360) % 360);
                                    } else {
                                        parameters.setRotation((controller.sensorOrientation + controller.rotation) % 360);
                                    }
                                    controller.camera.setParameters(parameters);
                                    // Passes the shutter callback, no raw-data callback, and
                                    // pictureCallback for the JPEG data.
                                    controller.camera.takePicture(controller.shutterCallback, null, controller.pictureCallback);
                                }
                            }
                        }
                        break;
                    case GALLERY:
                        // Switching to SENDING before the send means the GALLERY check fails on
                        // any later tap, so the selection is sent only once.
                        if (galleryView.state == GalleryViewState.GALLERY) {
                            galleryView.state = GalleryViewState.SENDING;
                            List<MediaItem> selectedItems = galleryView.adapter.selectedItems;
                            if (selectedItems.size() != 0) {
                                // Locks the adapter while the attachments are handed to the
                                // delivery handler.
                                galleryView.adapter.locked = true;
                                List<MessageAttachment> attachments = new ArrayList<>();
                                for (MediaItem item : selectedItems) {
                                    // Only entries still flagged as selected become attachments;
                                    // each is marked sent and carries its mime type and a file URI
                                    // built from its path.
                                    if (item.selected) {
                                        item.sent = true;
                                        // True only for type 2 items whose mime type starts with
                                        // "image" or "video"; for example, type 2 with "video/mp4"
                                        // gives true, and type 1 with "image/jpeg" gives false.
                                        boolean fromGallery = (item.type == 2 && item.mimeType != null && item.mimeType.startsWith("image"))
                                                || (item.type == 2 && item.mimeType != null && item.mimeType.startsWith("video"));
                                        attachments.add(MessageAttachment.createDataAttachment(item.mimeType,
                                                Uri.fromFile(new File(item.path)).toString(), fromGallery));
                                    }
                                }
                                // The ids returned for the sent attachments are kept as the
                                // gallery's pending ids.
                                galleryView.pendingIds = MessagingManager.getMessageDeliveryHandler()
                                        .sendAttachments(conversationId, attachments);
                            }
                        }
                        // The progress bar is shown on every GALLERY tap, including taps that
                        // start no send.
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });

        // Starts recording only when none is running. The press is consumed (true) whenever no
        // recording was running, even if a permission or state check fails, and is passed on
        // (false) while a recording is running.
        actionButtonImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (recordingStartTime <= 0) {
                    if (MainActivity.hasPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            && MainActivity.hasPermission(getApplicationContext(),
                            Manifest.permission.CAMERA)
                            && galleryView.getState() == GalleryViewState.CAMERA) {
                        // The start time is set before any camera work, so the timer and the
                        // touch-up handler treat the press as a recording even if the recorder
                        // never starts.
                        recordingStartTime = System.currentTimeMillis();
                        videoProgress.setProgress(0);
                        videoProgress.setVisibility(View.VISIBLE);
                        instructionLabel.setVisibility(View.GONE);
                        videoClockLayout.setVisibility(View.VISIBLE);
                        if (cameraView.state == CameraViewState.LIVE_VIEW) {
                            cameraView.setState(CameraViewState.TAKING_VIDEO);
                            CameraController controller = cameraView.controller;
                            if (controller.state == CameraState.LIVE_VIEW) {
                                // A null output URI means no file could be created, and no
                                // recorder is built.
                                controller.outputUri = MainActivity.createVideoFile(controller.activity);
                                if (controller.outputUri != null) {
                                    // The controller lock is also taken by stopVideoRecording, so
                                    // creating the recorder and releasing it can't interleave, and
                                    // an existing recorder is never replaced.
                                    synchronized (controller.lock) {
                                        if (controller.mediaRecorder == null) {
                                            Camera.Parameters parameters = controller.camera.getParameters();
                                            Point screenSize = CameraUtils.getScreenSize(controller.activity);
                                            List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
                                            // Video size comes from the supported video sizes, or
                                            // from the preview sizes when the camera reports none
                                            // (null), and is chosen against the screen size.
                                            Point videoSize = CameraUtils.findOptimalPreviewSize(supportedVideoSizes == null
                                                    ? parameters.getSupportedPreviewSizes() : supportedVideoSizes, screenSize);
                                            CamcorderProfile profile;
                                            // The high-quality camcorder profile is used when this
                                            // camera has one; otherwise the low-quality profile is
                                            // used.
                                            if (CamcorderProfile.hasProfile(controller.cameraIndex, CamcorderProfile.QUALITY_HIGH)) {
                                                profile = CamcorderProfile.get(controller.cameraIndex, CamcorderProfile.QUALITY_HIGH);
                                            } else {
                                                profile = CamcorderProfile.get(controller.cameraIndex, CamcorderProfile.QUALITY_LOW);
                                            }
                                            if (profile != null) {
                                                // The camera must be unlocked before MediaRecorder
                                                // can use it; it is locked again on a failed start
                                                // and in stopVideoRecording.
                                                controller.camera.unlock();
                                                controller.mediaRecorder = new MediaRecorder();
                                                controller.mediaRecorder.setCamera(controller.camera);
                                                controller.mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                                                // setProfile also sets the audio encoding, which
                                                // needs an audio source, so it is used only when
                                                // RECORD_AUDIO is granted.
                                                if (MainActivity.hasPermission(controller.activity.getApplicationContext(),
                                                        Manifest.permission.RECORD_AUDIO)) {
                                                    controller.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                                                    controller.mediaRecorder.setProfile(profile);
                                                    controller.mediaRecorder.setVideoSize(videoSize.x, videoSize.y);
                                                } else {
                                                    // Without audio permission the profile can't be applied as a whole
                                                    controller.mediaRecorder.setOutputFormat(profile.fileFormat);
                                                    controller.mediaRecorder.setVideoEncoder(profile.videoCodec);
                                                    controller.mediaRecorder.setVideoSize(videoSize.x, videoSize.y);
                                                    controller.mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
                                                    controller.mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
                                                }
                                                // Writes the controller's rotation into the file as
                                                // an orientation hint so players display the video
                                                // upright.
                                                controller.mediaRecorder.setOrientationHint(controller.rotation);
                                                controller.mediaRecorder.setOutputFile(controller.outputUri.getPath());
                                                controller.mediaRecorder.setPreviewDisplay(controller.cameraPreview.getHolder().getSurface());
                                                try {
                                                    // If prepare or start throws, the recorder is
                                                    // released and nulled, the camera is locked again,
                                                    // and the view returns to LIVE_VIEW.
                                                    controller.mediaRecorder.prepare();
                                                    controller.mediaRecorder.start();
                                                } catch (IOException e) {
                                                    controller.mediaRecorder.release();
                                                    controller.mediaRecorder = null;
                                                    controller.camera.lock();
                                                    cameraView.setState(CameraViewState.LIVE_VIEW);
                                                } catch (IllegalStateException e) {
                                                    controller.mediaRecorder.release();
                                                    controller.mediaRecorder = null;
                                                    controller.camera.lock();
                                                    cameraView.setState(CameraViewState.LIVE_VIEW);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Without audio permission, a notice is shown and the gallery scroller is
                        // hidden for the whole recording; stopVideoRecording restores both.
                        if (!MainActivity.hasPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
                            noAudioPermission.setVisibility(View.VISIBLE);
                            galleryView.setScrollerVisibility(View.GONE);
                        }
                        // Ticks every 500 ms, starting at once; each tick runs on the UI thread
                        // because it touches views and may call stopVideoRecording.
                        progressTimer = new Timer();
                        progressTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        long currentTime = System.currentTimeMillis();
                                        // Whole seconds elapsed, where each second adds 100/60
                                        // percent; for example, 30 s gives 50, and at 60 s the
                                        // recording stops.
                                        long duration = (currentTime - recordingStartTime) / 1000;
                                        // One minute is partitioned across 100%
                                        final float progress = Math.min(100.0f, duration * (100.0f / 60.0f));
                                        videoProgress.setProgress((int) progress);
                                        if (duration >= 60) {
                                            stopVideoRecording();
                                        } else {
                                            // For example, 42 seconds shows as "00:00:42"; because
                                            // recording stops at 60 seconds, the minutes and hours
                                            // stay at zero.
                                            long seconds = duration % 60;
                                            long minutes = (duration / 60) % 60;
                                            long hours   = (duration / 60) / 60;
                                            String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                                            videoClock.setText(timeString);
                                        }
                                    }
                                });

                            }
                        }, 0, 500);
                    }
                    return true;
                }
                return false;
            }
        });

        // Lifting the finger ends the recording. The UP event is consumed only when a recording
        // was running, so the UP of a plain tap still reaches click handling.
        actionButtonImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    return stopVideoRecording();
                }
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The saved id is preferred over the intent extra when the activity is recreated.
        if (savedInstanceState != null) {
            conversationId = savedInstanceState.getString(CONVERSATION_ID);
        } else {
            Intent intent = getIntent();
            conversationId = intent.getStringExtra(CONVERSATION_ID);
        }

        // Closes this screen when its conversation is deleted; the listener is registered in
        // onResume and removed in onPause.
        conversationListener = new ConversationListener() {
            @Override
            public void onConversationDeleted(String id) {
                if (id != null && id.equals(conversationId)) {
                    finish();
                }
            }
        };

        galleryLayoutHandle = (ImageView) findViewById(R.id.gallery_layout_handle);
        // The handle toggles the gallery strip between VISIBLE and GONE.
        galleryLayoutHandle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                galleryView.setVisibility(
                        galleryView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        // Registered here and removed in onDestroy, so rotation updates keep arriving across pause
        // and resume.
        OrientationTracker.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        OrientationTracker.getInstance().removeListener(this);
        super.onDestroy();
    }

    /**
     * Puts the window into immersive sticky full screen mode.
     */
    @SuppressLint("InlinedApi")
    void reloadAll() {
        // Sticky immersive mode lets a swipe reveal the bars only for a moment; the visibility
        // listener set in onCreate calls this method again whenever they show.
        int style = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(style);
    }

    @Override
    protected final String[] getRequiredPermissions() {
        // Audio permission isn't required: videos are still recorded without sound when it is
        // missing.
        return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the app reports that it needs a restart, the rest of resume is skipped.
        if (App.restartIfNeeded()) {
            return;
        }

        // With no conversation to send to, the screen closes at once.
        if (TextUtils.isEmpty(conversationId)) {
            this.finish();
            return;
        }
        reloadAll();

        MessagingManager.getMessageDeliveryHandler().addListener(conversationListener);
        paused = false;
        recordingStartTime = 0;
        cameraView.paused = false;
        // Permissions are checked again on every resume because they can change while the activity
        // is in the background.
        cameraView.checkPermissions();
        if (cameraView.hasPermissions()) {
            cameraView.overlay.setVisibility(View.GONE);
            cameraView.toolbar.setVisibility(View.VISIBLE);
        } else {
            cameraView.overlay.setVisibility(View.VISIBLE);
            cameraView.toolbar.setVisibility(View.GONE);
            // List the missing permissions in the disabled label
            StringBuilder builder = new StringBuilder();
            // Names the missing permissions; for example, with both missing, the label gets the
            // storage name and the camera name joined by ", ".
            if (!cameraView.hasStoragePermission && !cameraView.hasCameraPermission) {
                builder.append(cameraView.getContext().getString(R.string.app_permission_name_storage));
                builder.append(", ");
                builder.append(cameraView.getContext().getString(R.string.app_permission_name_camera));
            } else if (!cameraView.hasStoragePermission) {
                builder.append(cameraView.getContext().getString(R.string.app_permission_name_storage));
            } else if (!cameraView.hasCameraPermission) {
                builder.append(cameraView.getContext().getString(R.string.app_permission_name_camera));
            }
            String label = String.format(Locale.getDefault(),
                    cameraView.getContext().getString(R.string.app_camera_disabled_info_label_fmt), builder.toString());
            cameraView.statusText.setText(label);
        }
        if (cameraView.hasPermissions()) {
            // The camera opens with the stored facing, and the view stays in OPENING until the
            // controller moves it on.
            cameraView.controller.openCamera(cameraView.cameraFacing);
            cameraView.setState(CameraViewState.OPENING);
        }
        galleryView.refresh();
        getSession();
        videoClockLayout.setVisibility(View.INVISIBLE);
        // Applies the current orientation at once, mirrored, rather than waiting for the next
        // change.
        onOrientationChanged(OrientationTracker.mirrorRotation(OrientationTracker.getInstance().orientation));
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        // Recording stops before the camera is released, so the recorder is torn down while the
        // camera is still held.
        stopVideoRecording();
        // Every state that holds or is opening the camera releases it and becomes CLOSED; other
        // states, such as PERMISSIONS_MISSING, are left as they are.
        switch (cameraView.state) {
            case LIVE_VIEW:
            case OPENING:
            case TAKING_PICTURE:
            case TAKING_VIDEO:
            case PREVIEW_STOPPED:
                cameraView.controller.release();
                cameraView.setState(CameraViewState.CLOSED);
                break;
            default:
                break;
        }
        cameraView.paused = true;
        MessagingManager.getMessageDeliveryHandler().removeListener(galleryView.responseHandler);
        GalleryLoader loader = galleryView.loader;
        // Sets the cancelled flag and also cancels any running load task, interrupting it.
        loader.cancelled = true;
        if (loader.loadTask != null) {
            loader.loadTask.cancel(true);
        }
        // The gallery view's own orientation listener is removed on each pause.
        OrientationTracker.getInstance().removeListener(galleryView);
        videoView.pause();
        MessagingManager.getMessageDeliveryHandler().removeListener(conversationListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Post-processing runs only when the activity is finishing, not when it merely stops.
        if (isFinishing()) {
            // Hand captured images and videos over for post processing
            ArrayList<MediaItem> capturedItems = new ArrayList<>();
            for (MediaItem item : galleryView.adapter.mediaItems) {
                // Only type 1 items with an image or video mime type are handed over, as copies
                // that keep their fields and duration but have no thumbnail.
                boolean capturedImage = item.type == 1 && item.mimeType != null && item.mimeType.startsWith("image");
                boolean capturedVideo = item.type == 1 && item.mimeType != null && item.mimeType.startsWith("video");
                if (!capturedImage && !capturedVideo) {
                    continue;
                }
                MediaItem copy = new MediaItem(item.type, item.path, item.mimeType, item.dateModified, item.selected, item.sent);
                copy.duration = item.duration;
                copy.thumbnail = null;
                capturedItems.add(copy);
            }
            // The service starts only if at least one captured item was found.
            if (capturedItems.size() > 0) {
                CameraPostProcIntentService.startPostProcessing(galleryView.getContext(), capturedItems);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id is written only when present, so a null id is never stored.
        if (conversationId != null) {
            outState.putString(CONVERSATION_ID, conversationId);
        }
    }

    /**
     * The instruction label appears only when camera permission is granted.
     */
    private void getSession() {
        if (MainActivity.hasPermission(getApplicationContext(), Manifest.permission.CAMERA)) {
            instructionLabel.setVisibility(View.VISIBLE);
        } else {
            instructionLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onMediaItemSelected(MediaItem mediaItem) {
        // New media are ignored while paused.
        if (paused) {
            return;
        }
        if (mediaItem != null) {
            // The empty placeholder is swapped for the list when the first item arrives; this
            // check runs before the insertion.
            if (galleryView.adapter.getItemCount() == 0) {
                galleryView.emptyView.setVisibility(View.GONE);
                galleryView.recyclerView.setVisibility(View.VISIBLE);
            }
            GalleryAdapter adapter = galleryView.adapter;
            // Items are deduplicated by path and new ones inserted at the front, and the strip
            // always scrolls back to the front.
            if (adapter.indexOfPath(mediaItem.path) == -1) {
                adapter.mediaItems.add(0, mediaItem);
                adapter.notifyItemInserted(0);
            }
            galleryView.recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * A count of 0 restores camera mode; any other count switches to send mode, showing the count
     * and previewing visibleItem.
     */
    @Override
    public final void onItemUpdated(int count, MediaItem visibleItem) {
        // The camera is on
        if (count == 0) {
            previewWrapper.setVisibility(View.INVISIBLE);
            actionButtonImage.setImageResource(R.drawable.button_camera_snap);
            actionButtonText.setVisibility(View.INVISIBLE);
            getSession();
            // The preview resumes only if the send-mode branch below had stopped it.
            if (cameraView.state == CameraViewState.PREVIEW_STOPPED) {
                cameraView.previewContainer.setVisibility(View.VISIBLE);
                cameraView.setState(CameraViewState.LIVE_VIEW);
                cameraView.controller.resumePreview();
            }
            bottomContainer.setBackgroundColor(getResources().getColor(R.color.app_overlay_dark));
            galleryLayoutHandle.setColorFilter(null);
            galleryPreviewImage.setVisibility(View.INVISIBLE);
            videoView.setVisibility(View.INVISIBLE);
            videoView.resetPlayer();
        } else {
            // The preview is stopped only from LIVE_VIEW, and PREVIEW_STOPPED marks it so that a
            // later count of 0 resumes it.
            if (cameraView.state == CameraViewState.LIVE_VIEW) {
                cameraView.setState(CameraViewState.PREVIEW_STOPPED);
                CameraController controller = cameraView.controller;
                if (controller.state == CameraState.LIVE_VIEW) {
                    controller.camera.stopPreview();
                }
                cameraView.previewContainer.setVisibility(View.INVISIBLE);
            }
            previewWrapper.setVisibility(View.VISIBLE);
            actionButtonImage.setImageResource(R.drawable.button_round_send);
            // The count fills the send label's format; for example, 3 selected items produce the
            // label for three.
            actionButtonText.setText(String.format(Locale.getDefault(), getString(R.string.app_send_button_with_count), count));
            actionButtonText.setVisibility(View.VISIBLE);
            instructionLabel.setVisibility(View.GONE);
            bottomContainer.setBackgroundColor(getResources().getColor(R.color.app_light));
            galleryLayoutHandle.setColorFilter(getResources().getColor(R.color.app_dark));
            // The preview shown depends on the mime type prefix: the image view for "image" and
            // the video player for "video"; other types leave both previews as they were.
            if (visibleItem != null) {
                if (visibleItem.mimeType.startsWith("image")) {
                    videoView.resetPlayer();
                    videoView.setVisibility(View.INVISIBLE);
                    galleryPreviewImage.setVisibility(View.VISIBLE);
                    ImageUtils.getInstance(galleryPreviewImage.getContext());
                    ImageUtils.loadImage(galleryPreviewImage, visibleItem.path);
                } else if (visibleItem.mimeType.startsWith("video")) {
                    galleryPreviewImage.setVisibility(View.INVISIBLE);
                    videoView.setVisibility(View.VISIBLE);
                    videoView.setPath(visibleItem.path);
                }
            }
        }
    }

    @Override
    public final void onLoadingChanged(boolean wasSent) {
        // When the flag is true, an error toast is shown; in both cases the screen closes.
        if (wasSent) {
            Toast.makeText(this, R.string.app_sending_multiple_error, Toast.LENGTH_LONG).show();
        }
        this.finish();
    }

    /**
     * Returns false when no recording is running. Otherwise it resets the marker and returns true,
     * but the UI cleanup and the recorder release happen only while the gallery is in CAMERA
     * state.
     */
    final boolean stopVideoRecording() {
        if (recordingStartTime == 0) {
            return false;
        }
        recordingStartTime = 0;
        if (galleryView.getState() == GalleryViewState.CAMERA) {
            progressTimer.cancel();
            progressTimer = null;
            videoProgress.setProgress(0);
            videoProgress.setVisibility(View.GONE);
            videoClockLayout.setVisibility(View.GONE);
            noAudioPermission.setVisibility(View.GONE);
            galleryView.setScrollerVisibility(View.VISIBLE);
            getSession();
            if (cameraView.state == CameraViewState.TAKING_VIDEO) {
                CameraController controller = cameraView.controller;
                if (controller.state == CameraState.LIVE_VIEW) {
                    // Uses the same lock as recorder creation. The recorder is released and the
                    // camera locked again if one exists, and the thumbnail task runs for the
                    // output URI either way.
                    synchronized (controller.lock) {
                        if (controller.mediaRecorder != null) {
                            controller.releaseRecorder();
                            if (controller.camera != null) {
                                controller.camera.lock();
                            }
                        }
                        // Uses the thread pool executor so the thumbnail task doesn't queue behind
                        // other AsyncTasks on the default serial executor.
                        new VideoThumbnailTask(controller.photoCallback)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{controller.outputUri});
                    }
                }
                // Returning to LIVE_VIEW lets the next tap or long press be accepted.
                cameraView.setState(CameraViewState.LIVE_VIEW);
            }
        }
        return true;
    }

    @Override
    public final void onOrientationChanged(int rotation) {
        videoView.onOrientationChanged(rotation);
        cameraView.onOrientationChanged(rotation);
        cancelButton.setRotation(rotation);
        actionButtonText.setRotation(rotation);
        galleryPreviewImage.setRotation(rotation);
        if (rotation == 180) {
            instructionLabel.setRotation(rotation);
        } else {
            instructionLabel.setRotation(0.0f);
        }
    }
}
