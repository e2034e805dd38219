package com.obnezo.app.sharing;

import android.content.DialogInterface;

final class ConfirmShareListener implements DialogInterface.OnClickListener {
    ConfirmShareListener(SharingActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Sends first. Unless a sharing error has already finished this activity, it then opens the
        // chat and finishes this activity.
        SharingActivity.shareIntentContent(activity);
        if (!activity.isFinishing()) {
            SharingActivity.openTargetConversation(activity);
        }
    }

    private SharingActivity activity;
}
