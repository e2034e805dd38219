/*
 * Chat row holder that runs the shared message-holder setup, then looks up the row's audio clip
 * view by its audionote id.
 */
package unnamed;

import android.view.View;

import com.obnezo.app.audio.AudioClipView;
import com.lanrodex.bobsled.R;

/**
 * View holder for an audio item.
 *
 * @see AudioClipView
 */
final class AudioRowHolder extends ChatMessageHolder {
    AudioClipView audioClip;
    AudioRowHolder(int type, View view, boolean streaming) {
        super(type, view, streaming);
        audioClip = (AudioClipView) view.findViewById(R.id.audionote);
    }
}
