/*
 * Message holder that adds the sticker image view, found by its id in the item layout.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class StickerViewHolder extends MessageViewHolder
{
	ImageView sticker;
	StickerViewHolder(int type, View baseView)
	{
		super(type, baseView);
		sticker = (ImageView)baseView.findViewById(R.id.sticker);
	}
}
