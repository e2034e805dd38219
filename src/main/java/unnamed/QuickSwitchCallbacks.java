/*
 * Receives quick-switch item selection and drag events, each drag event tagged with the view it
 * concerns.
 */
package unnamed;

import android.view.View;

import com.obnezo.app.quickswitch.QSItem;

public interface QuickSwitchCallbacks {

    void onItemSelected(final QSItem item, final boolean wasDragged);

    void dragEntered(View dropTarget);

    void dragExited(View dropTarget);

    void onItemDropped(View dropTarget, QSItem item);
}
