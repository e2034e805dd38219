/*
 * Opens a camera by index on a background thread and configures it through the controller. Back on
 * the main thread it stores the index and camera under the controller's lock. If the controller is
 * still opening and has a photo callback, there are two outcomes. A null camera sets the state to
 * closed and notifies the callback. A real camera gets its display orientation updated and a new
 * preview view placed in the camera_preview frame. Otherwise, and also on cancellation, the
 * controller is released.
 */
package unnamed;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.widget.FrameLayout;

import com.obnezo.app.camera.CameraController;
import com.lanrodex.bobsled.R;

public final class CameraOpenTask extends AsyncTask<Integer, Void, Camera> {
  /**
   * Stays -1 until openCamera reads the first parameter; onPostExecute stores it even when opening
   * failed.
   */
  private int cameraId = -1;

  private CameraController controller;

  private CameraOpenTask(CameraController controller) {

    this.controller = controller;
  }

  public CameraOpenTask(CameraController controller, byte unused) {
    this(controller);
  }

  @Override protected Camera doInBackground(Integer... params) {
    return openCamera(params);
  }

  @Override protected void onPostExecute(Camera result) {
    synchronized(CameraController.getLock(controller)) {
      CameraController.setCameraIndex(controller, cameraId);
      CameraController.setCamera(controller, result);
    }

    if (CameraController.getState(controller) == CameraState.OPENING &&
        CameraController.getPhotoCallback(controller) != null) {
      if (result == null) {
        CameraController.setState(controller, CameraState.CLOSED);
        CameraController.getPhotoCallback(controller).onCameraClosed();
      } else {
        CameraController.updateDisplayOrientation(controller);
        Point screenSize = CameraUtils.getScreenSize(CameraController.getActivity(controller));

        CameraController.setCameraPreview(controller, new CameraPreview(
            CameraController.getActivity(controller), result, controller, screenSize));

        FrameLayout preview = (FrameLayout) CameraController.getActivity(controller)
            .findViewById(R.id.camera_preview);
        // Clears any earlier preview view so only the new one is shown.
        preview.removeAllViews();
        preview.addView(CameraController.getCameraPreview(controller));
      }
    } else {
      controller.release();
    }
  }

  private Camera openCamera(Integer... params) {
    // Only the first parameter is used; calling with none throws ArrayIndexOutOfBoundsException
    // here.
    cameraId = params[0];
    Camera camera = null;
    // Camera.open throws RuntimeException when the camera cannot be connected. That is swallowed,
    // so the task yields null, which onPostExecute treats as a failed open.
    try {
      camera = Camera.open(cameraId);
      if (camera != null) {
        CameraController.configureCamera(controller, camera, cameraId, CameraController.getActivity(controller));
      }
    } catch (RuntimeException ignored) {
    }
    return camera;
  }

  @Override protected void onCancelled() {
    synchronized(CameraController.getLock(controller)) {
      CameraController.closeOpenTask(controller);
      controller.release();
    }
  }
}
