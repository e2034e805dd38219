/*
 * Static helpers that match camera preview geometry to the device screen: they pick a supported
 * preview size, read the raw display size and rotation, and scale a preview to cover the screen.
 * Screen dimensions are reduced to short and long sides, so portrait and landscape screens give
 * the same answers.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

public class CameraUtils {
    @SuppressWarnings("unused")
    private static final String TAG = "app_" + CameraUtils.class.getSimpleName();

    @NonNull
    public static Point findOptimalPreviewSize(List<Camera.Size> sizes, Point screenResolution) {
        // Sizes within 0.2 of the screen's long/short ratio count as matching. For a 1920x1080
        // screen (about 1.78), 1280x720 passes and 640x480 (1.33) does not.
        final double ASPECT_TOLERANCE = 0.2;
        int h = (screenResolution.x > screenResolution.y) ? screenResolution.y : screenResolution.x;
        int w = (screenResolution.x > screenResolution.y) ? screenResolution.x : screenResolution.y;
        double targetAspectRatio = (double) w / h;

        // Sorts the caller's list in place with CameraSizeComparator. That order decides which
        // sizes are tried first and so which match can end the loop early.
        Collections.sort(sizes, new CameraSizeComparator());
        Camera.Size bestSize = null;
        double bestOffset = Double.MAX_VALUE;
        double aspectRatio;

        for (Camera.Size size : sizes) {
            aspectRatio = (double) size.width / size.height;
            if (Math.abs(aspectRatio - targetAspectRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            // Scores by distance of the size's height from the long screen side. A better size
            // that reaches the long screen side in width or the short side in height ends the
            // search; e.g. 1920x1080 gives offset 840 and 1920 >= 1920, so it stops there.
            final double heightOffset = Math.abs(size.height - w);
            if (heightOffset < bestOffset) {
                if (size.width >= w || size.height >= h) {
                    bestSize = size;
                    bestOffset = heightOffset;
                    break;
                }

                bestSize = size;
                bestOffset = heightOffset;
            }
        }

        // No size matches the aspect ratio: take the closest height regardless of ratio.
        if (bestSize == null) {
            double minResolutionDifference = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - w) < minResolutionDifference) {
                    bestSize = size;
                    minResolutionDifference = Math.abs(size.height - w);
                }
            }
        }

        // If sizes is empty, bestSize stays null and this line throws NullPointerException.
        return new Point(bestSize.width, bestSize.height);
    }

    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // The 720x1280 default is returned unchanged before Ice Cream Sandwich, and kept when the
        // reflective calls fail.
        Point result = new Point(720, 1280);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // After 4.2
            // getRealSize reports the full display, including areas used by system decorations
            // such as the navigation bar.
            d.getRealSize(result);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Before 4.2
            try {
                // The raw size methods are reached by reflection; any failure leaves the default
                // values in place.
                result.x = (Integer)Display.class.getMethod("getRawWidth").invoke(d);
                result.y = (Integer)Display.class.getMethod("getRawHeight").invoke(d);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            }
        }

        return result;
    }


    public static int getCameraDisplayOrientation(Context context, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int rotation = getDisplayRotationDegrees(context);
        // Adding 360 keeps the result non-negative. A sensor orientation of 90 with display
        // rotation 270 gives (90 - 270 + 360) % 360 = 180.
        return (info.orientation - rotation + 360) % 360;
    }

    public static int getDisplayRotationDegrees(Context context) {
        int rotation = 0;
        // A null context is treated as rotation 0.
        if (context != null) {
            Display d = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            rotation = d.getRotation();
        }

        int degrees = 0;
        switch(rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        return degrees;
    }

    public static Point getFittedSize(Point original, Point screenSize) {
        int imgShortSide = (original.y < original.x) ? original.y : original.x;
        int imgLongSide = (original.y >= original.x) ? original.y : original.x;
        int screenShortSide = (screenSize.x > screenSize.y) ? screenSize.y : screenSize.x;
        int screenLongSide = (screenSize.x > screenSize.y) ? screenSize.x : screenSize.y;

        float multShort = screenShortSide / (float) imgShortSide;
        float multLong = screenLongSide / (float) imgLongSide;
        // The larger factor is taken so the image covers the screen on both sides, and the image
        // is never shrunk. For example, 1280x720 on a 1080x1920 screen gives 1080/720 = 1.5 and
        // 1920/1280 = 1.5, so the result is 1080x1920. 1920x1080 on the same screen gives a factor
        // of 1 and stays 1080x1920.
        float scaleBy = Math.max(1f, Math.max(multShort, multLong));

        int longSide = (int) (scaleBy * imgLongSide);
        int shortSide = (int) (scaleBy * imgShortSide);

        // Always portrait-shaped: x is the short side and y the long side, whatever the input
        // orientation.
        return new Point(shortSide, longSide);
    }

    @NonNull
    public static Point getDefaultPreviewSize(@NonNull Context context) {
        Point screenSize = getScreenSize(context);
        float ratio = (float)screenSize.y / screenSize.x;
        // Width is fixed at 1280 and the height comes from the screen's y/x ratio. A 1080x1920
        // screen gives a ratio of about 1.78 and a height of 720.
        return new Point(1280, (int)(1280 / ratio));
    }
}
