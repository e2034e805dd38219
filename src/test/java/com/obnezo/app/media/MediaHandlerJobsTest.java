package com.obnezo.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.obnezo.app.MainUsers;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.sdk.data.ChatMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import standin.MessagingServer;
import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class MediaHandlerJobsTest {
    @Test
    public void aVideoPickedFromTheGalleryWaitsForTheTranscoderAndIsShownWithItsThumbnail() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        DeviceMedia.install();
        byte[] bytes = "a short video".getBytes();
        Uri video = DeviceMedia.add("clip.mp4", "video/mp4", bytes, 1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MessagingServer.transcodeDelayMs = 2000;

        chat.findViewById(R.id.attachment_youtube).performClick();
        MediaChat.chooseInList(chat, chat.getString(R.string.app_videoselect_gallery));
        ActivityController<MediaHandlerActivity> handler = MediaChat.follow(MediaHandlerActivity.class);
        ShadowActivity.IntentForResult pick = shadowOf(handler.get()).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        MediaChat.answer(handler, pick, Activity.RESULT_OK, new Intent().setData(video));

        MainUsers.await("the video uploaded, waiting for the transcoder", () -> MediaChat.shown(chat).size() == 2
                && "TRANSCODING".equals(String.valueOf(MediaChat.shown(chat).get(1).status)));
        MainUsers.await("the video's own frame as its thumbnail",
                () -> MediaChat.near(MediaChat.pictureColor(chat, R.id.video), DeviceMedia.VIDEO_FRAME));
        assertEquals(1, MessagingServer.messages(MediaChat.conv).size());
        MainUsers.await("the transcoded video sent", () -> MessagingServer.messages(MediaChat.conv).size() == 2);
        JsonObject attachment = MessagingServer.messages(MediaChat.conv).get(1).getAsJsonObject("attachment");
        assertTrue(Arrays.equals(bytes, UploadServer.bytes(attachment.get("url").getAsString())));
        MainUsers.await("the handler done", () -> handler.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(handler.get()).getResultCode());
        MainUsers.await("the sent video with its thumbnail", () -> {
            ChatMessage m = MediaChat.shown(chat).get(1);
            return "SENT".equals(String.valueOf(m.status)) && attachment.get("thumbnail_url").getAsString().equals(m.attachment.thumbnailUrl);
        });
        MainUsers.await("the transcoder's thumbnail shown",
                () -> MediaChat.near(MediaChat.pictureColor(chat, R.id.video), Color.rgb(0x40, 0x40, 0x40)));
        MediaChat.picture(chat, "media-video-sent");
    }

    @Test
    public void aVideoRecordedByTheCameraAppIsCopiedAndSent() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        DeviceMedia.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Record";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), cameraApp);

        chat.findViewById(R.id.attachment_youtube).performClick();
        MediaChat.chooseInList(chat, chat.getString(R.string.app_videoselect_camera));
        ActivityController<MediaHandlerActivity> handler = MediaChat.follow(MediaHandlerActivity.class);
        ShadowActivity.IntentForResult capture = shadowOf(handler.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        assertEquals(60, capture.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        byte[] bytes = "the recorded video".getBytes();
        MediaChat.answer(handler, capture, Activity.RESULT_OK,
                new Intent().setData(DeviceMedia.add("VID_1.mp4", "video/mp4", bytes, 1000)));

        MainUsers.await("the transcoded video sent", () -> MessagingServer.messages(MediaChat.conv).size() == 2);
        String url = MessagingServer.messages(MediaChat.conv).get(1).getAsJsonObject("attachment").get("url").getAsString();
        assertTrue(Arrays.equals(bytes, UploadServer.bytes(url)));
        MainUsers.await("the handler done", () -> handler.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(handler.get()).getResultCode());
    }

    @Test
    public void theChecksOfACameraOrPickedVideoShowTheirMessages() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        DeviceMedia.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        chat.findViewById(R.id.attachment_youtube).performClick();
        MediaChat.chooseInList(chat, chat.getString(R.string.app_videoselect_camera));
        ActivityController<MediaHandlerActivity> handler = MediaChat.follow(MediaHandlerActivity.class);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.app_dialog_err_attachment_video), shadowOf(alert).getMessage());
        assertEquals(chat.getString(R.string.app_go_to_settings), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(handler.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(handler.get()).getResultCode());

        Uri longVideo = DeviceMedia.add("long.mp4", "video/mp4", "a long video".getBytes(), 2000);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(chat, longVideo),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "90000");
        assertEquals(chat.getString(R.string.app_dialog_err_video_too_long), pickVideoFails(chat, longVideo));
        Uri unknown = DeviceMedia.add("notes.xyz", null, "some bytes".getBytes(), 3000);
        assertEquals(chat.getString(R.string.app_dialog_err_attachment_gallery), pickVideoFails(chat, unknown));
        assertEquals(1, MessagingServer.messages(MediaChat.conv).size());
    }

    /** Picks this item in the chat's video gallery; gives the message of the alert that follows, closed. */
    private static String pickVideoFails(ChatActivity chat, Uri picked) throws Exception {
        chat.findViewById(R.id.attachment_youtube).performClick();
        MediaChat.chooseInList(chat, chat.getString(R.string.app_videoselect_gallery));
        ActivityController<MediaHandlerActivity> handler = MediaChat.follow(MediaHandlerActivity.class);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        MediaChat.answer(handler, shadowOf(handler.get()).getNextStartedActivityForResult(), Activity.RESULT_OK,
                new Intent().setData(picked));
        MainUsers.await("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(handler.get().isFinishing());
        return String.valueOf(shadowOf(alert).getMessage());
    }
}
