/*
 * Handles the save button on the profile screen. If a user is loaded and no name request is
 * pending, it reads the trimmed first and last names and sends a create-user request only when a
 * name changed and the first name is not empty. The local user is updated before the send, and the
 * returned code is kept on the activity so the response can be matched and repeat saves refused
 * until it arrives.
 */
package com.obnezo.app.settings;

import android.view.View;

import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

import android.widget.EditText;
import android.widget.Toast;

import unnamed.MessagingManager;

public final class SaveClickListener implements View.OnClickListener {
    SaveClickListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.user != null) {
            if (activity.pendingNameRequest > 0) {
                // Only one name request at a time.
                Toast.makeText(activity, activity.getString(R.string.app_dialog_profile_busy_name), Toast.LENGTH_SHORT).show();
            } else {
                final EditText firstNameEdit = (EditText) activity.findViewById(R.id.firstname_input);
                final EditText lastNameEdit = (EditText) activity.findViewById(R.id.lastname_input);
                final String firstName = firstNameEdit.getText().toString().trim();
                final String lastName = lastNameEdit.getText().toString().trim();
                MainActivity.hideKeyboard(activity);
                if (firstName.equals(activity.user.firstName) == false || lastName.equals(activity.user.lastName) == false) {
                    // For example, "Ann" with an empty last name is sent, while an empty first
                    // name brings up the error dialog instead.
                    if (firstName.length() > 0) {
                        activity.user.updateProfile(firstName, lastName, activity.user.avatarUrl);
                        activity.pendingNameRequest = MessagingManager.getConversationHandler().createUser(firstName, lastName);
                    } else {
                        activity.showErrorDialog(R.string.app_dialog_profile_firstname);
                    }
                }
            }
        }
    }

    private ProfileActivity activity;
}
