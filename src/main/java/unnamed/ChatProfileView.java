package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.sdk.data.Conversation;
import com.lanrodex.bobsled.R;
import com.squareup.picasso.Picasso;

/**
 * Header of a chat list showing the conversation's title, its avatar and, under the avatar, its
 * initials. Tapping it opens the conversation settings through the fragment.
 */
final class ChatProfileView implements View.OnClickListener {
    private final ChatFragment fragment;
    private final View layout;
    private final TextView titleView;
    private final ImageView avatarView;
    private final TextView initialsView;

    private String title;
    private Conversation conversation;

    ChatProfileView(ChatFragment fragment, View layout, TextView titleView, ImageView avatarView, TextView initialsView) {
        this.fragment = fragment;
        this.layout = layout;
        this.titleView = titleView;
        this.avatarView = avatarView;
        this.initialsView = initialsView;
        layout.setOnClickListener(this);
    }

    /**
     * Shows a conversation; all nulls clear the header while the next conversation loads.
     */
    final void bind(String title, String initials, Conversation conversation) {
        this.title = title;
        this.conversation = conversation;
        titleView.setText(title);
        initialsView.setText(initials != null ? initials.toUpperCase() : null);
        Picasso picasso = Picasso.with(layout.getContext());
        // A pending load is cancelled first, so the avatar of the previous conversation never
        // arrives late.
        avatarView.setImageDrawable(null);
        picasso.cancelRequest(avatarView);
        if (conversation != null && !TextUtils.isEmpty(conversation.avatarUrl)) {
            picasso.load(ClientUtils.withImageKind(conversation.avatarUrl, 1))
                    .noPlaceholder()
                    .resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height)
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .into(avatarView);
        }
    }

    @Override
    public final void onClick(View v) {
        // Nothing to open while no conversation is shown.
        if (conversation != null) {
            fragment.onConversationSelected(title, conversation);
        }
    }
}
