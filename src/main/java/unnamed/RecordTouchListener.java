/*
 * Touch handling for the record button. Press schedules the start task, and release acts on the
 * current state and on which slide target is highlighted. While the finger moves, it measures the
 * distance to the cancel and send buttons and highlights whichever one is within reach, animating
 * the tray between its open and at-rest looks.
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.obnezo.app.audio.AudioNoteRecorderLayout;

final class RecordTouchListener implements View.OnTouchListener {

    private AudioNoteRecorderPresenter presenter;

    RecordTouchListener(AudioNoteRecorderPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A release within 200 ms of the press removes the pending start task, so a quick
                // tap never starts recording.
                presenter.handler.removeCallbacks(presenter.startRecordingTask);
                // RECORDING and LOCKED map to 1 and 2 and share the send, cancel or lock decision.
                // IDLE maps to 3. Any other state, such as STARTING, has no entry, so its 0
                // matches no case and the release does nothing more.
                switch (StateMaps.recordingStateMap[presenter.state - 1]) {
                    case 1:
                    case 2:
                        // Defaults to LOCK. A visible send highlight is checked before cancel, so
                        // send wins if both are showing.
                        int touchResult = TouchResult.LOCK;
                        if (presenter.layout.sendButtonBg.getVisibility() == View.VISIBLE) {
                            touchResult = TouchResult.SEND;
                        }
                        else if (presenter.layout.cancelButtonBg.getVisibility() == View.VISIBLE) {
                            touchResult = TouchResult.CANCEL;
                        }
                        switch (StateMaps.touchResultMap[touchResult - 1]) {
                            case 1:
                                presenter.finishRecording();
                                break;
                            case 2:
                                presenter.cancelRecording();
                                // Plays the dismiss animation after cancelRecording has already
                                // set the tray to GONE.
                                presenter.layout.startAnimation(presenter.dismissAnimation);
                                break;
                            case 3:
                                presenter.lockRecording();
                                break;
                        }
                        break;
                    case 3:
                        // IDLE at release means recording never started, so only the progress bar
                        // is cleared and the callback told.
                        presenter.progressBar.setProgress(0);
                        if (presenter.callback != null) {
                            presenter.callback.onRemoveSelected();
                        }
                        break;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                presenter.state = RecordState.IDLE;
                // Resets state so an earlier STOPPED or LOCKED value cannot steer the next release
                // before the start task sets STARTING.
                presenter.handler.postDelayed(presenter.startRecordingTask, 200);
                break;
            case MotionEvent.ACTION_MOVE:
                AudioNoteRecorderLayout layout = presenter.layout;
                // These coordinates are relative to the touched view. Adding the record button's
                // screen position below turns them into approximate screen coordinates of the
                // finger.
                float rawX = event.getX();
                float rawY = event.getY();
                // Hit testing is skipped while the layout reports a running animation, so
                // highlights do not change mid-animation.
                if (!layout.animating) {
                    int[] recordButtonCoordinates = new int[2];
                    layout.recordButton.getLocationOnScreen(recordButtonCoordinates);
                    int[] cancelCoords = new int[2];
                    int[] sendCoords = new int[2];
                    layout.cancelButton.getLocationOnScreen(cancelCoords);
                    layout.sendButton.getLocationOnScreen(sendCoords);

                    // Each button's reach is measured from its top-left screen corner plus half
                    // the highlight background's width, that is from the button's centre.
                    int cancelRadius = layout.cancelButtonBg.getWidth() / 2;
                    int sendRadius = layout.sendButtonBg.getWidth() / 2;

                    // Straight-line pixel distance from the finger to each button's centre,
                    // truncated to int.
                    int cancelDistance = (int) Math.sqrt(Math.pow(
                            cancelCoords[0] + cancelRadius - (recordButtonCoordinates[0] + rawX), 2)
                            + Math.pow(cancelCoords[1] + cancelRadius
                                    - (recordButtonCoordinates[1] + rawY), 2));

                    int sendDistance = (int) Math.sqrt(Math.pow(
                            sendCoords[1] + sendRadius - (rawY + recordButtonCoordinates[1]), 2)
                            + Math.pow(sendCoords[0] + sendRadius
                                    - (rawX + recordButtonCoordinates[0]), 2));

                    // Example: with a radius of 40 px and slideOffset converting to 20 px, a
                    // finger within 60 px highlights cancel. Cancel is tested before send, so it
                    // wins where both are in reach.
                    if (cancelDistance <= cancelRadius
                            + AppUtils.dpToPx(layout.getContext(), layout.slideOffset)) {
                        // animateButtons runs only on the move into ON_BUTTON, not on every move
                        // event within reach.
                        if (layout.mode != RecorderMode.ON_BUTTON) {
                            layout.animateButtons();
                        }
                        layout.mode = RecorderMode.ON_BUTTON;
                        layout.cancelButtonBg.setVisibility(View.VISIBLE);
                        layout.sendButtonBg.setVisibility(View.INVISIBLE);

                    }
                    else if (sendDistance <= sendRadius
                            + AppUtils.dpToPx(layout.getContext(), layout.slideOffset)) {
                        if (layout.mode != RecorderMode.ON_BUTTON) {
                            layout.animateButtons();
                        }
                        layout.mode = RecorderMode.ON_BUTTON;
                        layout.sendButtonBg.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Runs once when the finger leaves both targets. It scales the background
                        // back to 1 and slides send and cancel back to zero offset over 400 ms,
                        // with the layout's collapseListener attached.
                        if (layout.mode != RecorderMode.FREE) {
                            ObjectAnimator toBigH = ObjectAnimator
                                    .ofFloat(layout.recorderBgView, "scaleX", 1);
                            ObjectAnimator toBigV = ObjectAnimator
                                    .ofFloat(layout.recorderBgView, "scaleY", 1);
                            ObjectAnimator sendAnimV = ObjectAnimator.ofFloat(layout.sendButton,
                                    "translationY", layout.sendButton.getTranslationY(), 0);
                            ObjectAnimator cancelAnimH = ObjectAnimator.ofFloat(layout.cancelButton,
                                    "translationX", layout.cancelButton.getTranslationX(), 0);
                            AnimatorSet set = new AnimatorSet();
                            set.play(sendAnimV).with(cancelAnimH).with(toBigH).with(toBigV);
                            set.setDuration(400L);
                            set.setInterpolator(new AccelerateDecelerateInterpolator());
                            set.addListener(layout.collapseListener);
                            set.start();
                            layout.mode = RecorderMode.FREE;
                        }
                        layout.mode = RecorderMode.FREE;
                        layout.cancelButtonBg.setVisibility(View.INVISIBLE);
                        layout.sendButtonBg.setVisibility(View.INVISIBLE);
                    }
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }
}
