/*
 * Holds one shared MediaPlayer wrapper that tracks the current message clip, copies playback state
 * into that clip's audioClip and reports each change to a listener. The prepared callback marks
 * the clip state 3, starts playback, sets the player state to 2 and posts the progressUpdater
 * runnable on the handler every updateIntervalMs. The completion callback only sets state 4, which
 * the polling runnable acts on. Errors reset the player and clip and then call the listener's
 * onReset. release() drops the MediaPlayer, clip and listener, while reset() keeps the MediaPlayer
 * for reuse.
 */
package unnamed;

import android.media.MediaPlayer;
import android.os.Handler;

public class AudioClipPlayer {
    private static AudioClipPlayer instance;

    public Handler handler = new Handler();
    // Runnable for timer updates
    public Runnable progressUpdater;
    private AudioClipPlayer() {
    }
    /**
     * Returns the lazily created shared instance. The unlocked check skips locking once the
     * instance exists, and the second check inside the lock stops two threads that both saw null
     * from creating two players.
     */
    public static AudioClipPlayer getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (AudioClipPlayer.class) {
            if (instance == null) {
                instance = new AudioClipPlayer();
            }
        }

        return instance;
    }
    
    // Player state: 0 idle, 2 playing, 4 playback ended
    public int state;

    public void release() {
        state = 0;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        currentClip = null;
        listener = null;
    }
    /**
     * Requires mediaPlayer to be non-null. The clip's state and progress are set to 0 through
     * updateClipState, which also notifies the listener, before currentClip is dropped, because
     * updateClipState does nothing once currentClip is null.
     */
    public void reset() {
        mediaPlayer.reset();

        if (currentClip != null) {
            updateClipState(0, 0);
            currentClip = null;
        }
        state = 0;
    }
    /**
     * A null clip only reposts the runnable. Passing progress as false stops the polling chain,
     * because nothing is posted again.
     */
    void notifyClip(final MessageItem clip, final boolean progress) {
        if (clip != null && listener != null) {
            listener.onItem(clip);
        }
        if (progress) {
            handler.postDelayed(progressUpdater, updateIntervalMs);
        }
    }
    /**
     * A testResult of -1 leaves progress unchanged, so updateClipState(3, -1) changes only the
     * state. Any other value is stored as the clip's progress.
     */
    public void updateClipState(final int state, final float testResult) {
        if (currentClip != null) {
            currentClip.audioClip.state = state;
            if (testResult != -1) {
                currentClip.audioClip.progress = testResult;
            }
            if (listener != null) {
                listener.onItem(currentClip);
            }
        }
    }
    // Progress update interval in milliseconds
    public int updateIntervalMs = 50;

    // Last position for checks whether playback is progressing
   float lastPosition;

    public MessageItem currentClip;
    public MediaPlayer mediaPlayer;
    // Listener for player events
    public ItemCallback listener;
    // Called when mediaplayer is ready and playback is started
    public MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer player) {
            updateClipState(3, 0);
            mediaPlayer.start();
            // Starting at -1 lets the first polled position, even 0, count as progress, so the
            // first tick notifies.
            lastPosition = -1;
            state = 2;

            handler.postDelayed(progressUpdater, updateIntervalMs);
        }
    };
    public MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(final MediaPlayer player, final int type, final int extra) {
            reset();

            if (listener != null) {
                listener.onReset();
            }

            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        }
    };
    //Called when playback has finished
    public MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(final MediaPlayer mediaPlayer) {
            // Only flags the end; the polling runnable sees state 4 and finishes the clip on its
            // next ticks.
            state = 4;
        }
    };
}
