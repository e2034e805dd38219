/*
 * Row holder for sticker rows (view types 11 and 12); it caches the ImageView with id sticker.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class StickerHolder extends MessageRowHolder {
	ImageView sticker;

	StickerHolder(int viewType, View view) {
		super(viewType, view);
		this.sticker = ((ImageView)view.findViewById(R.id.sticker));
	}
}
