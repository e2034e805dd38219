/*
 * Runs the press-and-hold audio note recorder. A press on the record button schedules
 * RecordStartTask, which starts the shared AudioRecorder and posts RecordTimerTask to drive the
 * progress bar and clock. Releasing or sliding the finger (RecordTouchListener) and the send,
 * cancel, play and pause buttons lead to finishRecording, cancelRecording or lockRecording. Those
 * helper classes hold this presenter and read and write its package-visible fields directly:
 * state, startTime, recorder, layout and handler. Each step reports to the PhotoPickerListener
 * callback, and AudioNotePlayer reports back through the PlayerListener methods.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.audio.AudioNoteRecorderLayout;
import com.lanrodex.bobsled.R;

import java.io.File;

public final class AudioNoteRecorderPresenter implements PlayerListener {
    Context context;
    public AudioNoteRecorderLayout layout;
    View statusLayout;

    PhotoPickerListener callback;

    /**
     * Wall-clock start of the current recording, set by RecordStartTask and read by
     * RecordTimerTask to compute elapsed time.
     */
    long startTime;
    /**
     * Created with no arguments, so it posts the start and timer tasks to the looper of the thread
     * that built the presenter.
     */
    Handler handler;
    ProgressBar progressBar;
    TextView timeText;
    AudioRecorder recorder;
    /**
     * Holds a RecordState constant. StateMaps indexes its arrays with state - 1, so only those
     * constants may be stored here. RecordTouchListener, RecordStartTask and the methods below all
     * write it.
     */
    int state;

    Vibrator vibrator;

    Runnable startRecordingTask;
    Runnable timerTask;

    Animation showAnimation;
    public Animation dismissAnimation;
    /**
     * Loaded from the same resource as dismissAnimation but kept as its own instance, so the
     * listener finishRecording sets on it never fires for the dismiss animation.
     */
    Animation hideAnimation;

    // views
    private ImageButton recordButton;
    private FrameLayout playButton;
    private FrameLayout pauseButton;
    private FrameLayout cancelButton;
    private FrameLayout sendButton;

    public AudioNoteRecorderPresenter(Context context, View rootView, PhotoPickerListener callback) {
        this.context = context;

        this.callback = callback;

        state = RecordState.IDLE;

        layout = (AudioNoteRecorderLayout) rootView.findViewById(R.id.audio_recorder_layout);

        statusLayout = rootView.findViewById(R.id.audio_recording_status_layout);

        sendButton = (FrameLayout) layout.findViewById(R.id.send_button);
        cancelButton = (FrameLayout) layout.findViewById(R.id.cancel_button);
        playButton = (FrameLayout) layout.findViewById(R.id.play_button);
        pauseButton = (FrameLayout) layout.findViewById(R.id.pause_button);

        recordButton = (ImageButton) rootView.findViewById(R.id.button_record);
        progressBar = (ProgressBar) statusLayout.findViewById(R.id.audio_recorder_progressbar);
        timeText = (TextView) statusLayout.findViewById(R.id.audio_recorder_time);

        recordButton.setOnTouchListener(new RecordTouchListener(this));

        sendButton.setOnClickListener(new SendClickListener(this));

        cancelButton.setOnClickListener(new RecordCancelClickListener(this));

        playButton.setOnClickListener(new PlayClickListener(this));

        // Takes no presenter; pausing acts on the shared AudioNotePlayer only.
        pauseButton.setOnClickListener(new PauseClickListener());

        handler = new Handler();

        // The recorder is a shared instance. Its outputUri stays set after a recording ends, and
        // the play, send and cancel paths read it.
        recorder = AudioRecorder.getInstance();

        vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);

        showAnimation = AnimationUtils.loadAnimation(this.context,
                R.anim.show_audio_recorder_tray);
        dismissAnimation = AnimationUtils.loadAnimation(this.context,
                R.anim.dismiss_audio_recorder_tray);
        hideAnimation = AnimationUtils.loadAnimation(this.context,
                R.anim.dismiss_audio_recorder_tray);

        // init record task
        startRecordingTask = new RecordStartTask(this);

        timerTask = new RecordTimerTask(this);

    }

    /**
     * Outcome depends on state. While RECORDING with an output file, or in any other state such as
     * LOCKED, the recording's uri goes to onImageSelected. While RECORDING with no output file,
     * the tray is reset at once and the callback gets onRemoveSelected then onCameraSelected.
     * Every path then hides the status bar, moves to STOPPED and plays the hide animation.
     */
    final void finishRecording() {
        if (state  == RecordState.RECORDING) {
            if (recorder.hasOutputFile()) {
                if (callback != null) {
                    callback.onImageSelected(recorder.outputUri);
                }
            }
            else {
                resetLayout();
                if (callback != null) {
                    callback.onRemoveSelected();
                    callback.onCameraSelected();
                }
            }
        }
        else {
            if (callback != null) {
                callback.onImageSelected(recorder.outputUri);
            }
        }

        hideStatus();
        state = RecordState.STOPPED;
        // resetLayout sets the tray to GONE once the hide animation has finished.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The check runs when the animation ends, so a recording started again during the
                // animation changes state and keeps its tray from being hidden.
                if (state == RecordState.STOPPED) {
                    resetLayout();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.startAnimation(hideAnimation);
    }

    final void hideStatus() {
        statusLayout.setVisibility(View.GONE);
        progressBar.setProgress(0);
    }

    /**
     * Returns the tray to its resting look: highlights hidden, background scale 1, send and cancel
     * buttons back to zero offset, record button shown in place of play and pause. The scale and
     * offset changes run as view property animations, not instant jumps.
     */
    final void resetLayout() {
        AudioNoteRecorderLayout layout = this.layout;
        layout.sendButtonBg.setVisibility(View.INVISIBLE);
        layout.cancelButtonBg.setVisibility(View.INVISIBLE);
        layout.recorderBgView.animate().scaleX(1.0f).scaleY(1.0f);
        layout.sendButton.animate().translationY(0.0f);
        layout.cancelButton.animate().translationX(0.0f);
        layout.playButton.setVisibility(View.INVISIBLE);
        layout.pauseButton.setVisibility(View.INVISIBLE);
        layout.recordButton.setVisibility(View.VISIBLE);
        this.layout.setVisibility(View.GONE);
    }

    /**
     * With no output file while RECORDING, the recording is dropped like a too-short one and state
     * becomes STOPPED. Otherwise the tray stays open with the play button in place of the record
     * button, and state becomes LOCKED so that a later send or release goes through
     * finishRecording.
     */
    final void lockRecording() {
        if (!recorder.hasOutputFile() && state == RecordState.RECORDING) {
            resetLayout();
            hideStatus();
            if (callback != null) {
                callback.onCameraSelected();
            }
            state = RecordState.STOPPED;
        }
        else {
            AudioNoteRecorderLayout layout = this.layout;
            layout.recordButton.setVisibility(View.INVISIBLE);
            layout.playButton.setVisibility(View.VISIBLE);
            layout.pauseButton.setVisibility(View.INVISIBLE);
            state = RecordState.LOCKED;
        }
    }

    /**
     * Stops any playback through the shared player before the file is removed. The toast appears
     * only when the recording was still running and had produced no output file.
     */
    public final void cancelRecording() {
        AudioNotePlayer.getInstance().release();

        if (state == RecordState.RECORDING && !recorder.hasOutputFile()) {
            Toast.makeText(context, context.getString(R.string.app_press_longer),
                    Toast.LENGTH_SHORT).show();
        }

        // Deletes whatever file the last recording pointed at, even if a callback has already
        // received its uri.
        if (recorder.outputUri != null) {
            File file = new File(recorder.outputUri.getPath());
            if (file.exists()) {
                file.delete();
            }
        }

        resetLayout();
        hideStatus();
        if (callback != null) {
            callback.onCameraSelected();
        }
        state = RecordState.STOPPED;
    }

    @Override
    public final void onRecordingStopped() {
        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * progress is a fraction scaled to the bar's 0 to 100 range, so 0.42 becomes 42.
     */
    @Override
    public final void onPlaybackStateChanged(int playbackState, float progress) {
        progressBar.setProgress((int) (progress * 100));

        // playbackState must be a PlayerState constant of at least 1. PLAYING maps to 1 and shows
        // pause, PAUSED and STOPPED map to 2 and 3 and show play, and any unmapped entry is 0 and
        // leaves the buttons as they are.
        switch (StateMaps.recorderStateMap[playbackState - 1]) {
            case 1:
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
