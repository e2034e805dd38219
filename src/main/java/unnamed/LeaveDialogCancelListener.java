/*
 * Does nothing when the leave confirmation dialog is cancelled, so no request is sent.
 */
package unnamed;

import android.content.DialogInterface;

final class LeaveDialogCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
