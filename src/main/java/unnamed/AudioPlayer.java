/*
 * Holds one MediaPlayer for the whole process, together with a numeric playback state and the
 * current asset. Three listener objects each keep a reference back to this holder: preparing
 * starts playback and sets state 2, completion sets state 4, and any error calls reset, which sets
 * state 0 and clears currentFile.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class AudioPlayer {
    private static AudioPlayer instance;

    public MediaPlayer player;
    public int state;
    public AssetFileDescriptor currentFile;

    public MediaPlayer.OnPreparedListener preparedListener = new PreparedListener(this);

    public MediaPlayer.OnCompletionListener completionListener = new CompletionListener(this);

    public MediaPlayer.OnErrorListener errorListener = new PlaybackErrorListener(this);

    private AudioPlayer() {
    }

    /**
     * Creates the single instance lazily; the first read skips the lock once the instance exists,
     * and the second null check under the class lock stops two threads from each creating one.
     */
    public static AudioPlayer getInstance() {
        AudioPlayer result = instance;
        if (result != null) {
            return result;
        } else {
            synchronized (AudioPlayer.class) {
                if (instance == null) {
                    instance = new AudioPlayer();
                }

                result = instance;
            }
            return result;
        }
    }

    /**
     * player must already be assigned before this runs, because it is dereferenced directly.
     */
    public final void reset() {
        this.player.reset();
        this.currentFile = null;
        this.state = 0;
    }
}
