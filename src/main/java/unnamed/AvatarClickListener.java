/*
 * For group conversations only, a click on the top avatar area opens a list dialog titled for
 * changing the avatar, with a choice between taking a picture and picking from the gallery.
 */
package unnamed;

import android.content.res.Resources;
import android.view.View;

import com.obnezo.app.util.ListDialogItem;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;

final class AvatarClickListener implements View.OnClickListener {
    private ConvSettingsFragment fragment;

    AvatarClickListener(ConvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // only for group conversations
        if ((this.fragment.conversation != null) && this.fragment.conversation.group) {
            Resources resources = this.fragment.getResources();
            ArrayList<ListDialogItem> items = new ArrayList<>();
            // Item ids 1 and 2 are the values ConvSettingsFragment.onListItemSelected switches on
            // to launch the camera or the gallery.
            items.add(new ListDialogItem(1, resources.getString(R.string.app_dialog_item_take_picture)));
            items.add(new ListDialogItem(2, resources.getString(R.string.app_dialog_item_from_gallery)));
            ListDialogFragment dialog = ListDialogFragment.newInstance(items, resources.getString(R.string.app_title_change_avatar), 0, this.fragment.conversation.conversationId);
            // Sets the fragment, which implements ListDialogListener, as the dialog's target so
            // the dialog can reach it.
            dialog.setTargetFragment(this.fragment, 0);
            dialog.show(this.fragment.getActivity().getSupportFragmentManager(), "list_dialog");
        }
    }
}
