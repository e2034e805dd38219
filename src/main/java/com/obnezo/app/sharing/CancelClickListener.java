/*
 * Cancel button of the missing-permission dialog; it does nothing, so the dialog simply closes.
 */
package com.obnezo.app.sharing;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
