/*
 * Cancel callback for the profile error dialog that does nothing, so cancelling only closes the
 * dialog.
 */
package com.obnezo.app.settings;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {}
}
