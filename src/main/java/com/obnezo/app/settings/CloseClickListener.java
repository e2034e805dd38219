/*
 * Close button callback for the profile error dialog; it does nothing, so pressing it only
 * dismisses the dialog.
 */
package com.obnezo.app.settings;

import android.content.DialogInterface;

final class CloseClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
