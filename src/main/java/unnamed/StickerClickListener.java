/*
 * Handles a tap on a sticker by calling the host's onMenuAction with the adapter's layoutRes, as a
 * tap on a text body does.
 */
package unnamed;

import android.view.View;

final class StickerClickListener implements View.OnClickListener {
    private MultichatInactiveAdapter adapter;

    StickerClickListener(MultichatInactiveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        this.adapter.host.onMenuAction(this.adapter.layoutRes);
    }
}
