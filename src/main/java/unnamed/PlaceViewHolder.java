/*
 * Message holder that adds the place image view, found by its id in the item layout.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class PlaceViewHolder extends MessageViewHolder
{
	ImageView placeImage;
	PlaceViewHolder(int type, View baseView)
	{
		super(type, baseView);
		placeImage = (ImageView)baseView.findViewById(R.id.place);
	}
}
