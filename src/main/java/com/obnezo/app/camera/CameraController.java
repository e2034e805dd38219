/*
 * Drives one legacy android.hardware.Camera from open to release and turns its callbacks into
 * listener events. openCamera picks the first camera with the requested facing, moves state to
 * OPENING and starts a CameraOpenTask on the thread pool. The static accessors below let code
 * outside the instance read and write fields such as camera, cameraPreview, state and openTask,
 * and configureCamera and updateDisplayOrientation apply parameters and orientation to an opened
 * camera. onPreviewStarted moves state to LIVE_VIEW, and release returns it to CLOSED. The camera,
 * the pending open task and the media recorder are touched under lock because the UI thread and
 * background tasks share them. Preview frames are decoded, shrunk and blurred off the UI thread
 * before they reach the listener, while full pictures go to ImageSaveTask.
 */
package com.obnezo.app.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.obnezo.app.MainActivity;

import java.util.List;

import unnamed.CameraConfig;
import unnamed.CameraOpenTask;
import unnamed.CameraPreview;
import unnamed.CameraState;
import unnamed.CameraUtils;
import unnamed.ImageSaveTask;
import unnamed.ImageUtils;
import unnamed.MediaCaptureListener;
import unnamed.OrientationListener;
import unnamed.PreviewReadyListener;

public class CameraController implements OrientationListener, PreviewReadyListener {

    /**
     * Guards camera, openTask and mediaRecorder. CameraToolbar also takes it before changing flash
     * parameters, so a flash change and the locked part of release never run at the same time.
     */
    final Object lock = new Object();

    final Activity activity;
    final MediaCaptureListener photoCallback;

    /**
     * Index of the bound camera, or -1 when there is none. release sets it back to -1, and
     * updateDisplayOrientation passes it to Camera.getCameraInfo.
     */
    int cameraIndex;
    Camera camera;
    CameraPreview cameraPreview;

    /**
     * Current flash mode string. It stays null when the camera reports no flash modes, or when
     * neither a stored preference nor a default exists.
     */
    String flashMode;
    /**
     * Capability flags that configureCamera fills from the camera's supported modes. CameraToolbar
     * reads them to decide which flash options to show.
     */
    boolean autoFocusSupported;
    boolean flashSupported;
    boolean autoFlashSupported;
    boolean offFlashSupported;
    boolean onFlashSupported;

    /**
     * Holds one of the CameraState constants. openCamera proceeds only from CLOSED, and
     * resumePreview only from LIVE_VIEW.
     */
    int state;
    int facing;
    /**
     * Rotation in degrees from CameraUtils.getCameraDisplayOrientation, handed to
     * Parameters.setRotation for captured pictures.
     */
    int rotation;
    /**
     * Value that updateDisplayOrientation computes and passes to Camera.setDisplayOrientation.
     */
    int displayOrientation;
    /** Orientation of the open camera's sensor, in degrees; set with the display orientation */
    int sensorOrientation;

    MediaRecorder mediaRecorder;
    /**
     * Preview format, size, id and orientation that decodeFrame uses to decode and turn each
     * preview frame.
     */
    CameraConfig previewInfo;
    Uri outputUri;

    /** Device orientation reported through onOrientationChanged */
    int deviceOrientation;
    /**
     * Pending open task, kept so that release can cancel it; closeOpenTask clears it.
     */
    private CameraOpenTask openTask;

    /**
     * True when the camera lists automatic antibanding or automatic white balance.
     */
    private boolean hasAutoAdjust;

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public CameraController(Activity activity, MediaCaptureListener photoCallback) {
        this.activity = activity;
        this.photoCallback = photoCallback;

        // camera config
        cameraIndex = -1;
        camera = null;
        flashMode = null;
        flashSupported = false;
        autoFlashSupported = false;
        offFlashSupported = false;
        onFlashSupported = false;
        autoFocusSupported = false;
        // Starting in CLOSED lets the first openCamera call through.
        state = CameraState.CLOSED;
    }

