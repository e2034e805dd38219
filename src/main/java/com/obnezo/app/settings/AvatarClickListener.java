/*
 * Opens the change-avatar chooser when the avatar area is tapped, unless an avatar upload is still
 * pending on the profile screen. The chooser offers two items with ids 1 and 2, which
 * ProfileActivity.onListItemSelected matches to start the camera or gallery flow.
 */
package com.obnezo.app.settings;

import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import com.obnezo.app.util.ListDialogItem;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;

import unnamed.ListDialogFragment;

final class AvatarClickListener implements View.OnClickListener {
    AvatarClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A nonzero value is the code of an upload that has not been answered yet;
        // ProfileUserListener resets it to 0 when the matching response arrives, and onResume also
        // resets it.
        if (activity.pendingAvatarRequest != 0) {
            Toast.makeText(activity, activity.getString(R.string.app_dialog_profile_busy_avatar), Toast.LENGTH_SHORT).show();
        } else {
            final Resources r = activity.getResources();
            final ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();
            items.add(new ListDialogItem(1, r.getString(R.string.app_dialog_item_take_picture)));
            items.add(new ListDialogItem(2, r.getString(R.string.app_dialog_item_from_gallery)));
            ListDialogFragment.newInstance(items, r.getString(R.string.app_title_change_avatar), 0, null)
                    .show(activity.getSupportFragmentManager(), "list_dialog");
        }
    }

    private ProfileActivity activity;
}
