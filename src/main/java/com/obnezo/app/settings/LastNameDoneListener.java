/*
 * Saves the edited name when the keyboard's Done action fires in the last-name field, by the same
 * steps as SaveClickListener. It reads both name fields, trimmed, and sends a create-user request
 * only if either name differs from the loaded user and the first name is not empty. The returned
 * request code is stored on the activity, so the response can be matched and a second save is
 * refused until it arrives.
 */
package com.obnezo.app.settings;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

import unnamed.MessagingManager;

final class LastNameDoneListener implements TextView.OnEditorActionListener {
    LastNameDoneListener(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        // Done is consumed by returning true even when nothing was sent, for example while the
        // user is still loading; other actions return false so their default handling runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (activity.user != null) {
                // One name request at a time.
                if (activity.pendingNameRequest > 0) {
                    Toast.makeText(activity, activity.getString(R.string.app_dialog_profile_busy_name), Toast.LENGTH_SHORT).show();
                } else {
                    final EditText firstNameEdit = (EditText) activity.findViewById(R.id.firstname_input);
                    final EditText lastNameEdit = (EditText) activity.findViewById(R.id.lastname_input);
                    final String firstName = firstNameEdit.getText().toString().trim();
                    final String lastName = lastNameEdit.getText().toString().trim();
                    MainActivity.hideKeyboard(activity);
                    if (firstName.equals(activity.user.firstName) == false || lastName.equals(activity.user.lastName) == false) {
                        // Only the first name is required; a first name of "  " trims to "" and
                        // brings up the error dialog, while an empty last name is accepted.
                        if (firstName.length() > 0) {
                            // The local user is updated before the request, so
                            // ProfileUserListener.onUserUpdated keeps these names while the
                            // request is pending.
                            activity.user.updateProfile(firstName, lastName, activity.user.avatarUrl);
                            activity.pendingNameRequest = MessagingManager.getConversationHandler().createUser(firstName, lastName);
                        } else {
                            activity.showErrorDialog(R.string.app_dialog_profile_firstname);
                        }
                    }
                }
            }
            result = true;
        }
        return result;
    }

    private ProfileActivity activity;
}
