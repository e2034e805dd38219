package unnamed;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {

    private AudioNoteRecorderPresenter presenter;

    CancelClickListener(AudioNoteRecorderPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View v) {
        // Same path as sliding to cancel, but without the dismiss animation.
        presenter.cancelRecording();
    }
}
