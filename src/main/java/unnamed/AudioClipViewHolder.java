/*
 * Adds to the shared message holder a reference to the audio clip view, looked up by its layout
 * id.
 */
package unnamed;

import android.view.View;

import com.obnezo.app.audio.AudioClipView;
import com.lanrodex.bobsled.R;

final class AudioClipViewHolder extends MessageViewHolder
{
	AudioClipView audioClip;
	AudioClipViewHolder(int type, View baseView)
	{
		super(type, baseView);
		audioClip = (AudioClipView)baseView.findViewById(R.id.audionote);
	}
}
