/*
 * On a long press of a place preview, passes the adapter's layoutRes and the bound message to the
 * host's onMessageAction, and returns true to consume the press.
 */
package unnamed;

import android.view.View;

final class PlaceLongClickListener implements View.OnLongClickListener {
    private MultichatInactiveAdapter adapter;
    private MessageItem item;

    PlaceLongClickListener(MultichatInactiveAdapter adapter, MessageItem messageItem) {
        this.adapter = adapter;
        this.item = messageItem;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.adapter.host.onMessageAction(this.adapter.layoutRes, this.item.message);
        return true;
    }
}
