/*
 * Starts an autofocus pass when clicked, but only if both the view and its controller are in live
 * view and the controller supports autofocus; otherwise the click does nothing.
 */
package com.obnezo.app.camera;

import android.view.View;

import unnamed.CameraState;

final class FocusClickListener implements View.OnClickListener {
    private CameraView cameraView;

    FocusClickListener(CameraView cv) {
        this.cameraView = cv;
    }

    @Override
    public final void onClick(View view) {
        CameraView cv = this.cameraView;
        if(cv.state == CameraViewState.LIVE_VIEW) {
            CameraController cc = cv.controller;
            if(cc.state == CameraState.LIVE_VIEW && cc.autoFocusSupported) {
                cc.camera.autoFocus(cc.autoFocusCallback);
            }

        }
    }
}
