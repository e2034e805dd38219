/*
 * Runs 200 ms after the record button is pressed, unless the release cancels it first. It opens
 * the recorder tray, starts a MediaRecorder writing to a new audio note file and starts the timer
 * task. If no file uri can be created, the callback gets onCancelled. If setup throws, the tray is
 * reset and the callback also gets onCancelled, with state left at STARTING.
 */
package unnamed;

import android.media.MediaRecorder;
import android.net.Uri;
import android.view.View;

import com.obnezo.app.MainActivity;
import com.obnezo.app.audio.AudioNoteRecorderLayout;

final class RecordStartTask implements Runnable {

    private AudioNoteRecorderPresenter presenter;

    RecordStartTask(AudioNoteRecorderPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        presenter.state = RecordState.STARTING;

        // A null uri means no file to record into, so nothing is shown and no recorder is created.
        Uri uri = MainActivity.createAudioNoteUri(presenter.context);
        if (uri == null) {
            presenter.callback.onCancelled();
        }
        else {
            try {
                presenter.vibrator.vibrate(50);

                presenter.layout.setVisibility(View.VISIBLE);
                presenter.layout.startAnimation(presenter.showAnimation);
                AudioNoteRecorderLayout layout = presenter.layout;
                layout.recordButton.setVisibility(View.VISIBLE);
                layout.playButton.setVisibility(View.INVISIBLE);
                layout.pauseButton.setVisibility(View.INVISIBLE);
                presenter.statusLayout.setVisibility(View.VISIBLE);

                // set up the recorder for the new output file
                AudioRecorder recorder = presenter.recorder;
                recorder.outputUri = uri;
                // A new MediaRecorder is built for each recording. Source, format, encoder and
                // output file are set in the order MediaRecorder requires, before prepare and
                // start.
                recorder.mediaRecorder = new MediaRecorder();
                recorder.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.mediaRecorder.setOutputFile(recorder.outputUri.getPath());
                if (recorder.outputUri != null) {
                    recorder.mediaRecorder.prepare();
                    recorder.mediaRecorder.start();
                }

                presenter.state = RecordState.RECORDING;

                presenter.startTime = System.currentTimeMillis();
                // Posted with no delay, so the clock and progress bar show 00:00 right away, and
                // the task then reschedules itself.
                presenter.handler.post(presenter.timerTask);

                if (presenter.callback != null) {
                    presenter.callback.onGallerySelected();
                }
            }
            catch (Exception e) {
                // The failure handling also catches a failed prepare or start, for example when
                // the microphone is unavailable.
                presenter.hideStatus();
                presenter.resetLayout();
                if (presenter.callback != null) {
                    presenter.callback.onCancelled();
                }
            }
        }
    }
}
