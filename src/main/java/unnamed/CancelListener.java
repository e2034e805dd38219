/*
 * Implements a dialog cancel callback that takes no action when the dialog is cancelled.
 */
package unnamed;

import android.content.DialogInterface;

final class CancelListener
implements android.content.DialogInterface.OnCancelListener
{

	@Override
	public final void onCancel(DialogInterface dialoginterface)
	{
	}

	CancelListener()
	{
	}
}
