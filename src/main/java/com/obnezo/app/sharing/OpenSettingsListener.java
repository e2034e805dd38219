/*
 * Positive button of the missing-permission dialog on the sharing screen; it passes that activity
 * to AppUtils.openAppSettings and does nothing else.
 */
package com.obnezo.app.sharing;

import android.content.DialogInterface;

import unnamed.AppUtils;

public final class OpenSettingsListener implements DialogInterface.OnClickListener {
    OpenSettingsListener(SharingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        AppUtils.openAppSettings(activity);
    }

    private SharingActivity activity;
}
