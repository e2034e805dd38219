/*
 * Cancel button of the send confirmation dialog; it does nothing, so nothing is sent and the list
 * stays open.
 */
package com.obnezo.app.sharing;

import android.content.DialogInterface;

final class CancelShareListener implements DialogInterface.OnClickListener {
    CancelShareListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
