/*
 * Receives server responses and user updates for the profile screen; it is registered only between
 * onResume and onPause. Responses are matched against the pending name and avatar request codes
 * stored on the activity, and a match clears that code and shows a toast or an error dialog. User
 * updates are merged into the loaded user field by field, and local values are kept for any field
 * whose request is still unanswered.
 */
package com.obnezo.app.settings;

import android.widget.Toast;

import com.obnezo.app.App;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import unnamed.UserListener;

final class ProfileUserListener extends UserListener {
    ProfileUserListener(ProfileActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onResponse(AppResponse response) {
        if (response.isRetryableError() && App.restartIfNeeded()) {
            return;
        }
        // The name code is checked first; a response that matches neither pending code is ignored.
        if (response.hasCode(activity.pendingNameRequest)) {
            activity.pendingNameRequest = 0;
            if (response.isOk()) {
                Toast.makeText(activity, R.string.app_toast_profile_name_saved, Toast.LENGTH_SHORT).show();
            } else {
                activity.showErrorDialog(R.string.app_dialog_profile_failed);
            }
        } else if (response.hasCode(activity.pendingAvatarRequest)) {
            activity.pendingAvatarRequest = 0;
            if (response.isOk()) {
                // The uploaded avatar's URL comes from the "key_user" user in the response extras
                // and replaces the local picked URI shown until now.
                final User user = (User) response.extras.getParcelable("key_user");
                activity.user.avatarUrl = user.avatarUrl;
                activity.showUser(activity.user, false);
                Toast.makeText(activity, R.string.app_toast_profile_avatar_saved, Toast.LENGTH_SHORT).show();
            } else {
                activity.showErrorDialog(R.string.app_dialog_profile_failed);
            }
        }
    }

    @Override
    public final void onUserUpdated(User item) {
        // Nothing to merge into until the profile load has set the user
        if (activity.user == null) {
            return;
        }
        // Fields with a request in flight keep the locally edited value
        final User updated = (item != null) ? item : activity.user;
        final String firstName = (activity.pendingNameRequest != 0) ? activity.user.firstName : updated.firstName;
        final String lastname = (activity.pendingNameRequest != 0) ? activity.user.lastName : updated.lastName;
        final String avatarUrl = (activity.pendingAvatarRequest != 0) ? activity.user.avatarUrl : updated.avatarUrl;
        activity.user.updateProfile(firstName, lastname, avatarUrl);
        activity.showUser(activity.user, false);
    }

    private ProfileActivity activity;
}
