/*
 * Does nothing when the error dialog is cancelled, so cancelling only dismisses it.
 */
package unnamed;

import android.content.DialogInterface;

final class ErrorDialogCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
