/*
 * Handles a click on the leave button. It fills the conversation topic into the leave message for
 * a group or the delete message otherwise, using String.format. It then shows a confirmation
 * dialog whose yes button is wired to DeleteConfirmListener.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.view.View;

import com.lanrodex.bobsled.R;

final class LeaveButtonListener implements View.OnClickListener {
    private ConvSettingsFragment fragment;

    LeaveButtonListener(ConvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String name = this.fragment.conversation.getTopic();
        Resources resources = this.fragment.getResources();
        String message = this.fragment.conversation.group ? String.format(resources.getString(R.string.app_dialog_conversation_leave), name): String.format(resources.getString(R.string.app_dialog_conversation_delete), name);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.app_button_yes, new DeleteConfirmListener(this.fragment));
        builder.setNegativeButton(R.string.app_button_no, new NoOpNegativeListener());
        builder.setOnCancelListener(new LeaveDialogCancelListener());
        builder.show();
    }
}
