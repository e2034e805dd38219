/*
 * Send button handler: hands a recording to finishRecording, from either the recording or locked
 * state.
 */
package unnamed;

import android.view.View;

final class SendClickListener implements View.OnClickListener {

    private AudioNoteRecorderPresenter presenter;

    SendClickListener(AudioNoteRecorderPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View v) {
        presenter.finishRecording();
    }
}
