/*
 * As soon as the shared MediaPlayer finishes preparing, starts playback and sets the AudioPlayer's
 * state to 2.
 */
package unnamed;

import android.media.MediaPlayer;

final class PreparedListener implements MediaPlayer.OnPreparedListener {
    private AudioPlayer audioPlayer;

    PreparedListener(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.audioPlayer.player.start();
        this.audioPlayer.state = 2;
    }
}
