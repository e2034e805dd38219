/*
 * Play button handler: creates the shared AudioNotePlayer's MediaPlayer on first use, then points
 * the player at the last recording and toggles playback.
 */
package unnamed;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

final class PlayClickListener implements View.OnClickListener {

    private AudioNoteRecorderPresenter presenter;

    PlayClickListener(AudioNoteRecorderPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View v) {

        AudioNotePlayer player = AudioNotePlayer.getInstance();
        // The MediaPlayer is built once and reused on later clicks, with the player's own
        // prepared, completion and error listeners attached.
        if (player.mediaPlayer == null) {
            player.mediaPlayer = new MediaPlayer();
            player.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            player.mediaPlayer.setOnPreparedListener(player.preparedListener);
            player.mediaPlayer.setOnCompletionListener(player.completionListener);
            player.mediaPlayer.setOnErrorListener(player.errorListener);
        }

        // Needs recorder.outputUri to be set already, which RecordStartTask does when a recording
        // starts.
        AudioNotePlayer.getInstance().currentFile = presenter.recorder.outputUri.getPath();
        AudioNotePlayer.getInstance().togglePlayback();
    }
}
