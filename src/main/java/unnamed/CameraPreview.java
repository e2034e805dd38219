/*
 * SurfaceView that shows a camera's live preview, sized and centred on the screen. On surface
 * creation, and on each surface change after the preview is stopped, it applies the preferred
 * preview format, binds the camera to the holder and tells the listener the preview has started.
 * The first measure pass picks the supported preview size closest to the screen, keeps it in
 * optimalSize and writes it to the camera. Later passes reuse that size to scale and centre the
 * view.
 */
package unnamed;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    @SuppressWarnings("unused")
    private static final String TAG = "app_" + CameraPreview.class.getSimpleName();

    private Camera camera;
    /**
     * Chosen once in onMeasure; null means the camera's preview size has not been set by this view
     * yet.
     */
    private Point optimalSize;
    private Point screenSize;
    private PreviewReadyListener callback;

    public CameraPreview(Context context, Camera camera, PreviewReadyListener callback, Point screenSize) {
        super(context);
        this.camera = camera;
        this.callback = callback;
        this.screenSize = screenSize;

        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        setupWithSurface(holder);
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // A change can arrive without a surface; nothing is rebound until a later call brings one.
        if (holder.getSurface() == null) {
            return;
        }

        // The preview is stopped before the parameters are changed. An exception here, for example
        // when no preview is running, is ignored.
        try {
            camera.stopPreview();
        } catch (Exception ignored) {
        }

        setupWithSurface(holder);
    }

    private void setupWithSurface(SurfaceHolder holder) {
        try {
            Camera.Parameters p = camera.getParameters();
            setOptimalPreviewFormat(p);
            camera.setParameters(p);

            camera.setPreviewDisplay(holder);

            callback.onPreviewStarted();

        } catch (IOException e) {
            new StringBuilder("Error setting camera preview: ").append(e.getMessage());
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (optimalSize == null) {
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            optimalSize = CameraUtils.findOptimalPreviewSize(previewSizes, screenSize);

            parameters.setPreviewSize(optimalSize.x, optimalSize.y); // set final params
            setOptimalPreviewFormat(parameters);
            camera.setParameters(parameters);
        }

        Point newSize = CameraUtils.getFittedSize(optimalSize, screenSize);
        // The offsets centre the view and split any overflow over both edges. A 1080x1920 screen
        // with a fitted 1080x2000 view gives X = 540 - 540 = 0 and Y = 960 - 1000 = -40.
        int centerX = (screenSize.x / 2) - (newSize.x / 2);
        int centerY = (screenSize.y / 2) - (newSize.y / 2);
        setTranslationX(centerX);
        setTranslationY(centerY);
        setMeasuredDimension(newSize.x, newSize.y);
    }

    // Prefers RGB_565, then JPEG, then NV21 over the current format.
    private void setOptimalPreviewFormat(Camera.Parameters parameters) {
        int format = parameters.getPreviewFormat(); // current format
        List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
        // Each test only ever moves the choice up the ranking, so list order does not matter. Once
        // RGB_565 is seen, nothing replaces it.
        for (int supportedFormat : supportedPreviewFormats) {
            if (supportedFormat == ImageFormat.RGB_565 && format != ImageFormat.RGB_565) format = supportedFormat;
            if (supportedFormat == ImageFormat.JPEG && format != ImageFormat.RGB_565 && format != ImageFormat.JPEG) format = supportedFormat;
            if (supportedFormat == ImageFormat.NV21 && format != ImageFormat.RGB_565 && format != ImageFormat.JPEG && format != ImageFormat.NV21) format = supportedFormat;
        }
        parameters.setPreviewFormat(format);
    }
}
