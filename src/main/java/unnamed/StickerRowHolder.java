/*
 * Chat row holder for sticker messages that runs the shared setup, then keeps the sticker
 * ImageView found by its sticker id.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class StickerRowHolder extends ChatMessageHolder {
    ImageView sticker;
    StickerRowHolder(int type, View view, boolean streaming) {
        super(type, view, streaming);
        sticker = (ImageView) view.findViewById(R.id.sticker);
    }
}
