package com.obnezo.app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.obnezo.app.MainUsers;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.media.MediaChat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.MessagingServer;
import standin.UploadServer;
import unnamed.AudioRecorder;

@RunWith(RobolectricTestRunner.class)
public class AudioNoteJobsTest {
    @Test
    public void holdToRecordSlideToSendOrCancelLockPreviewAndSend() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        View record = chat.findViewById(R.id.button_record);
        AudioNoteRecorderLayout tray = (AudioNoteRecorderLayout) chat.findViewById(R.id.audio_recorder_layout);

        byte[] first = hold(record, "first note");
        assertEquals(View.VISIBLE, tray.getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.text_input).getVisibility());
        slideTo(record, tray, tray.sendButton);
        assertEquals(View.VISIBLE, tray.sendButtonBg.getVisibility());
        touch(record, MotionEvent.ACTION_UP, 0, 0);
        MainUsers.await("the note uploaded and sent", () -> MessagingServer.messages(MediaChat.conv).size() == 2);
        JsonObject attachment = MessagingServer.messages(MediaChat.conv).get(1).getAsJsonObject("attachment");
        assertTrue(attachment.get("content_type").getAsString().startsWith("audio/mp4"));
        assertArrayEquals(first, UploadServer.bytes(attachment.get("url").getAsString()));
        assertEquals(View.GONE, tray.getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.text_input).getVisibility());
        MainUsers.await("the sent note in the chat", () -> MediaChat.shown(chat).size() == 2
                && MediaChat.shown(chat).get(1).isAttachment() && "SENT".equals(String.valueOf(MediaChat.shown(chat).get(1).status)));

        hold(record, "cancelled note");
        File cancelled = new File(AudioRecorder.getInstance().outputUri.getPath());
        slideTo(record, tray, tray.cancelButton);
        assertEquals(View.VISIBLE, tray.cancelButtonBg.getVisibility());
        touch(record, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(View.GONE, tray.getVisibility());
        assertFalse(cancelled.exists());

        byte[] locked = hold(record, "locked note");
        touch(record, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(View.VISIBLE, tray.getVisibility());
        assertEquals(View.INVISIBLE, tray.recordButton.getVisibility());
        assertEquals(View.VISIBLE, tray.playButton.getVisibility());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioRecorder.getInstance().outputUri.getPath()),
                new ShadowMediaPlayer.MediaInfo(2000, 100));
        tray.playButton.performClick();
        ProgressBar progress = (ProgressBar) chat.findViewById(R.id.audio_recorder_progressbar);
        idle(1100);
        assertEquals(View.VISIBLE, tray.pauseButton.getVisibility());
        assertTrue("half played: " + progress.getProgress(), progress.getProgress() > 30 && progress.getProgress() < 70);
        idle(1500);
        assertEquals(View.VISIBLE, tray.playButton.getVisibility());
        assertEquals(100, progress.getProgress());
        tray.sendButton.performClick();
        MainUsers.await("the locked note sent", () -> MessagingServer.messages(MediaChat.conv).size() == 3);
        String url = MessagingServer.messages(MediaChat.conv).get(2).getAsJsonObject("attachment").get("url").getAsString();
        assertArrayEquals(locked, UploadServer.bytes(url));
    }

    @Test
    public void aPressTooShortOrANoteThatCannotBePlayedSaysSo() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        View record = chat.findViewById(R.id.button_record);
        AudioNoteRecorderLayout tray = (AudioNoteRecorderLayout) chat.findViewById(R.id.audio_recorder_layout);
        touch(record, MotionEvent.ACTION_DOWN, 0, 0);
        idle(100);
        touch(record, MotionEvent.ACTION_UP, 0, 0);
        idle(300);
        assertEquals(chat.getString(R.string.app_press_longer), MediaChat.toast());
        assertEquals(View.GONE, tray.getVisibility());

        hold(record, "a note the player cannot read");
        touch(record, MotionEvent.ACTION_UP, 0, 0);
        ShadowMediaPlayer.addException(DataSource.toDataSource(AudioRecorder.getInstance().outputUri.getPath()),
                new IOException("unreadable"));
        tray.playButton.performClick();
        idle(100);
        assertEquals(chat.getString(R.string.app_audio_playing_error), MediaChat.toast());
        tray.cancelButton.performClick();
        assertEquals(View.GONE, tray.getVisibility());

        String url = UploadServer.store("m4a", "audio/mp4", "Bob's note".getBytes(StandardCharsets.UTF_8));
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no connection"));
        MessagingServer.postMessage(MainUsers.bob, MediaChat.conv, audioMessage(url));
        MainUsers.await("Bob's note shown", () -> MediaChat.shown(chat).size() == 2 && clip(chat) != null);
        clip(chat).performClick();
        idle(100);
        assertEquals(chat.getString(R.string.app_network_error), MediaChat.toast());
        assertEquals(View.VISIBLE, clip(chat).findViewById(R.id.play).getVisibility());
        assertEquals(0, MessagingServer.messagesSentBy(MainUsers.ann).size());
    }

    @Test
    public void aReceivedAudioNotePlaysWithItsProgress() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        String url = UploadServer.store("m4a", "audio/mp4", "Bob's note".getBytes(StandardCharsets.UTF_8));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 100));
        MessagingServer.postMessage(MainUsers.bob, MediaChat.conv, audioMessage(url));
        MainUsers.await("Bob's note shown", () -> MediaChat.shown(chat).size() == 2 && clip(chat) != null);

        clip(chat).performClick();
        idle(50);
        assertEquals(View.VISIBLE, clip(chat).findViewById(R.id.loading).getVisibility());
        idle(1100);
        AudioClipView playing = clip(chat);
        assertEquals(View.VISIBLE, playing.findViewById(R.id.pause).getVisibility());
        assertTrue("half played: " + playing.getProgressRatio(), playing.getProgressRatio() > 0.3f && playing.getProgressRatio() < 0.7f);
        idle(1500);
        assertEquals(View.VISIBLE, clip(chat).findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, clip(chat).findViewById(R.id.pause).getVisibility());
    }

    private static JsonObject audioMessage(String url) {
        JsonObject attachment = new JsonObject();
        attachment.addProperty("url", url);
        attachment.addProperty("content_type", "audio/mp4");
        JsonObject message = new JsonObject();
        message.add("attachment", attachment);
        return message;
    }

    /** The audio note view in the chat's list (the last one shown), or null. */
    private static AudioClipView clip(ChatActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        AudioClipView found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(R.id.audionote);
            found = view instanceof AudioClipView ? (AudioClipView) view : found;
        }
        return found;
    }

    /**
     * Presses the record button and holds it until the recording runs, then lets the microphone
     * record these words into the note's file; gives the recorded bytes.
     */
    private static byte[] hold(View record, String words) throws Exception {
        touch(record, MotionEvent.ACTION_DOWN, 0, 0);
        idle(300);
        byte[] bytes = words.getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(AudioRecorder.getInstance().outputUri.getPath())) {
            out.write(bytes);
        }
        return bytes;
    }

    /** Moves the finger from the record button onto the middle of a tray button. */
    private static void slideTo(View record, AudioNoteRecorderLayout tray, View button) {
        int[] from = new int[2];
        int[] to = new int[2];
        tray.recordButton.getLocationOnScreen(from);
        button.getLocationOnScreen(to);
        int radius = (button == tray.sendButton ? tray.sendButtonBg : tray.cancelButtonBg).getWidth() / 2;
        touch(record, MotionEvent.ACTION_MOVE, to[0] + radius - from[0], to[1] + radius - from[1]);
        idle(400);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }
}
