package unnamed;

import android.view.View;

/**
 * On click listener for the topic container.
 */
final class TopicClickListener implements View.OnClickListener {
    private SelectedContactsPanel owner;

    TopicClickListener(SelectedContactsPanel owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Taps outside the topic editor state do nothing. Each tap flips between the text and the
        // input.
        if (owner.topicEditing) {
            // If we are in topic editing state and if users clicks in the
            // group topic text box, change the state.
            owner.editingMode = !owner.editingMode;
            owner.showTopicEditor();
        }
    }
}
