package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.service.CallingApp;
import com.lanrodex.bobsled.view.VoiceMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.ShortLinkServer;
import standin.VoicemailServer;

@RunWith(RobolectricTestRunner.class)
public class VoiceMessageTest
{
    @After
    public void tearDown() throws Exception
    {
        CallingApp.stop();
    }

    @Test
    public void recordsPlaysBackUploadsAndPostsAVoiceMessage() throws Exception
    {
        HomeActivity home = CallingApp.home();
        CallingApp.friendAction(home, 1);
        final Activity message = Screens.next(0);
        assertTrue(message instanceof VoiceMessage);

        message.findViewById(R.id.Record_btn).performClick();
        // what the microphone gives the recorder, in the file the recorder writes
        byte[] sound = { 0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4' };
        Files.write(new File(message.getApplicationInfo().dataDir, "test.3gp").toPath(), sound);
        CallingApp.pass(2100);
        message.findViewById(R.id.Record_btn).performClick();
        assertEquals(View.VISIBLE, message.findViewById(R.id.Recording_complete).getVisibility());

        View play = message.findViewById(R.id.Msg_play);
        play.performClick();
        assertTrue(play.isSelected());
        CallingApp.pass(3100);
        assertFalse(play.isSelected());
        assertEquals(3000, ((SeekBar) message.findViewById(R.id.msg_seekbar)).getMax());

        message.findViewById(R.id.SendMEssage).performClick();
        assertTrue(CallingApp.await(() -> message.isFinishing()));
        assertEquals(BobsledApp.getStringRes(R.string.Fb_post_success), ShadowToast.getTextOfLatestToast());
        VoicemailServer.Voicemail upload = VoicemailServer.uploads().get(0);
        assertEquals(FacebookStandIn.getUserId(), upload.sender);
        assertEquals(CallingApp.FRIEND_ID, upload.recipient);
        assertArrayEquals(sound, upload.data);
        Bundle post = FacebookStandIn.getPosts().get(0);
        assertEquals(CallingApp.FRIEND_ID, post.getString("to"));
        assertEquals("https://voicemail.example/vm/" + upload.file, ShortLinkServer.resolve(post.getString("source")));
    }

    @Test
    public void aRecordingStoppedAtItsOneMinuteLimitIsReadyToPlay() throws Exception
    {
        HomeActivity home = CallingApp.home();
        CallingApp.friendAction(home, 1);
        Activity message = Screens.next(0);
        message.findViewById(R.id.Record_btn).performClick();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("01:00", ((TextView) message.findViewById(R.id.Recording_timer)).getText().toString());
        // the recorder reaches its one-minute limit, stops and tells its listener
        Field field = VoiceMessage.class.getDeclaredField("mAudioRecorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(message);
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(View.VISIBLE, message.findViewById(R.id.Recording_complete).getVisibility());
        assertEquals(View.VISIBLE, message.findViewById(R.id.progress_layout).getVisibility());
    }
}
