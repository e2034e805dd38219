/*
 * On a long press of a text body, first sets that body view's tag to a fixed marker string, then
 * passes layoutRes and the message to the host's onMessageAction, and consumes the press.
 */
package unnamed;

import android.view.View;

final class TextBodyLongClickListener implements View.OnLongClickListener {
    private MultichatInactiveAdapter adapter;
    private MessageItem item;

    TextBodyLongClickListener(MultichatInactiveAdapter adapter, MessageItem messageItem) {
        this.adapter = adapter;
        this.item = messageItem;
    }

    @Override
    public final boolean onLongClick(View view) {
        view.setTag("idt_long_click_tag");
        this.adapter.host.onMessageAction(this.adapter.layoutRes, this.item.message);
        return true;
    }
}
