/*
 * Shows one conversation as a message list and wires the chat controller, adapter, typing text and
 * message-action dialogs together. onActivityCreated builds the header, profile view,
 * ConversationController and SingleChatAdapter, and links the controller and adapter both ways.
 * onResume registers the adapter as a session listener and opens the host's current conversation;
 * onPause undoes this and marks the conversation read. Message actions go through onMessageAction,
 * which shows a ListDialogFragment targeting this fragment, and the chosen entry comes back in
 * onListItemSelected keyed by its id.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnezo.app.chat.ChatListState;
import com.obnezo.app.conversations.ConvSettingsActivity;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SingleChatFragment extends ChatFragment implements ItemCallback, ListDialogListener {
  private ListView listView;
  private TextView typingText;
  private ConversationController chatController;
  private SingleChatAdapter chatAdapter;

  public static SingleChatFragment newInstance() {
    return new SingleChatFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Activity activity = getActivity();
    // The hosting activity must implement ChatHost, or this cast throws ClassCastException.
    controller = (ChatHost) activity;

    typingIndicator = new MimeTypeChecker(activity);
    navigation = new ChatInputController(controller, this);
    listView = (ListView) activity.findViewById(R.id.list);
    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The header is inflated without a parent and added before setAdapter below, which older
    // platform versions require for ListView headers.
    View headerView = inflater.inflate(R.layout.singlechat_header, null);
    listView.addHeaderView(headerView);

    View root = getView();
    TextView titleView = (TextView) root.findViewById(R.id.conversation_title);
    ImageView avatarView = (ImageView) root.findViewById(R.id.conversation_avatar);
    TextView iconView = (TextView) root.findViewById(R.id.conversation_initials);
    View profileLayout = root.findViewById(R.id.conversation_info_layout);
    ChatProfileView profileView = new ChatProfileView(this, profileLayout, titleView, avatarView, iconView);

    typingText = (TextView) activity.findViewById(R.id.typing_text);

    ArrayList<MessageItem> items = new ArrayList<MessageItem>();
    // The controller starts with an empty item list, the message kinds it should show, and the
    // unread-banner offset in pixels read from a dimension resource.
    chatController = new ConversationController(this,
        listView,
        headerView,
        profileView,
        items,
        0,
        toList(MessageKind.TEXT, MessageKind.SYSTEM, MessageKind.ATTACHMENT),
        getResources().getDimension(R.dimen.singlechat_unreadbanner_offset));
    chatAdapter = new SingleChatAdapter(activity,
        this,
        typingIndicator,
        chatController,
        presenter);
    // Assigned after construction because the adapter itself is built with the controller, so each
    // refers to the other.
    chatController.adapter = chatAdapter;

    listView.setAdapter(chatAdapter);
    // Doubling the system scroll friction makes flings in the message list stop sooner.
    listView.setFriction(ViewConfiguration.getScrollFriction() * 2);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The flag is set true here and false in onResume; isCaptureEnabled returns false while it is
    // true, so conversation switching and settings are ignored while paused.
    visible = true;

    // Teardown mirrors onResume: the list is unregistered, the controller released, the
    // conversation marked read, and the adapter removed as a session listener, so no session
    // events reach it while paused.
    controller.unregisterQSView(listView);
    navigation.onPause();
    chatController.release();
    markAsRead(chatController.conversationId);
    getSession().removeListener(chatAdapter);

    // Releases the shared audio clip player; onResume sets its listener back to this fragment.
    AudioClipPlayer.getInstance().release();
  }

  @SuppressLint("NewApi")
  @Override
  public void onResume() {
    super.onResume();

    visible = false;

    controller.registerQSView(listView);

    // The conversation id comes from the host on every resume, so a change made while paused is
    // picked up here.
    String conversationId = controller.getCurrentId();
    getSession().addListener(chatAdapter);
    chatController.openConversation(conversationId, true);

    // The typing text starts hidden until onParticipantsChanged reports someone typing.
    typingText.setVisibility(View.GONE);

    navigation.onResume();

    AudioClipPlayer.getInstance().listener = this;
  }

  @Override
  public void onStatesChanged(HashMap<String, ChatListState> states) {
    // The null check covers state callbacks that arrive before onActivityCreated has built the
    // controller.
    if (chatController != null) {
      chatController.saveListState(states);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.singlechat_fragment, container, false);
    return view;
  }

  @Override
  public void onClear() {
  }

  @Override
  public void onRefresh() {
  }

  @Override
  public void onItem(MessageItem item) {
    chatController.refreshItem(item);
  }

  @Override
  public void onConversationSelected(String userId, Conversation conversation) {
    // Settings open only while isCaptureEnabled holds; the conversation id and group flag travel
    // as intent extras.
    if (isCaptureEnabled()) {
      Intent intent = new Intent(getActivity(), ConvSettingsActivity.class);
      intent.putExtra("topic", userId);
      intent.putExtra("conversationid", conversation.conversationId);
      intent.putExtra("isgroup", conversation.group);
      startActivity(intent);
    }
  }

  @Override
  public void onReset() {
    showToast(R.string.app_network_error);
  }

  @Override
  public int findPosition(View view, String userId) {
    // Returns -1 when switching is not allowed, otherwise 0 after the switch. The draft is saved
    // and the current conversation marked read before the new one opens, so both steps use the old
    // conversation id. Example: on a paused fragment this returns -1 and the open conversation
    // stays as it was.
    int position = -1;
    if (isCaptureEnabled()) {

      navigation.saveDraft();
      markAsRead(chatController.conversationId);

      chatController.openConversation(userId, true);
      position = 0;
    }
    return position;
  }

  @Override
  public String getConversationId() {
    return chatController.conversationId;
  }

  @Override
  public void onSearch(String query) {
    // Marks the given id unread, then reloads the draft through the input controller.
    markAsUnread(query);
    navigation.loadDraft();
  }

  @Override
  public boolean isCaptureEnabled() {
    return !visible && chatController.isActive();
  }

  @Override
  public void onParticipantsChanged(Conversation conversation, List<TypingUser> participants) {
    // An empty or null typing text hides the indicator; otherwise the text is shown as returned.
    String text = AppUtils.getTypingText(getResources(), conversation, participants);
    if (TextUtils.isEmpty(text)) {
      showTypingText(false, null);
    } else {
      showTypingText(true, text);
    }
  }

  private void showTypingText(boolean show, String text) {
    if (show) {
      typingText.setText(text);
      typingText.setVisibility(View.VISIBLE);
    } else {
      typingText.setVisibility(View.GONE);
    }
  }

  @Override
  public void onMessageAction(int itemId, ChatMessage message) {
    Resources res = getResources();
    ArrayList<ListDialogItem> items = new ArrayList<ListDialogItem>();

    // Delete (id 4) is always offered and copy (id 5) only for non-attachment messages; these ids
    // match the cases in onListItemSelected.
    items.add(new ListDialogItem(4, res.getString(R.string.app_dialog_item_delete_message)));
    if (!message.isAttachment()) {
      items.add(new ListDialogItem(5, res.getString(R.string.app_dialog_item_copy_message)));
    }

    if (items.size() != 0) {
      ListDialogFragment fragment =
          ListDialogFragment.newInstance(items, chatController.getTitle(), itemId, message.id);
      // Targeting this fragment routes the selection back to onListItemSelected together with
      // itemId and the message id.
      fragment.setTargetFragment(this, 0);
      fragment.show(getActivity().getSupportFragmentManager(), "list_dialog");
    }
  }

  @Override
  public void onListItemSelected(ListDialogItem item, String title, int itemId, final String messageId) {
    // Ids 1 to 3 open attachments with differing arguments, ids 1 and 2 only after the storage
    // permission check passes; 4 asks for confirmation before deleting, and 5 copies the message
    // body.
    switch (item.id) {
      case 1:
        if (checkStoragePermission()) {
          openAttachment(2);
        }
        break;
      case 2:
        if (checkStoragePermission()) {
          openAttachment(4);
        }
        break;
      case 3:
        openAttachment(6);
        break;
      case 4:
        Resources res = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(res.getString(R.string.app_dialog_message_delete));
        builder.setPositiveButton(R.string.app_button_yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Deletion happens only on the positive button; the negative button and cancelling do
            // nothing.
            MessagingManager.getMessageDeliveryHandler().deleteMessage(messageId);
          }
        });
        builder.setNegativeButton(R.string.app_button_no, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {

          }
        });
        builder.show();
        break;
      case 5:
        // The message is looked up again by id; if the controller no longer holds it, nothing is
        // copied and no toast is shown.
        MessageItem messageItem = chatController.findItem(messageId);
        if (messageItem != null) {
          ClipboardManager clipboard =
              (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
          // The body goes to the clipboard as plain text.
          ClipData clip = ClipData.newPlainText("Clip", messageItem.message.body);
          clipboard.setPrimaryClip(clip);
          showToast(R.string.app_toast_message_copied);
        }
        break;
    }
  }
}
