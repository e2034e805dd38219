package unnamed;

import android.view.View;

/**
 * On click listener for the cancel button.
 */
final class CancelClickListener implements View.OnClickListener {
    private SelectedContactsPanel owner;

    CancelClickListener(SelectedContactsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Finishes without saving the selection or the topic.
        owner.activity.finish();
    }
}
