package com.obnezo.app.sharing;

import android.content.DialogInterface;

/**
 * Cancel only closes the dialog; the chosen conversation is not used.
 */
final class SharingActivity$4 implements DialogInterface.OnClickListener {
    SharingActivity$4() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {}
}
