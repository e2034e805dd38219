package com.obnezo.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.LaunchActivity;
import com.obnezo.app.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import unnamed.ConversationService;
import unnamed.Emoji;
import unnamed.MessageKind;
import unnamed.MessageStatus;

import standin.MessagingServer;
import standin.PushService;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    @Test
    public void openAChatFromTheConversationsListSendAndReceive() throws Exception {
        ChatUsers.serve();
        String conv = MessagingServer.createConversation(ChatUsers.bob, null, ChatUsers.ANN);
        MessagingServer.postMessage(ChatUsers.bob, conv, "Hi Ann");
        ChatUsers.signIn();
        Screens.start(LaunchActivity.class);
        final MainActivity main = (MainActivity) ChatUsers.awaitScreen(MainActivity.class);
        final StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.filtered_list);
        ChatUsers.await("the conversation with Bob listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(0), 0, 0);
        final ChatActivity chat = (ChatActivity) ChatUsers.awaitScreen(ChatActivity.class);
        final ListView messages = (ListView) chat.findViewById(R.id.list);
        ChatUsers.await("Bob's message shown", () -> ChatUsers.texts(messages).equals(Arrays.asList("Hi Ann (RECEIVED)")));
        EditText input = (EditText) chat.findViewById(R.id.text_input);
        input.setText("Hello Bob");
        chat.findViewById(R.id.button_send).performClick();
        ChatUsers.await("the sent message", () -> MessagingServer.messagesSentBy(ChatUsers.ann).size() == 1);
        final String sentId = MessagingServer.messagesSentBy(ChatUsers.ann).get(0).get("id").getAsString();
        ChatUsers.await("the server's copy in place of the pending message", () -> ChatUsers.shown(messages).size() == 2
                && sentId.equals(ChatUsers.shown(messages).get(1).id));
        assertEquals("", input.getText().toString());
        MessagingServer.postMessage(ChatUsers.bob, conv, "Fine, thanks");
        ChatUsers.await("Bob's reply shown", () -> ChatUsers.texts(messages).equals(Arrays.asList(
                "Hi Ann (RECEIVED)", "Hello Bob (SENT)", "Fine, thanks (RECEIVED)")));
    }

    @Test
    public void afterASendTheRecordButtonIsBackInPlaceOfTheSendButton() throws Exception {
        ChatUsers.serve();
        String conv = MessagingServer.createConversation(ChatUsers.bob, null, ChatUsers.ANN);
        ChatUsers.signIn();
        final ChatActivity chat = ChatUsers.openChat(conv);
        EditText input = (EditText) chat.findViewById(R.id.text_input);
        input.setText("Hello Bob");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.button_send).getVisibility());
        chat.findViewById(R.id.button_send).performClick();
        ChatUsers.await("the sent message", () -> MessagingServer.messagesSentBy(ChatUsers.ann).size() == 1);
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.button_send).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.button_record).getVisibility());
    }

    @Test
    public void theDraftIsKeptPerConversationAcrossTheQuickSwitch() throws Exception {
        ChatUsers.serve();
        String team = MessagingServer.createConversation(ChatUsers.ann, "Team", ChatUsers.BOB, ChatUsers.CAROL);
        MessagingServer.createConversation(ChatUsers.ann, "Family", ChatUsers.BOB);
        ChatUsers.signIn();
        final ChatActivity chat = ChatUsers.openChat(team);
        ChatUsers.await("both conversations on the quick switch", () -> ChatUsers.quickSwitch(chat).size() == 2);
        final TextView title = (TextView) chat.findViewById(R.id.conversation_title);
        ChatUsers.await("the chat of Team", () -> title.getText().toString().equals("Team"));
        final EditText input = (EditText) chat.findViewById(R.id.text_input);
        input.setText("See you");
        ChatUsers.tapQuickSwitch(chat, "F");
        ChatUsers.await("the chat of Family", () -> title.getText().toString().equals("Family"));
        assertEquals("", input.getText().toString());
        ChatUsers.tapQuickSwitch(chat, "T");
        ChatUsers.await("the chat of Team", () -> title.getText().toString().equals("Team"));
        assertEquals("See you", input.getText().toString());
    }

    @Test
    public void theChatTypeButtonSwitchesBetweenSingleAndMultiChat() throws Exception {
        ChatUsers.serve();
        String team = MessagingServer.createConversation(ChatUsers.ann, "Team", ChatUsers.BOB, ChatUsers.CAROL);
        String family = MessagingServer.createConversation(ChatUsers.ann, "Family", ChatUsers.BOB);
        MessagingServer.postMessage(ChatUsers.bob, team, "Team news");
        MessagingServer.postMessage(ChatUsers.bob, family, "Family news");
        ChatUsers.signIn();
        final ChatActivity chat = ChatUsers.openChat(team);
        final TextView title = (TextView) chat.findViewById(R.id.conversation_title);
        ChatUsers.await("the chat of Team", () -> title.getText().toString().equals("Team"));
        chat.findViewById(R.id.chattype_button).performClick();
        ChatUsers.await("two chats side by side", () -> chat.findViewById(R.id.activelist) != null
                && text(chat, R.id.active_conversation_title).length() > 0 && text(chat, R.id.inactive_conversation_title).length() > 0);
        // the multi chat shows the two latest conversations, the latest in the active list
        assertEquals("Family", text(chat, R.id.active_conversation_title));
        assertEquals("Team", text(chat, R.id.inactive_conversation_title));
        ChatUsers.await("both lists filled", () -> ChatUsers.texts((ListView) chat.findViewById(R.id.inactivelist))
                .equals(Arrays.asList("Team news (RECEIVED)")) && ChatUsers.texts((ListView) chat.findViewById(R.id.activelist))
                .equals(Arrays.asList("Family news (RECEIVED)")));
        chat.findViewById(R.id.chattype_button).performClick();
        ChatUsers.await("the single chat of Team again", () -> chat.findViewById(R.id.activelist) == null
                && text(chat, R.id.conversation_title).equals("Team"));
    }

    @Test
    public void emojiAndStickersAreSentShownAndKeptAsRecent() throws Exception {
        ChatUsers.serve();
        String team = MessagingServer.createConversation(ChatUsers.ann, "Team", ChatUsers.BOB, ChatUsers.CAROL);
        ChatUsers.signIn();
        final ChatActivity chat = ChatUsers.openChat(team);
        final ListView messages = (ListView) chat.findViewById(R.id.list);
        ChatUsers.await("the chat of Team", () -> text(chat, R.id.conversation_title).equals("Team"));
        chat.findViewById(R.id.button_emoji).performClick();
        ChatUsers.await("the emoji panel", () -> ChatUsers.grid(chat, R.id.emoji_gridview) != null);
        GridView emoji = ChatUsers.grid(chat, R.id.emoji_gridview);
        final String smile = ((Emoji) emoji.getItemAtPosition(0)).getUnicode();
        emoji.getChildAt(0).findViewById(R.id.emoji_icon).performClick();
        assertEquals(smile, ((EditText) chat.findViewById(R.id.text_input)).getText().toString());
        chat.findViewById(R.id.button_send).performClick();
        chat.findViewById(R.id.attachment_stickers).performClick();
        ChatUsers.await("the sticker panel", () -> ChatUsers.grid(chat, R.id.sticker_gridview) != null);
        ChatUsers.grid(chat, R.id.sticker_gridview).getChildAt(0).findViewById(R.id.sticker_icon).performClick();
        ChatUsers.await("the emoji and the sticker sent and shown", () -> ChatUsers.shown(messages).size() == 2
                && ChatUsers.shown(messages).get(1).status == MessageStatus.SENT);
        List<JsonObject> sent = MessagingServer.messagesSentBy(ChatUsers.ann);
        assertEquals(smile, sent.get(0).get("body").getAsString());
        assertEquals("image/png;type=sticker", sent.get(1).getAsJsonObject("attachment").get("content_type").getAsString());
        assertEquals(MessageKind.ATTACHMENT, ChatUsers.shown(messages).get(1).type);
        // opened again, each panel starts on its recents
        chat.findViewById(R.id.attachment_stickers).performClick();
        ShadowLooper.idleMainLooper();
        chat.findViewById(R.id.attachment_stickers).performClick();
        ChatUsers.await("the recent sticker", () -> ChatUsers.grid(chat, R.id.sticker_gridview) != null
                && ChatUsers.grid(chat, R.id.sticker_gridview).getCount() == 1);
        chat.findViewById(R.id.button_emoji).performClick();
        ChatUsers.await("the recent emoji", () -> ChatUsers.grid(chat, R.id.emoji_gridview) != null
                && ChatUsers.grid(chat, R.id.emoji_gridview).getCount() == 1);
        assertEquals(smile, ((Emoji) ChatUsers.grid(chat, R.id.emoji_gridview).getItemAtPosition(0)).getUnicode());
    }

    @Test
    public void theOtherUsersTypingIsShownAndOursIsSent() throws Exception {
        ChatUsers.serve();
        MessagingServer.registerDevice(ChatUsers.bob, "bob-phone");
        final String team = MessagingServer.createConversation(ChatUsers.ann, "Team", ChatUsers.BOB, ChatUsers.CAROL);
        ChatUsers.signIn();
        final ChatActivity chat = ChatUsers.openChat(team);
        ChatUsers.await("the chat of Team", () -> text(chat, R.id.conversation_title).equals("Team"));
        final TextView typing = (TextView) chat.findViewById(R.id.typing_text);
        MessagingServer.setTyping(ChatUsers.bob, team);
        ChatUsers.await("Bob typing", () -> typing.isShown());
        assertEquals("Bob is typing\u2026", typing.getText().toString());
        ((EditText) chat.findViewById(R.id.text_input)).setText("H");
        ChatUsers.await("Bob told that Ann types", () -> PushService.sentTo(ChatUsers.bob).toString()
                .contains("\"type\":\"conversationuseristyping\",\"conversation_id\":\"" + team + "\",\"user_id\":\"" + ChatUsers.ann));
        ChatUsers.await("Bob's typing over", () -> !typing.isShown());
    }

    @Test
    public void readUpToIsShownAndTheUnreadCountClearedWhenTheChatIsRead() throws Exception {
        ChatUsers.serve();
        final String withBob = MessagingServer.createConversation(ChatUsers.bob, null, ChatUsers.ANN);
        MessagingServer.postMessage(ChatUsers.bob, withBob, "Hi Ann");
        assertEquals(1, MessagingServer.conversation(ChatUsers.ann, withBob).get("unread_count").getAsInt());
        ChatUsers.signIn();
        final ChatActivity chat = ChatUsers.openChat(withBob);
        final ListView messages = (ListView) chat.findViewById(R.id.list);
        ChatUsers.await("Bob's message shown", () -> ChatUsers.texts(messages).equals(Arrays.asList("Hi Ann (RECEIVED)")));
        ChatUsers.await("the chat read on the server", () -> MessagingServer.conversation(ChatUsers.ann, withBob).get("unread_count").getAsInt() == 0);
        ChatUsers.await("no unread count kept", () -> ConversationService.getConversation(withBob, false).nrUnread == 0);
        ((EditText) chat.findViewById(R.id.text_input)).setText("Hello Bob");
        chat.findViewById(R.id.button_send).performClick();
        ChatUsers.await("the message sent", () -> ChatUsers.texts(messages).equals(Arrays.asList("Hi Ann (RECEIVED)", "Hello Bob (SENT)")));
        MessagingServer.markRead(ChatUsers.bob, withBob);
        ChatUsers.await("Bob's read mark under the message", () -> ChatUsers.row(messages, 1) != null
                && ChatUsers.row(messages, 1).findViewById(R.id.readupto_layout).isShown());
    }

    @Test
    public void aFailedMessageIsMarkedAndRetriedThenCopiedAndDeleted() throws Exception {
        ChatUsers.serve();
        final String team = MessagingServer.createConversation(ChatUsers.ann, "Team", ChatUsers.BOB, ChatUsers.CAROL);
        ChatUsers.signIn();
        final ChatActivity chat = ChatUsers.openChat(team);
        final ListView messages = (ListView) chat.findViewById(R.id.list);
        ChatUsers.await("the chat of Team", () -> text(chat, R.id.conversation_title).equals("Team"));
        MessagingServer.setFailing("POST", "conversations/" + team + "/messages");
        ((EditText) chat.findViewById(R.id.text_input)).setText("Meeting at 10");
        chat.findViewById(R.id.button_send).performClick();
        ChatUsers.await("the message marked failed", () -> ChatUsers.texts(messages).equals(Arrays.asList("Meeting at 10 (FAILED)"))
                && ChatUsers.row(messages, 0) != null && ChatUsers.row(messages, 0).findViewById(R.id.resend).isShown());
        MessagingServer.setFailing(null, null);
        ChatUsers.row(messages, 0).findViewById(R.id.resend).performClick();
        ChatUsers.await("the message sent on retry", () -> ChatUsers.texts(messages).equals(Arrays.asList("Meeting at 10 (SENT)")));
        assertEquals(1, MessagingServer.messages(team).size());

        ChatUsers.row(messages, 0).findViewById(R.id.body).performLongClick();
        ChatUsers.choose(chat, "Copy message");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meeting at 10", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Message copied.", ShadowToast.getTextOfLatestToast());

        ChatUsers.row(messages, 0).findViewById(R.id.body).performLongClick();
        ChatUsers.choose(chat, "Delete message");
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete this message?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatUsers.await("the message gone", () -> ChatUsers.shown(messages).isEmpty() && MessagingServer.messages(team).isEmpty());
    }

    @Test
    public void olderMessagesAreLoadedWhileScrollingUp() throws Exception {
        ChatUsers.serve();
        final String team = MessagingServer.createConversation(ChatUsers.ann, "Team", ChatUsers.BOB, ChatUsers.CAROL);
        for (int i = 1; i <= 80; i++) {
            MessagingServer.postMessage(ChatUsers.bob, team, "News " + i);
        }
        ChatUsers.signIn();
        final ChatActivity chat = ChatUsers.openChat(team);
        final ListView messages = (ListView) chat.findViewById(R.id.list);
        ChatUsers.await("the latest message shown", () -> ChatUsers.texts(messages).contains("News 80 (RECEIVED)"));
        ChatUsers.await("one page shown", () -> ChatUsers.shown(messages).size() == 26);
        assertEquals("News 55 (RECEIVED)", ChatUsers.texts(messages).get(0));
        messages.setSelection(0);
        ChatUsers.await("the page before loaded", () -> ChatUsers.shown(messages).size() == 51);
        assertEquals("News 30 (RECEIVED)", ChatUsers.texts(messages).get(0));
        ChatUsers.await("all the messages loaded", () -> {
            messages.setSelection(0);
            return ChatUsers.shown(messages).size() == 80;
        });
        assertEquals("News 1 (RECEIVED)", ChatUsers.texts(messages).get(0));
    }

    @Test
    public void blankTextIsNotSentAndAChatWithoutAConversationCloses() throws Exception {
        ChatUsers.serve();
        final String team = MessagingServer.createConversation(ChatUsers.ann, "Team", ChatUsers.BOB, ChatUsers.CAROL);
        ChatUsers.signIn();
        final ChatActivity chat = ChatUsers.openChat(team);
        ChatUsers.await("the chat of Team", () -> text(chat, R.id.conversation_title).equals("Team"));
        ((EditText) chat.findViewById(R.id.text_input)).setText("   ");
        chat.findViewById(R.id.button_send).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ChatUsers.shown((ListView) chat.findViewById(R.id.list)).isEmpty());
        assertTrue(MessagingServer.messages(team).isEmpty());
        assertTrue(Robolectric.buildActivity(ChatActivity.class, ChatActivity.createIntent(RuntimeEnvironment.getApplication(), null, false))
                .create().get().isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
