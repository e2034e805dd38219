/*
 * Callbacks through which capture tasks report saved media, bitmaps, camera closing, cancellation
 * and errors.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obnezo.app.camera.MediaItem;

public interface MediaCaptureListener {
    void onMediaReady(MediaItem media);
    void onBitmapReady(Bitmap bitmap);
    void onCameraClosed();
    void onCaptureCancelled();
    void onError();
}
