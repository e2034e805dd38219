package unnamed;

/**
 * Hears AudioNotePlayer while it plays a recorded note.
 */
public interface PlayerListener {
    /**
     * Playback could not start or failed while playing.
     */
    void onRecordingStopped();

    /**
     * A PlayerState value and the progress as a fraction from 0 to 1.
     */
    void onPlaybackStateChanged(int playbackState, float progress);
}
