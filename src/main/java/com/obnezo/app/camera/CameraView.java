/*
 * Hosts the camera preview, a snapshot image and the toolbar, and reacts to callbacks from the
 * camera controller and the orientation tracker. One CameraViewState, changed through setState so
 * the toolbar's copy stays equal, gates most callbacks, and while paused is true the capture
 * callbacks leave the UI alone. CaptureClickListener sets switchRequested and registers a one-shot
 * preview callback. onBitmapReady then shows any bitmap it gets as a frozen snapshot and, if a
 * switch was requested, flips to the other camera facing and saves it in preferences. Finished
 * media goes either to mediaSink or to background post-processing.
 */
package com.obnezo.app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;

import unnamed.MediaCaptureListener;
import unnamed.MediaItemListener;
import unnamed.OrientationListener;

public class CameraView extends RelativeLayout implements OrientationListener, MediaCaptureListener {
    CameraController controller;
    FrameLayout previewContainer;
    CameraToolbar toolbar;
    ImageView snapshotView;
    View overlay;
    TextView statusText;
    MediaItemListener mediaSink;
    boolean hasCameraPermission;
    boolean hasStoragePermission;
    /**
     * Holds 0 or 1; onBitmapReady flips it between the two and stores the new value in preferences
     * under camerafacing.
     */
    int cameraFacing;
    CameraViewState state;
    boolean switchRequested;
    /**
     * While true, the capture callbacks skip their UI work, and onMediaReady sends media to
     * post-processing instead of mediaSink.
     */
    boolean paused;
    boolean previewing;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CameraViewState getState() {
        return this.state;
    }

    /**
     * Both permissions must be granted to reach CLOSED; missing either one gives
     * PERMISSIONS_MISSING. The two flags are cached here, and hasPermissions reads them without
     * asking the system again.
     */
    final void checkPermissions() {
        this.hasStoragePermission = MainActivity.hasPermission(this.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE");
        this.hasCameraPermission = MainActivity.hasPermission(this.getContext(), "android.permission.CAMERA");
        if(this.hasStoragePermission && this.hasCameraPermission) {
            this.setState(CameraViewState.CLOSED);
        } else {
            this.setState(CameraViewState.PERMISSIONS_MISSING);
        }

    }

    /**
     * State changes should go through here so that toolbar.state always matches; when there is no
     * toolbar yet, only this view's state is updated.
     */
    final void setState(CameraViewState newState) {
        this.state = newState;
        if(this.toolbar != null) {
            this.toolbar.state = newState;
        }

    }

    final boolean hasPermissions() {
        return this.hasStoragePermission && this.hasCameraPermission;
    }

    @Override
    public final void onCaptureCancelled() {
        // Returns to the live preview by hiding the snapshot and showing the preview. The flash
        // button fades back in only if the toolbar is now in LIVE_VIEW and flash is supported;
        // otherwise both flash controls are hidden.
        if(!this.paused) {
            this.snapshotView.setVisibility(View.INVISIBLE);
            this.previewContainer.setVisibility(View.VISIBLE);
            this.setState(CameraViewState.LIVE_VIEW);
            CameraToolbar toolbar = this.toolbar;
            if(toolbar.state == CameraViewState.LIVE_VIEW && toolbar.cameraController.flashSupported) {
                toolbar.setFlashIcon(toolbar.cameraController.flashMode);
                MainActivity.fadeIn(toolbar.flashModeButton, toolbar.getResources().getInteger(android.R.integer.config_shortAnimTime));
            } else {
                toolbar.flashModeButton.setVisibility(View.INVISIBLE);
                toolbar.flashOptionsContainer.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public final void onCameraClosed() {
        if(!this.hasPermissions()) {
            this.setState(CameraViewState.PERMISSIONS_MISSING);
        } else {
            this.setState(CameraViewState.CLOSED);
        }

    }

    @Override
    public final void onError() {
        // Shows a white rectangle in the snapshot view and fades it out, giving a brief flash when
        // the camera reports an error.
        if(!this.paused) {
            int duration = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
            this.snapshotView.setImageDrawable(this.getResources().getDrawable(R.drawable.white_rectangle));
            this.snapshotView.setVisibility(View.VISIBLE);
            MainActivity.fadeOut(this.snapshotView, duration);
        }

    }

    @Override
    public final void onMediaReady(MediaItem mediaItem) {
        // Only a capture in progress returns to LIVE_VIEW and resumes the preview; in any other
        // state the controller is left as it is.
        if(!this.paused && (this.state == CameraViewState.TAKING_PICTURE || this.state == CameraViewState.TAKING_VIDEO)) {
            this.setState(CameraViewState.LIVE_VIEW);
            this.controller.resumePreview();
        }

        // A non-null item goes straight to mediaSink while the view is active. When paused, or
        // with a null item, it is wrapped in a one-element list and handed to
        // CameraPostProcIntentService instead.
        if(!this.paused && mediaItem != null) {
            this.mediaSink.onMediaItemSelected(mediaItem);
        } else {
            ArrayList<MediaItem> mediaList = new ArrayList<>();
            mediaList.add(mediaItem);
            CameraPostProcIntentService.startPostProcessing(this.getContext(), mediaList);
        }

    }

    @Override
    public final void onBitmapReady(Bitmap bitmap) {
        if(!this.paused) {
            int duration = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
            if(bitmap != null) {
                this.snapshotView.setImageBitmap(bitmap);
                MainActivity.fadeIn(this.snapshotView, duration);
                MainActivity.fadeOut(this.previewContainer, duration);
            }

            // The flag is cleared before the state check, so one request causes at most one
            // switch, and it is dropped if the view has left LIVE_VIEW.
            if(this.switchRequested) {
                this.switchRequested = false;
                if(!this.paused && this.state == CameraViewState.LIVE_VIEW) {
                    // Toggles the facing: 0 becomes 1, and any other value becomes 0.
                    if(this.cameraFacing == 0) {
                        this.cameraFacing = 1;
                    } else {
                        this.cameraFacing = 0;
                    }

                    // The current camera is released before the other one is opened, and the state
                    // becomes OPENING after the open call.
                    this.controller.release();
                    this.controller.openCamera(this.cameraFacing);
                    this.setState(CameraViewState.OPENING);
                    Context context = this.getContext();
                    int camera = this.cameraFacing;
                    // SharedPreferences.apply writes asynchronously, so saving the facing does not
                    // block the UI thread.
                    SharedPreferences.Editor editor = MainActivity.getPreferences(context).edit();
                    editor.putInt("camerafacing", camera);
                    editor.apply();
                }
            }
        }

    }

    @Override
    public final void onOrientationChanged(int orientation) {
        this.controller.onOrientationChanged(orientation);
        this.toolbar.onOrientationChanged(orientation);
    }
}
