/*
 * Mutable holder for a camera's preview format, preview size, id and orientation.
 */
package unnamed;

import android.hardware.Camera;

public final class CameraConfig {
  public int previewFormat;
  public Camera.Size previewSize;
  public int cameraId;
  public int orientation;

  private CameraConfig() {
  }

  public CameraConfig(byte unused) {
    this();
  }
}
