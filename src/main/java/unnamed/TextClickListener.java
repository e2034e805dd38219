/*
 * Handles a tap on a text body by calling the host's onMenuAction with the adapter's layoutRes
 * only.
 */
package unnamed;

import android.view.View;

final class TextClickListener implements View.OnClickListener {
    private MultichatInactiveAdapter adapter;

    TextClickListener(MultichatInactiveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.host.onMenuAction(this.adapter.layoutRes);
    }
}
