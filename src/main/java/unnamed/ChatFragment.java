package unnamed;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.obnezo.app.MainActivity;
import com.obnezo.app.camera.CameraActivity;
import com.obnezo.app.chat.ChatListState;
import com.obnezo.app.media.MediaHandlerActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the single and the multi-chat fragment. It holds what both share: the host activity,
 * the input controller, the Poppers presenter, and the requests that mark a conversation as open
 * or left and start the attachment screens.
 */
public abstract class ChatFragment extends Fragment {
    /** The hosting activity, set in onActivityCreated */
    ChatHost controller;
    MimeTypeChecker typingIndicator;
    /** The input panel under the list */
    MessageComposer navigation;
    PoppersHost presenter;
    /**
     * True while the fragment is paused and false while it is resumed; the subclasses set it in
     * onPause and onResume.
     */
    boolean visible;

    public final void setPresenter(PoppersHost presenter) {
        this.presenter = presenter;
    }

    public final PoppersHost getPresenter() {
        return presenter;
    }

    /**
     * Saves the list positions of the shown conversations into states.
     */
    public abstract void onStatesChanged(HashMap<String, ChatListState> states);

    /**
     * Opens a conversation in the list that view belongs to (null for the main list). Returns the
     * list it was opened in, or -1 when nothing was opened.
     */
    public abstract int findPosition(View view, String conversationId);

    public abstract String getConversationId();

    /**
     * True while input may be sent to the shown conversation.
     */
    public abstract boolean isCaptureEnabled();

    /**
     * Called when the list is scrolled to its top row.
     */
    public abstract void onClear();

    /**
     * Called while the list scrolls.
     */
    public abstract void onRefresh();

    /**
     * Offers the actions for a long-pressed message.
     */
    public abstract void onMessageAction(int listType, ChatMessage message);

    /**
     * The conversation header was tapped; title is the shown title.
     */
    public abstract void onConversationSelected(String title, Conversation conversation);

    /**
     * A conversation has been loaded into the list and is shown from now on.
     */
    public abstract void onSearch(String conversationId);

    /**
     * A message row was tapped. Only the multi-chat fragment acts on it.
     */
    public void onMenuAction(int action) {
    }

    /**
     * The typing users of the shown conversation changed; null clears them.
     */
    public void onParticipantsChanged(Conversation conversation, List<TypingUser> typingUsers) {
    }

    /**
     * The shown conversation is gone, so the chat screen is left.
     */
    public void refresh() {
        if (controller != null) {
            controller.refreshView();
        }
    }

    public final LocationTracker getSession() {
        return controller.getSession();
    }

    /**
     * Tells the messaging service that the user has left the conversation (request 2), so new
     * messages count as unread again.
     */
    final void markAsRead(String conversationId) {
        if (!TextUtils.isEmpty(conversationId)) {
            AppRequest request = new AppRequest(2);
            request.extras.putString("conversationid", conversationId);
            MessagingManager.getInstance().sendRequest(request);
        }
    }

    /**
     * Tells the messaging service that the conversation is open on screen (request 1), so its
     * messages are read as they arrive.
     */
    final void markAsUnread(String conversationId) {
        if (!TextUtils.isEmpty(conversationId)) {
            AppRequest request = new AppRequest(1);
            request.extras.putString("conversationid", conversationId);
            MessagingManager.getInstance().sendRequest(request);
        }
    }

    static List<MessageKind> toList(MessageKind... kinds) {
        return new ArrayList<MessageKind>(Arrays.asList(kinds));
    }

    final void showToast(int resId) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True when the storage permission is granted; otherwise it is asked for and false returned.
     */
    final boolean checkStoragePermission() {
        return MainActivity.requestPermissionIfNeeded(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 2) == 1;
    }

    /**
     * Starts the screen that picks and sends an attachment to the shown conversation: 1 the
     * camera screen, 2 a video from the camera, 4 a video from the gallery, 6 a YouTube video and
     * 7 a place (the types of MediaHandlerActivity).
     */
    final void openAttachment(int type) {
        FragmentActivity activity = getActivity();
        String conversationId = getConversationId();
        if (activity == null || TextUtils.isEmpty(conversationId)) {
            return;
        }
        Intent intent;
        switch (type) {
            case 1:
                intent = new Intent(activity, CameraActivity.class);
                break;
            case 2:
            case 4:
            case 6:
            case 7:
                intent = new Intent(activity, MediaHandlerActivity.class);
                intent.putExtra("type", type);
                break;
            default:
                return;
        }
        intent.putExtra("conversationid", conversationId);
        startActivity(intent);
    }
}
