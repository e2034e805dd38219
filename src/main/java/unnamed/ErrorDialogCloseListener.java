/*
 * Does nothing when the error dialog's close button is pressed, so the press only dismisses the
 * dialog.
 */
package unnamed;

import android.content.DialogInterface;

final class ErrorDialogCloseListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
