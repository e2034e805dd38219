package unnamed;

import android.view.View;

final class PauseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // Pause uses the same reset call that Play makes after choosing the file.
        AudioPlayer.getInstance().reset();
    }
}
