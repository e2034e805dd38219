/*
 * Passes the bound message's attachment to the adapter's openPlaceDetail when a place preview is
 * tapped; the item is captured at bind time.
 */
package unnamed;

import android.view.View;

final class PlaceClickListener implements View.OnClickListener {
    private MultichatInactiveAdapter adapter;
    private MessageItem item;

    PlaceClickListener(MultichatInactiveAdapter adapter, MessageItem messageItem) {
        this.adapter = adapter;
        this.item = messageItem;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.openPlaceDetail(this.item.message.attachment);
    }
}
