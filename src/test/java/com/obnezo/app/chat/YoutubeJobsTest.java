package com.obnezo.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.obnezo.app.MainUsers;
import com.obnezo.app.magicwords.MWBrowserActivity;
import com.obnezo.app.media.MediaChat;
import com.obnezo.app.media.MediaHandlerActivity;
import com.obnezo.sdk.data.ChatMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.MessagingServer;
import unnamed.MessageStatus;
import unnamed.VideoSource;

@RunWith(RobolectricTestRunner.class)
public class YoutubeJobsTest {
    private static final String SLED_DOGS = "http://www.youtube.com/watch?v=q3XbV2mSuCk";

    @Test
    public void theMostPopularAndASearchAreListedAndAVideoIsSharedIntoTheChat() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        chat.findViewById(R.id.attachment_youtube).performClick();
        MediaChat.chooseInList(chat, chat.getString(R.string.app_videoselect_youtube));
        ActivityController<MediaHandlerActivity> youtube = MediaChat.follow(MediaHandlerActivity.class);
        ListView list = (ListView) youtube.get().findViewById(android.R.id.list);
        MainUsers.await("the most popular videos", () -> titles(list).size() == 6);
        assertEquals(Arrays.asList("Cat meets a robot vacuum", "Street piano in the train station"), titles(list).subList(0, 2));
        EditText filter = (EditText) youtube.get().findViewById(R.id.filter_youtube);
        filter.setText("sled");
        filter.onEditorAction(filter.getImeOptions());
        MainUsers.await("the videos found", () -> titles(list).equals(Arrays.asList(
                "Sled dogs race across the frozen lake", "Building a wooden sled")));
        MediaChat.picture(youtube.get(), "youtube-search");

        list.getAdapter().getView(0, null, list).findViewById(R.id.share_button).performClick();
        MainUsers.await("the video shared", () -> MessagingServer.messages(MediaChat.conv).size() == 2);
        JsonObject attachment = MessagingServer.messages(MediaChat.conv).get(1).getAsJsonObject("attachment");
        assertEquals(SLED_DOGS, attachment.get("url").getAsString());
        assertEquals("video/mp4;reference=true;source=youtube", attachment.get("content_type").getAsString());
        assertTrue(attachment.get("thumbnail_url").getAsString().endsWith("/q3XbV2mSuCk/high.png"));
        MainUsers.await("the YouTube screen closed", () -> youtube.get().isFinishing());
        MainUsers.await("the video shown sent in the chat", () -> MediaChat.shown(chat).size() == 2
                && MediaChat.shown(chat).get(1).status == MessageStatus.SENT);
        ChatMessage shared = MediaChat.shown(chat).get(1);
        assertEquals(VideoSource.YOUTUBE, shared.attachment.reference);
    }

    @Test
    public void aYouTubeMessageOpensInAViewerAppOrElseInTheBrowserScreen() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        JsonObject video = new JsonObject();
        video.addProperty("content_type", "video/mp4;reference=true;source=youtube");
        video.addProperty("url", SLED_DOGS);
        video.addProperty("thumbnail_url", "https://www.googleapis.com/youtube/standin/thumbnails/q3XbV2mSuCk/default.png");
        JsonObject message = new JsonObject();
        message.add("attachment", video);
        MessagingServer.postMessage(MainUsers.bob, MediaChat.conv, message);
        MainUsers.await("Bob's video shown", () -> MediaChat.shown(chat).size() == 2 && MediaChat.lastRowView(chat, R.id.video) != null);

        // no app on the device shows the watch page: the app's own browser screen does
        View row = MediaChat.lastRowView(chat, R.id.video);
        row.performClick();
        Intent browser = MainUsers.awaitStarted(MWBrowserActivity.class.getName());
        assertEquals(SLED_DOGS, browser.getStringExtra("url"));

        // with a viewer installed, the link goes to it
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(SLED_DOGS));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.player";
        viewer.activityInfo.name = "com.example.player.Watch";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
        row.performClick();
        Intent opened = MainUsers.awaitStarted(Intent.ACTION_VIEW);
        assertEquals(SLED_DOGS, opened.getDataString());
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
