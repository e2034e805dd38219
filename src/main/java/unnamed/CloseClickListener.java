/*
 * Implements a dialog button click callback whose handler is empty, so a click adds no action of
 * its own.
 */
package unnamed;

import android.content.DialogInterface;

final class CloseClickListener
implements android.content.DialogInterface.OnClickListener
{

	@Override
	public final void onClick(DialogInterface dialoginterface, int i)
	{
	}

	CloseClickListener()
	{
	}
}