    /**
     * Does nothing unless the controller is CLOSED, so calls made while opening or live are
     * ignored. It scans cameras in index order and opens the first one whose facing matches, for
     * example CAMERA_FACING_FRONT. When none matches, state stays CLOSED and no task starts.
     */
    @UiThread
    final void openCamera(int facing) {
        if (state != CameraState.CLOSED)
            return;

        boolean cameraFound;
        int cameraIndex2Open;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // find the camera of the passed facing
        cameraFound = false;
        cameraIndex2Open = -1;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraFound = true;
                cameraIndex2Open = i;
                break;
            }
        }

        if (cameraFound) {
            // State changes to OPENING before the task starts, so a second openCamera call returns
            // early.
            state = CameraState.OPENING;
            this.facing = facing;
            // Flags from any earlier camera are cleared, so none of its capabilities show until
            // configureCamera fills them for the new one.
            autoFocusSupported = false;
            flashSupported = false;
            autoFlashSupported = false;
            offFlashSupported = false;
            onFlashSupported = false;
            hasAutoAdjust = false;
            // The task is created and started under the lock so that release sees it and can
            // cancel it. The chosen camera index is its only argument.
            synchronized (lock) {
                openTask = new CameraOpenTask(this, (byte) 0);
                openTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cameraIndex2Open);
            }
        }
    }

    /**
     * Sets CLOSED first. Then, under the lock, it releases the recorder, cancels a pending open,
     * detaches the preview callbacks, and stops and frees the camera. With no camera open, only
     * the recorder, index and task steps run, so repeating the call does no further camera work.
     */
    @UiThread
    public final void release() {

        state = CameraState.CLOSED;

        synchronized (lock) {
            releaseRecorder();

            cameraIndex = -1;

            if (openTask != null) {
                openTask.cancel(true);
            }

            if (camera != null) {
                // Clearing the frame callback first stops previewCallback from receiving frames
                // while the camera shuts down.
                camera.setPreviewCallback(null);

                // The preview is removed from its holder's callbacks, so it stops getting surface
                // events after release.
                if (cameraPreview != null) {
                    cameraPreview.getHolder().removeCallback(cameraPreview);
                }

                camera.stopPreview();
                camera.release();
                // A null camera marks it as released. onPreviewStarted and
                // CameraToolbar.setFlashMode check for null before they use it.
                camera = null;
            }
        }
    }

    /**
     * Stops, resets and frees the recorder under the lock. The lock is reentrant, so release can
     * call this while it already holds it.
     */
    @UiThread
    final void releaseRecorder() {

        synchronized (lock) {
            if (mediaRecorder != null) {
                try {
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException ignored) {
                        // Stopping without any data being received will throw
                    }

                    mediaRecorder.reset();
                    mediaRecorder.release();
                    mediaRecorder = null;
                } catch (IllegalStateException e) {
                    // If reset or release throws IllegalStateException, the recorder reference is
                    // kept and the method returns.
                    return;
                }
            }
        }
    }

    // Preview
    @UiThread
    public final void resumePreview() {
        if (state != CameraState.LIVE_VIEW)
            return;

        camera.startPreview();
    }

    /**
     * Stores the device orientation with 90 and 270 swapped: 90 becomes 270, 270 becomes 90, and 0
     * or 180 pass through unchanged.
     */
    @Override
    public final void onOrientationChanged(int orientation) {
        switch (orientation) {
            case 90:
                deviceOrientation = 270;
                break;
            case 270:
                deviceOrientation = 90;
                break;
            default:
                deviceOrientation = orientation;
        }
    }


    /**
     * Marks the controller LIVE_VIEW. Then, under the lock, it starts the preview and registers
     * oneShotCallback for the next frame only.
     */
    @Override
    public final void onPreviewStarted() {
        state = CameraState.LIVE_VIEW;

        synchronized (lock) {
            if (camera != null) {
                camera.startPreview();
                camera.setOneShotPreviewCallback(oneShotCallback);
            }
        }
    }


    /**
     * Fires once, for the first frame after onPreviewStarted, and reports it to the listener
     * through onCaptureCancelled. The frame bytes are not used.
     */
    private Camera.PreviewCallback oneShotCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            if (photoCallback != null) {
                photoCallback.onCaptureCancelled();
            }
        }

    };

    /**
     * Reads the camera's parameters once and derives the controller's capability flags. It then
     * sets antibanding, flash, rotation, picture size and JPEG quality on the same Parameters
     * object, and nothing reaches the camera until the single setParameters call at the end. It
     * reads controller.facing, so facing must already be set, as openCamera does.
     */
    public static void configureCamera(@NonNull CameraController controller, @NonNull Camera camera, int cameraIndex, @NonNull Context context) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> supportedModes;

        controller.flashSupported = false;
        controller.autoFlashSupported = false;
        controller.offFlashSupported = false;
        controller.onFlashSupported = false;
        supportedModes = parameters.getSupportedFlashModes();
        // A null list means no flash at all. Any non-null list marks flash as supported, even if
        // it lacks auto, off and on.
        if (supportedModes != null) {
            controller.flashSupported = true;
            for (String mode : supportedModes) {
                switch (mode) {
                    case Camera.Parameters.FLASH_MODE_AUTO:
                        controller.autoFlashSupported = true;
                        break;
                    case Camera.Parameters.FLASH_MODE_OFF:
                        controller.offFlashSupported = true;
                        break;
                    case Camera.Parameters.FLASH_MODE_ON:
                        controller.onFlashSupported = true;
                        break;
                }
            }
        }

        controller.autoFocusSupported = false;
        supportedModes = parameters.getSupportedFocusModes();
        for (String mode : supportedModes) {
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)) {
                controller.autoFocusSupported = true;
                break;
            }
        }

        // hasAutoAdjust becomes true if either auto antibanding or auto white balance is listed.
        // Only auto antibanding is then applied, and only when the antibanding list contains it.
        controller.hasAutoAdjust = false;
        supportedModes = parameters.getSupportedAntibanding();
        if (supportedModes != null) {
            for (String mode : supportedModes) {
                if (Camera.Parameters.ANTIBANDING_AUTO.equals(mode)) {
                    controller.hasAutoAdjust = true;
                    break;
                }
            }
        }
        supportedModes = parameters.getSupportedWhiteBalance();
        if (supportedModes != null) {
            for (String mode : supportedModes) {
                if (Camera.Parameters.WHITE_BALANCE_AUTO.equals(mode)) {
                    controller.hasAutoAdjust = true;
                    break;
                }
            }
        }
        List<String> antibandingModes = parameters.getSupportedAntibanding();
        if (controller.hasAutoAdjust && antibandingModes != null
                && antibandingModes.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
        }

        {
            String flashModeKey;
            String defaultFlashMode;
            int targetFacing = controller.facing;

            controller.flashMode = null;
            if (controller.flashSupported) {
                // The saved mode is kept per facing, for example under cameraflashmodefront for
                // the front camera. The default prefers auto, then off, then on, so a camera
                // listing only off and on defaults to off.
                flashModeKey = targetFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "cameraflashmodefront" : "cameraflashmodeback";
                defaultFlashMode =
                        controller.autoFlashSupported ? Camera.Parameters.FLASH_MODE_AUTO :
                                controller.offFlashSupported ? Camera.Parameters.FLASH_MODE_OFF :
                                        controller.onFlashSupported ? Camera.Parameters.FLASH_MODE_ON :
                                                null;
                // A stored preference overrides the default. setFlashMode is skipped when both are
                // null.
                controller.flashMode = MainActivity.getStringPreference(controller.activity, flashModeKey, defaultFlashMode);

                if (controller.flashMode != null) {
                    parameters.setFlashMode(controller.flashMode);
                }
            }
        }

        controller.rotation = CameraUtils.getCameraDisplayOrientation(controller.activity, cameraIndex);
        parameters.setRotation(controller.rotation);

        Point screenSize = CameraUtils.getDefaultPreviewSize(context);
        // The picture size is picked from the supported picture sizes by
        // CameraUtils.findOptimalPreviewSize, measured against the default preview size for this
        // context.
        Point bestPictureSize = CameraUtils.findOptimalPreviewSize(
                parameters.getSupportedPictureSizes(), screenSize);
        parameters.setPictureSize(bestPictureSize.x, bestPictureSize.y);
        // 100 is the highest JPEG quality the Parameters API accepts.
        parameters.setJpegQuality(100);

        camera.setParameters(parameters);
    }

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public final void onAutoFocus(boolean success, Camera camera) {}
    };

    Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public final void onShutter() {
            if (getPhotoCallback(CameraController.this) != null) {
                getPhotoCallback(CameraController.this).onError();
            }
        }
    };


    /**
     * These setters return the value they store so callers can use them inside expressions.
     * closeOpenTask below always returns null.
     */
    public static int setCameraIndex(CameraController controller, int cameraIndex) {
        controller.cameraIndex = cameraIndex;
        return cameraIndex;
    }

    public static Activity getActivity(CameraController controller) {
        return controller.activity;
    }

    public static Camera setCamera(CameraController controller, Camera camera) {
        controller.camera = camera;
        return camera;
    }

    public static CameraPreview setCameraPreview(CameraController controller, CameraPreview cameraPreview) {
        controller.cameraPreview = cameraPreview;
        return cameraPreview;
    }

    public static int setState(CameraController controller, int state) {
        controller.state = state;
        return state;
    }

    public static Object getLock(CameraController controller) {
        return controller.lock;
    }

    public static CameraOpenTask closeOpenTask(CameraController controller) {
        controller.openTask = null;
        return null;
    }

    public static int getState(CameraController controller) {
        return controller.state;
    }

    public static MediaCaptureListener getPhotoCallback(CameraController controller) {
        return controller.photoCallback;
    }

    /**
     * Records the sensor orientation and sets the display orientation from it and the screen
     * rotation. For a back camera the value is (sensor - screen + 360) % 360, so sensor 90 at
     * screen 0 gives 90. For a front camera the sum is taken and then mirrored: sensor 270 at
     * screen 0 gives 270, then (360 - 270) % 360 = 90. It needs a valid cameraIndex and a non-null
     * camera.
     */
    public static void updateDisplayOrientation(CameraController controller) {

        // See android.hardware.Camera.setDisplayOrientation for
        // documentation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(controller.cameraIndex, info);
        controller.sensorOrientation = info.orientation;
        final int degrees = CameraUtils.getDisplayRotationDegrees(controller.activity);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            controller.displayOrientation = (info.orientation + degrees) % 360;
            controller.displayOrientation = (360 - controller.displayOrientation) % 360; // compensate
            // the
            // mirror
        } else {
            controller.displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        controller.camera.setDisplayOrientation(controller.displayOrientation);
    }

    public static CameraPreview getCameraPreview(CameraController controller) {
        return controller.cameraPreview;
    }

    /**
     * Hands the captured JPEG bytes, the activity and the listener to an ImageSaveTask on the
     * thread pool.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public final void onPictureTaken(byte[] data, Camera camera) {
            new ImageSaveTask(getActivity(CameraController.this), getPhotoCallback(CameraController.this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        }
    };

    /**
     * Starts one AsyncTask per frame. Decoding and blurring run in doInBackground, and
     * onPostExecute delivers the bitmap on the UI thread; the bitmap may be null when decoding
     * failed.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public final void onPreviewFrame(byte[] data, Camera camera) {

            new AsyncTask<byte[], Void, Bitmap>() {

                @Override
                protected final Bitmap doInBackground(byte[]... params) {
                    return decodeFrame(params[0]);
                }

                @Override
                protected final void onPostExecute(Bitmap bitmap) {
                    if (photoCallback != null) {
                        photoCallback.onBitmapReady(bitmap);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        }
    };

    /**
     * Decodes the frame using previewInfo, shrinks and turns it, frees the intermediate bitmap,
     * then blurs with radius 8. It returns null when any step yields null or memory runs out.
     */
    private Bitmap decodeFrame(byte[] jpegData) {

        Bitmap bmpPreview = null;

        try {
            Bitmap unrotatedBmp = decodeJpeg(jpegData, previewInfo, activity);
            if (unrotatedBmp == null) {
                return null;
            }

            Bitmap rotatedBmp = rotateBitmap(unrotatedBmp, previewInfo);
            // Recycled as soon as rotateBitmap has read it, which frees its pixels before the blur
            // runs.
            unrotatedBmp.recycle();

            if (rotatedBmp == null) {
                return null;
            }

            final int BLUR_RADIUS = 8;
            ImageUtils imageUtils = ImageUtils.getInstance(activity);
            bmpPreview = imageUtils.blur(rotatedBmp, BLUR_RADIUS);

        } catch (OutOfMemoryError e) { e.getMessage(); }

        return bmpPreview;
    }


    /**
     * Decodes a preview frame into a bitmap.
     *
     * @param jpegData the frame data
     * @param info the preview format and size
     * @return bitmap, or null if the format is not supported
     */
    private static
    @Nullable
    Bitmap decodeJpeg(@NonNull byte[] jpegData, @NonNull CameraConfig info, @NonNull Context context) {
        // Stays null unless one of the branches succeeds. An OutOfMemoryError during decoding also
        // leaves it null.
        Bitmap bitmap = null;

        try {
            // The pixel format is read from info.previewFormat. NV21 goes through the YUV converter.
            // JPEG and RGB_565 go through BitmapFactory. Any other format returns null.
            if (info.previewFormat == ImageFormat.NV21) {
                ImageUtils imageUtils = ImageUtils.getInstance(context);
                bitmap = imageUtils.convertYuvToBitmap(jpegData, info.previewSize.width, info.previewSize.height);

            } else if (info.previewFormat == ImageFormat.JPEG || info.previewFormat == ImageFormat.RGB_565) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves memory.
                // Dithering smooths the reduced colour depth.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

            } else {
                new StringBuilder().append("previewFormat not supported, format=").append(info.previewFormat);

            }
        } catch (OutOfMemoryError e) { }

        return bitmap;
    }


    /**
     * Rotates bitmap by the frame's rotation then scales it down.
     *
     * @param bitmap the bitmap to transform
     * @param info the camera facing and rotation
     * @return the rotated and scaled bitmap
     */
    private static
    @Nullable
    Bitmap rotateBitmap(@NonNull Bitmap bitmap, @NonNull CameraConfig info) {
        Bitmap rotatedBitmap = null;
        try {
            final float SCALE_FACTOR = 0.125f; // 1/8 of original size

            // Flip horizontally for front camera
            float xScale = (info.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) ? -1f : 1f;

            // Mirror the rotation for front camera
            int rotation = info.orientation;
            if (info.cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // With info.orientation 90 this gives 270. With 0 it gives 360, which is the same as
                // no turn.
                rotation = 360 - info.orientation;
            }

            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            Matrix matrix = new Matrix();

            // Pre rotate matrix based on frame rotation
            matrix.preRotate(rotation);

            // Post scale matrix based on cameraId
            matrix.postScale(xScale * SCALE_FACTOR, 1 * SCALE_FACTOR);

            // Post translate matrix based on image size
            matrix.postTranslate(imageWidth / 2f, imageHeight / 2f);

            // The output size comes from the transformed bounds. For example, a 640x480 frame
            // scaled by 0.125 and turned 90 degrees yields a 60x80 bitmap.
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, imageWidth, imageHeight, matrix, false);

        } catch (OutOfMemoryError e) { }
        return rotatedBitmap;
    }

}
