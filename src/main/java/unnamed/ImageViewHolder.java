/*
 * Message holder that adds the image view, found by its id in the item layout.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class ImageViewHolder extends MessageViewHolder
{
	ImageView image;
	
	
	ImageViewHolder(int type, View baseView)
	{
		super(type, baseView);
		image = (ImageView)baseView.findViewById(R.id.image);	
	}
}
