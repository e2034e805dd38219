/*
 * Caches a sticker row's ImageView in the row's tag for StickerAdapter.
 */
package unnamed;

import android.widget.ImageView;

final class StickerGridViewHolder {

	ImageView icon;
	
}
