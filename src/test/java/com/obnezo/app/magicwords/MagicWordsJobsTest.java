package com.obnezo.app.magicwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.MainUsers;
import com.obnezo.app.SdkServicesHost;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.media.MediaChat;
import com.obnezo.poppers.sdk.ui.PoppersDrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.MagicWordsServer;
import standin.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class MagicWordsJobsTest {
    @Test
    public void aMagicWordInAReceivedMessageBecomesALinkThatOpensItsAppInTheDrawer() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        SdkServicesHost.start();
        MessagingServer.postMessage(MainUsers.bob, MediaChat.conv, "Shall we vote on it?");
        MainUsers.await("the magic word linked", () -> links(chat).length == 1);
        Spanned text = (Spanned) body(chat).getText();
        ClickableSpan link = links(chat)[0];
        assertEquals("vote", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        MediaChat.picture(chat, "magic-word-link");

        link.onClick(body(chat));
        PoppersDrawerLayout drawer = (PoppersDrawerLayout) chat.findViewById(R.id.poppers_drawer_layout);
        MainUsers.await("the drawer open", () -> {
            draw(chat); // the drawer slides open as the screen is drawn
            return drawer.isDrawerOpen(GravityCompat.END);
        });
        WebView page = (WebView) chat.findViewById(R.id.poppers_webview);
        assertEquals("https://poppers.messaging.example/apps/poll/index.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(shadowOf(page).getJavascriptInterface("app_bridge"));
    }

    @Test
    public void aSentMessageIsCheckedTooAndLaterAnsweredFromTheStoredMatches() throws Exception {
        MainUsers.signIn();
        String conv = MessagingServer.createConversation(MainUsers.bob, null, MainUsers.ANN);
        MessagingServer.postMessage(MainUsers.bob, conv, "Hi Ann");
        SdkServicesHost.start();
        StickyListHeadersListView list = (StickyListHeadersListView) MainUsers.launch().findViewById(R.id.filtered_list);
        MainUsers.await("the conversation listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(0), 0, 0);
        ActivityController<ChatActivity> first = MediaChat.follow(ChatActivity.class);
        ChatActivity chat = first.get();
        MainUsers.await("Bob's message shown", () -> MediaChat.shown(chat).size() == 1);
        ((EditText) chat.findViewById(R.id.text_input)).setText("Let's roll the dice");
        chat.findViewById(R.id.button_send).performClick();
        MainUsers.await("the phrase linked", () -> links(chat).length == 1);
        Spanned text = (Spanned) body(chat).getText();
        assertEquals("roll the dice", text.subSequence(text.getSpanStart(links(chat)[0]), text.getSpanEnd(links(chat)[0])).toString());

        // the server no longer knows the words: the chat opened again links them from the stored matches
        first.pause().stop().destroy();
        MagicWordsServer.removeWord("roll the dice");
        MagicWordsServer.removeWord("dice");
        try {
            ChatActivity again = (ChatActivity) Screens.start(ChatActivity.createIntent(chat, conv, false));
            MainUsers.await("the phrase linked again", () -> links(again).length == 1);
        } finally {
            MagicWordsServer.addWord("dice", "dice");
            MagicWordsServer.addWord("roll the dice", "dice");
        }
    }

    /** Draws the activity's window at its size, as the system does on each frame. */
    public static void draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /** The text of the row the chat's list makes for its last message (the screen here is too small to show it). */
    static TextView body(Activity chat) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        int count = list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        return count == 0 ? null : (TextView) list.getAdapter().getView(count - 1, null, list).findViewById(R.id.body);
    }

    static ClickableSpan[] links(Activity chat) {
        TextView body = body(chat);
        if (body == null || !(body.getText() instanceof Spanned)) {
            return new ClickableSpan[0];
        }
        Spanned text = (Spanned) body.getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }
}
