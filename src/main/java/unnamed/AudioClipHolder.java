/*
 * Row holder for audio rows (view types 5 and 6); it looks up the AudioClipView with id audionote
 * once, at construction.
 */
package unnamed;

import android.view.View;

import com.obnezo.app.audio.AudioClipView;
import com.lanrodex.bobsled.R;

final class AudioClipHolder extends MessageRowHolder {
    AudioClipView audioClip;

    AudioClipHolder(int viewType, View view) {
        super(viewType, view);
        this.audioClip = (AudioClipView) view.findViewById(R.id.audionote);
    }
}
