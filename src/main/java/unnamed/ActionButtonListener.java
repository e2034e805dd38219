/*
 * Handles clicks on the activity's action button: once the fragment has loaded both the
 * conversation and the current user, it passes the conversation's avatarUrl field to the host's
 * setConversationId.
 */
package unnamed;

import android.view.View;

final class ActionButtonListener implements View.OnClickListener {
    private ConvSettingsFragment fragment;

    ActionButtonListener(ConvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if ((fragment.conversation != null) && (fragment.currentUser != null)) {
            fragment.host.setConversationId(fragment.conversation.avatarUrl);
        }
    }
}
