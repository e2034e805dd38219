/*
 * Ticks every 200 ms while recording: it shows progress against a 60-second limit and the elapsed
 * time as mm:ss, and locks the recording once the limit is reached.
 */
package unnamed;

final class RecordTimerTask implements Runnable {

    private AudioNoteRecorderPresenter presenter;

    RecordTimerTask(AudioNoteRecorderPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        // Example: 30000 ms elapsed gives progress 50, and 75000 ms gives secs 75, mins 1 and text
        // "01:15".
        long elapsed = System.currentTimeMillis() - presenter.startTime;
        // progress in percent of the 60 seconds record time
        int progress = (int) (elapsed / 60000f * 100f);

        presenter.progressBar.setProgress(progress);

        int secs = (int) (elapsed / 1000);
        int mins = secs / 60;
        secs = secs % 60;

        String sTime = String.format("%02d:%02d", mins, secs);
        presenter.timeText.setText(sTime);

        // Rescheduling stops as soon as state leaves RECORDING. Reaching 100, that is 60000 ms,
        // hands over to lockRecording.
        if (presenter.state == RecordState.RECORDING && progress < 100) {
            presenter.handler.postDelayed(presenter.timerTask, 200);
        }
        else if (progress >= 100) {
            presenter.lockRecording();
        }
    }
}
