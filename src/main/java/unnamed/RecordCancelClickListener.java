package unnamed;

import android.view.View;

final class RecordCancelClickListener implements View.OnClickListener {

    private AudioNoteRecorderPresenter presenter;

    RecordCancelClickListener(AudioNoteRecorderPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View v) {
        // Same path as sliding to cancel, but without the dismiss animation.
        presenter.cancelRecording();
    }
}
