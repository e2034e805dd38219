package unnamed;

import android.media.MediaPlayer;
import android.os.Handler;

/**
 * Process-wide singleton driven by PlayerState ints. mediaPlayer and currentFile must be set
 * before togglePlayback, since changeState uses mediaPlayer without a null check.
 */
public class AudioNotePlayer {
    private static AudioNotePlayer instance;
    String currentFile;
    Handler handler;
    public PlayerListener listener;
    MediaPlayer mediaPlayer;
    boolean progressing = true;
    /**
     * Polls every 50 ms. isPlaying overrides the stored state. Polling stops after reporting
     * STOPPED at 1.0, or on PAUSED.
     */
    Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (mediaPlayer != null) {
                int effectiveState = mediaPlayer.isPlaying() ? PlayerState.PLAYING : state;
                if (effectiveState == PlayerState.STOPPED) {
                    if (currentFile != null) {
                        notifyListener(effectiveState, 1.0f);
                    }
                    progressing = false;
                } else {
                    // For example, position 1500 of duration 3000 reports 0.5.
                    float progress = ((float) mediaPlayer.getCurrentPosition()) / ((float) mediaPlayer.getDuration());
                    if (currentFile != null) {
                        notifyListener(effectiveState, progress);
                    }
                    progressing = effectiveState == PlayerState.PAUSED ? false : true;
                }
                if (progressing) {
                    handler.postDelayed(progressUpdater, 50);
                }
            }
        }
    };
    /**
     * Returning true marks the error handled, so MediaPlayer does not also call the completion
     * listener.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            changeState(PlayerState.STOPPED);
            if (listener == null) {
                return true;
            }
            listener.onRecordingStopped();
            return true;
        }
    };
    int state;
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public final void onPrepared(MediaPlayer mediaPlayer) {
            changeState(PlayerState.PLAYING);
        }
    };
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public final void onCompletion(MediaPlayer mediaPlayer) {
            changeState(PlayerState.STOPPED);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance.
     */
    private AudioNotePlayer() {
        handler = new Handler();
    }

    public static AudioNotePlayer getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AudioNotePlayer.class) {
            if (instance == null) {
                instance = new AudioNotePlayer();
            }
        }
        return instance;
    }

    final void notifyListener(int playerState, float progress) {
        if (currentFile != null && listener != null) {
            listener.onPlaybackStateChanged(playerState, progress);
        }
    }

    final void changeState(int newState) {
        // state becomes PREPARING only after prepareAsync returns. Any failure falls back to
        // STOPPED and reports onRecordingStopped.
        if (newState == PlayerState.PREPARING) {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(currentFile);
                notifyListener(PlayerState.PREPARING, 0.0f);
                mediaPlayer.prepareAsync();
                state = PlayerState.PREPARING;
                return;
            } catch (Exception e) {
                changeState(PlayerState.STOPPED);
                if (listener == null) {
                    return;
                }
                listener.onRecordingStopped();
                return;
            }
        } else if (newState == PlayerState.PLAYING) {
            mediaPlayer.start();
            state = PlayerState.PLAYING;
            // Starts the progress polling loop. It keeps itself running until it sees STOPPED or
            // PAUSED.
            handler.post(progressUpdater);
            notifyListener(PlayerState.PLAYING, 0.0f);
        } else if (newState == PlayerState.PAUSED) {
            mediaPlayer.pause();
            state = PlayerState.PAUSED;
        } else if (newState == PlayerState.STOPPED) {
            state = PlayerState.STOPPED;
            notifyListener(PlayerState.STOPPED, 1.0f);
        }
    }

    public final void togglePlayback() {
        // Taps during preparation are ignored. IDLE and STOPPED both reload currentFile from
        // scratch.
        if (state != PlayerState.PREPARING) {
            if (state == PlayerState.PLAYING) {
                changeState(PlayerState.PAUSED);
            } else if (state == PlayerState.PAUSED) {
                changeState(PlayerState.PLAYING);
            } else {
                changeState(PlayerState.PREPARING);
            }
        }
    }

    /**
     * Clearing currentFile suppresses further listener updates. A new mediaPlayer is needed before
     * the next playback.
     */
    public final void release() {
        if (mediaPlayer != null) {
            state = PlayerState.IDLE;
            currentFile = null;
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
