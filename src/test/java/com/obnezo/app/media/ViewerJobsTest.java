package com.obnezo.app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.obnezo.app.MainUsers;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.chat.ImageActivity;
import com.obnezo.app.chat.VideoActivity;
import com.obnezo.app.util.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import standin.MessagingServer;
import standin.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    @Test
    public void aReceivedPictureOpensFullScreenAndIsZoomedAndMoved() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        String url = UploadServer.store("png", "image/png", DeviceMedia.png(400, 300, Color.BLUE));
        receive(url, "image/png", null);
        MainUsers.await("the picture in the chat", () -> MediaChat.near(MediaChat.pictureColor(chat, R.id.image), Color.BLUE));
        MediaChat.lastRowView(chat, R.id.image).performClick();

        ImageActivity viewer = (ImageActivity) MainUsers.awaitScreen(ImageActivity.class);
        TouchImageView image = (TouchImageView) viewer.findViewById(R.id.image);
        MainUsers.await("the picture loaded", () -> viewer.findViewById(R.id.progressbar).getVisibility() == View.GONE
                && image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() == 400);
        assertEquals("Bob Ray", ((android.support.v7.widget.Toolbar) viewer.findViewById(R.id.toolbar)).getTitle().toString());
        float fitted = values(image)[Matrix.MSCALE_X];
        assertEquals(Math.min(image.getWidth() / 400f, image.getHeight() / 300f), fitted, 0.01f);

        float x = image.getWidth() / 2f;
        float y = image.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(image, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(image, t, t + 50, MotionEvent.ACTION_UP, x, y);
        touch(image, t + 120, t + 120, MotionEvent.ACTION_DOWN, x, y);
        touch(image, t + 120, t + 170, MotionEvent.ACTION_UP, x, y);
        MainUsers.await("zoomed in three times", () -> Math.abs(TouchImageView.getNormalizedScale(image) - 3f) < 0.001f
                && TouchImageView.getState(image) == TouchImageView.State.NONE);
        image.requestLayout();
        ShadowLooper.idleMainLooper();
        assertEquals(3 * fitted, values(image)[Matrix.MSCALE_X], 0.01f);

        float before = values(image)[Matrix.MTRANS_X];
        t = SystemClock.uptimeMillis() + 1000;
        touch(image, t, t, MotionEvent.ACTION_DOWN, x, y);
        touch(image, t, t + 20, MotionEvent.ACTION_MOVE, x - 60, y);
        touch(image, t, t + 40, MotionEvent.ACTION_MOVE, x - 100, y);
        touch(image, t, t + 60, MotionEvent.ACTION_UP, x - 100, y);
        assertEquals(before - 100, values(image)[Matrix.MTRANS_X], 0.5f);
    }

    @Test
    public void aReceivedVideoPlaysInTheVideoScreen() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        String video = UploadServer.store("mp4", "video/mp4", "Bob's video".getBytes());
        String thumbnail = UploadServer.store("png", "image/png", DeviceMedia.png(320, 240, Color.rgb(120, 0, 0)));
        receive(video, "video/mp4", thumbnail);
        MainUsers.await("the video's thumbnail in the chat", () -> MediaChat.near(MediaChat.pictureColor(chat, R.id.video), Color.rgb(120, 0, 0)));
        MediaChat.lastRowView(chat, R.id.video).performClick();

        VideoActivity player = (VideoActivity) MainUsers.awaitScreen(VideoActivity.class);
        VideoView videoView = (VideoView) player.findViewById(R.id.videoview);
        ShadowVideoView shadow = shadowOf(videoView);
        assertEquals(video, shadow.getVideoURIString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.progressbar).getVisibility());
        // the video is ready to play: the view has opened its player and attached the controls to it
        ReflectionHelpers.<MediaController>getField(videoView, "mMediaController").setMediaPlayer(videoView);
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, player.findViewById(R.id.progressbar).getVisibility());
        assertTrue(videoView.isPlaying());
    }

    /** Bob sends Ann an attachment message. */
    private static void receive(String url, String contentType, String thumbnailUrl) {
        JsonObject attachment = new JsonObject();
        attachment.addProperty("url", url);
        attachment.addProperty("content_type", contentType);
        attachment.addProperty("thumbnail_url", thumbnailUrl);
        JsonObject message = new JsonObject();
        message.add("attachment", attachment);
        MessagingServer.postMessage(MainUsers.bob, MediaChat.conv, message);
    }

    private static float[] values(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    private static void touch(View view, long downTime, long eventTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
