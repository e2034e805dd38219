/*
 * Single callback CameraPreview fires after binding the camera to its surface.
 */
package unnamed;

public interface PreviewReadyListener {
    void onPreviewStarted();
}
