package unnamed;

import com.obnezo.app.util.ListDialogItem;

/**
 * Used as a call-back for List Selection.
 * Implemented by the target fragment or the activity.
 */
public interface ListDialogListener {

	/**
	 * Notify Selection of a List item
	 */
	public void onListItemSelected(final ListDialogItem item, final String title, final int extraInt, final String extraString);
}
