package unnamed;

import android.view.View;

final class PauseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // Pause uses the same toggle call that Play makes after choosing the file.
        AudioNotePlayer.getInstance().togglePlayback();
    }
}
