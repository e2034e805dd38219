package com.obnezo.app.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.MainUsers;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.media.DeviceMedia;
import com.obnezo.app.media.MediaChat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.MessagingServer;
import standin.UploadServer;
import unnamed.ConversationService;

@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {
    @Test
    public void aPictureSharedFromAnotherAppIsSentToThePickedConversationAndTheChatOpens() throws Exception {
        String conv = signInWithAConversation();
        byte[] picture = DeviceMedia.png(64, 48, Color.GREEN);
        Uri shared = DeviceMedia.add("shared.png", "image/png", picture, 1000);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared);

        SharingActivity sharing = (SharingActivity) Screens.start(send.setClass(RuntimeEnvironment.getApplication(), SharingActivity.class));
        pickAndConfirm(sharing, "Bob Ray");
        ChatActivity chat = (ChatActivity) MainUsers.awaitScreen(ChatActivity.class);
        assertTrue(sharing.isFinishing());
        MainUsers.await("the picture sent", () -> MessagingServer.messages(conv).size() == 2);
        JsonObject attachment = MessagingServer.messages(conv).get(1).getAsJsonObject("attachment");
        assertTrue(attachment.get("content_type").getAsString().startsWith("image/png"));
        assertArrayEquals(picture, UploadServer.bytes(attachment.get("url").getAsString()));
        MainUsers.await("the picture in the chat", () -> MediaChat.shown(chat).size() == 2
                && MediaChat.near(MediaChat.pictureColor(chat, R.id.image), Color.GREEN));
    }

    @Test
    public void severalItemsSharedAtOnceAreAllSent() throws Exception {
        String conv = signInWithAConversation();
        byte[] picture = DeviceMedia.png(64, 48, Color.BLUE);
        byte[] video = "a shared video".getBytes();
        ArrayList<Uri> items = new ArrayList<Uri>(Arrays.asList(DeviceMedia.add("one.png", "image/png", picture, 1000),
                DeviceMedia.add("two.mp4", "video/mp4", video, 1001)));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, items);

        SharingActivity sharing = (SharingActivity) Screens.start(send.setClass(RuntimeEnvironment.getApplication(), SharingActivity.class));
        pickAndConfirm(sharing, "Bob Ray");
        MainUsers.awaitScreen(ChatActivity.class);
        MainUsers.await("both sent (the video transcoded)", () -> MessagingServer.messages(conv).size() == 3);
        List<byte[]> sent = new ArrayList<byte[]>();
        for (JsonObject message : MessagingServer.messages(conv).subList(1, 3)) {
            sent.add(UploadServer.bytes(message.getAsJsonObject("attachment").get("url").getAsString()));
        }
        assertTrue(Arrays.equals(picture, sent.get(0)) && Arrays.equals(video, sent.get(1))
                || Arrays.equals(picture, sent.get(1)) && Arrays.equals(video, sent.get(0)));
    }

    @Test
    public void withoutStorageAccessOrForAnUnknownFileSharingSaysWhy() throws Exception {
        String conv = signInWithAConversation();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri unknown = DeviceMedia.add("notes.xyz", null, "some bytes".getBytes(), 1000);
        Intent send = new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, unknown)
                .setClass(RuntimeEnvironment.getApplication(), SharingActivity.class);
        SharingActivity sharing = (SharingActivity) Screens.start(send);
        clickConversation(sharing, "Bob Ray");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sharing.getString(R.string.app_read_permission_missing_dialog), message(alert));
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pickAndConfirm(sharing, "Bob Ray");
        assertEquals(sharing.getString(R.string.app_sharing_error), MediaChat.toast());
        assertTrue(sharing.isFinishing());
        assertEquals(1, MessagingServer.messages(conv).size());
    }

    /**
     * Ann signed in (the service running) with a conversation with Bob that the app has synced;
     * pictures on the device.
     */
    private static String signInWithAConversation() throws Exception {
        MainUsers.serve();
        String conv = MessagingServer.createConversation(MainUsers.bob, null, MainUsers.ANN);
        MessagingServer.postMessage(MainUsers.bob, conv, "Hi Ann");
        MainUsers.signIn();
        MainUsers.await("the conversation synced", () -> ConversationService.getConversations(true).size() == 1);
        DeviceMedia.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return conv;
    }

    /** Picks the conversation of this title in the share screen's list and confirms "Send to ...?". */
    private static void pickAndConfirm(SharingActivity sharing, String title) throws Exception {
        clickConversation(sharing, title);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(sharing.getString(R.string.app_send_to_fmt, title), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void clickConversation(SharingActivity sharing, String title) throws Exception {
        RecyclerView list = (RecyclerView) sharing.findViewById(android.R.id.list);
        MainUsers.await("the conversations listed", () -> row(list, title) != null);
        row(list, title).performClick();
    }

    private static View row(RecyclerView list, String title) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View titleView = list.getChildAt(i).findViewById(R.id.title);
            if (titleView instanceof TextView
                    && title.equals(((TextView) titleView).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
