/*
 * Listens to the conversation service for the settings screen. It reports a failed archive or
 * delete request started from the leave button, and navigates up to MainActivity when the
 * conversation being shown is deleted.
 */
package unnamed;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppResponse;
import com.lanrodex.bobsled.R;

import android.content.Intent;
import android.support.v4.app.NavUtils;

final class ConversationRequestListener extends ConversationListener {
    private ConvSettingsFragment fragment;

    ConversationRequestListener(ConvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(AppResponse response) {
        // only handle the response to the pending request
        if ((!response.isRetryableError() || !App.restartIfNeeded()) && response.hasCode(fragment.pendingRequestId)) {
            // Cleared before the error check, so the leave button can send another request after
            // either success or failure.
            fragment.pendingRequestId = 0;
            if (response.hasError()) {
                fragment.showErrorDialog(R.string.app_dialog_conversation_delete_failed);
            }
        }
    }

    @Override
    public void onConversationDeleted(String id) {
        // Deletions of other conversations are ignored.
        if ((fragment.conversation != null) && fragment.conversation.conversationId.equals(id)) {
            // conversation archived / deleted , so close the conversation details
            fragment.pendingRequestId = 0;
            Intent intent = new Intent(fragment.getActivity(), MainActivity.class);
            NavUtils.navigateUpTo(fragment.getActivity(), intent);
        }
    }
}
