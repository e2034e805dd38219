package com.obnezo.app.camera;

import android.view.View;

import unnamed.AppUtils;

/**
 * Click handler that opens the app settings screen using the CameraView's context.
 */
final class OpenSettingsListener implements View.OnClickListener {
    private CameraView cameraView;

    OpenSettingsListener(CameraView cv) {
        this.cameraView = cv;
    }

    @Override
    public final void onClick(View view) {
        AppUtils.openAppSettings(this.cameraView.getContext());
    }
}
