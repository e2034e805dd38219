/*
 * Does nothing when the no button of the leave dialog is pressed, so the dialog closes without
 * sending a request.
 */
package unnamed;

import android.content.DialogInterface;

final class NoOpNegativeListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
