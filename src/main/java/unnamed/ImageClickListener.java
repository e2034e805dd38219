/*
 * Passes the bound message's attachment to the adapter's openImage when the image is tapped; the
 * item is fixed when the listener is created at bind time.
 */
package unnamed;

import android.view.View;

final class ImageClickListener implements View.OnClickListener {
    private MultichatInactiveAdapter adapter;
    private MessageItem item;

    ImageClickListener(MultichatInactiveAdapter adapter, MessageItem messageItem) {
        this.adapter = adapter;
        this.item = messageItem;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.openImage(this.item.message.attachment);
    }
}
