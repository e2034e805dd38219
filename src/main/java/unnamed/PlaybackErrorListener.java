/*
 * On any MediaPlayer error, resets the shared AudioPlayer and returns true to mark the error
 * handled, so MediaPlayer does not also call the completion listener.
 */
package unnamed;

import android.media.MediaPlayer;

final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
    private AudioPlayer audioPlayer;

    PlaybackErrorListener(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        audioPlayer.reset();
        return true;
    }
}
