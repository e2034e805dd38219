/*
 * Handles a click only while the view is in LIVE_VIEW. It hides the old snapshot, flags a camera
 * switch for CameraView.onBitmapReady and registers a one-shot preview callback, then fades out
 * the flash controls if flash is supported.
 */
package com.obnezo.app.camera;

import android.hardware.Camera;
import android.view.View;

import com.obnezo.app.MainActivity;

import unnamed.CameraConfig;
import unnamed.CameraState;

final class CaptureClickListener implements View.OnClickListener {
    private CameraView cameraView;

    CaptureClickListener(CameraView cv) {
        this.cameraView = cv;
    }

    @Override
    public final void onClick(View view) {
        CameraView cv = this.cameraView;
        if(cv.state == CameraViewState.LIVE_VIEW) {
            cv.snapshotView.setVisibility(View.INVISIBLE);
            cv.switchRequested = true;
            CameraController cc = cv.controller;
            if (cc.state == CameraState.LIVE_VIEW) {
                // previewInfo is rebuilt on each click, so it describes the camera id and display
                // orientation that the one-shot frame will come from.
                cc.previewInfo = new CameraConfig((byte) 0);
                cc.previewInfo.cameraId = cc.facing;
                cc.previewInfo.orientation = cc.displayOrientation;
                CameraController controller = cc;
                // Holding controller.lock and checking camera for null means the format, the size
                // and the callback are only touched on an open camera.
                synchronized (controller.lock) {
                    if (controller.camera != null) {
                        Camera.Parameters params = controller.camera.getParameters();
                        controller.previewInfo.previewFormat = params.getPreviewFormat();
                        controller.previewInfo.previewSize = params.getPreviewSize();
                        controller.camera.setOneShotPreviewCallback(controller.previewCallback);
                    }
                }
            }
            CameraToolbar toolbar = cv.toolbar;
            if(toolbar.cameraController.flashSupported) {
                toolbar.hideFlashOptions();
                MainActivity.fadeOut(toolbar.flashModeButton, toolbar.getResources().getInteger(android.R.integer.config_mediumAnimTime));
            }

        }
    }
}
