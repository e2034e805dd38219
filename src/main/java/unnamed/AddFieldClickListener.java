/*
 * Handles clicks on the add-field row by opening ConvContactsActivity for the loaded conversation,
 * with request code 2 so the fragment's onActivityResult can open a different conversation the
 * picker returns.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import com.obnezo.app.conversations.ConvContactsActivity;

final class AddFieldClickListener implements View.OnClickListener {
    private ConvSettingsFragment fragment;

    AddFieldClickListener(ConvSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Does nothing until the load task has set the conversation.
        if (fragment.conversation != null) {
            Intent intent = new Intent(fragment.getActivity(), ConvContactsActivity.class);
            intent.putExtra("conversationid", fragment.conversation.conversationId);
            fragment.startActivityForResult(intent, 2);
        }
    }
}
