/*
 * Message holder that adds the video image view, found by its id in the item layout.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class VideoViewHolder extends MessageViewHolder
{
	ImageView video;
	VideoViewHolder(int type, View baseView)
	{
		super(type, baseView);
		video = (ImageView)baseView.findViewById(R.id.video);
	}
	
}
