/*
 * Passes the bound message's attachment to the adapter's openAttachment when a video preview is
 * tapped; the item is captured at bind time.
 */
package unnamed;

import android.view.View;

final class VideoClickListener implements View.OnClickListener {
    private MultichatInactiveAdapter adapter;
    private MessageItem item;

    VideoClickListener(MultichatInactiveAdapter adapter, MessageItem messageItem) {
        this.adapter = adapter;
        this.item = messageItem;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.openAttachment(this.item.message.attachment);
    }
}
