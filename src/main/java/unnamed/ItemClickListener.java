/*
 * Handles a tap on a row container by calling the host's onMenuAction with the adapter's layoutRes
 * alone, not with the message.
 */
package unnamed;

import android.view.View;

final class ItemClickListener implements View.OnClickListener {
    private MultichatInactiveAdapter adapter;
    private MessageItem item;

    ItemClickListener(MultichatInactiveAdapter adapter, MessageItem messageItem) {
        this.adapter = adapter;
        this.item = messageItem;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.host.onMenuAction(this.adapter.layoutRes);
    }
}
