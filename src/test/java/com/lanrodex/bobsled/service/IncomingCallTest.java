package com.lanrodex.bobsled.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.activity.CallingActivity;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.view.VoiceMessage;
import com.lanrodex.service.VxClientProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest
{
    @After
    public void tearDown() throws Exception
    {
        CallingApp.stop();
    }

    private static ActivityController<? extends Activity> ringing() throws Exception
    {
        VxClientProxy.raiseIncomingCall(CallingApp.FRIEND_ID);
        assertTrue(CallingApp.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        ActivityController<? extends Activity> alert = CallingApp.nextActivity();
        assertTrue(alert.get() instanceof IncomingCallAlert);
        return alert;
    }

    @Test
    public void answeringAnIncomingCallConnectsTheCallingScreenAndASecondCallerIsRefused() throws Exception
    {
        CallingApp.home();
        Activity alert = ringing().get();
        assertEquals(CallingApp.FRIEND_NAME + " is calling. Would you like to answer?",
                ((TextView) alert.findViewById(R.id.AlertMsg)).getText().toString());
        assertEquals(View.GONE, alert.findViewById(R.id.neutral).getVisibility());
        MediaPlayer ringer = CallingApp.PLAYERS.get(CallingApp.PLAYERS.size() - 1);
        assertTrue(ringer.isPlaying());

        alert.findViewById(R.id.Positive).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringer).getState());
        assertTrue(CallingApp.await(() -> shadowOf(alert).peekNextStartedActivity() != null));
        final Activity calling = Screens.next(0);
        assertTrue(calling instanceof CallingActivity);
        final TextView status = (TextView) calling.findViewById(R.id.call_state);
        assertTrue(CallingApp.await(() -> "In call".equals(status.getText().toString())));
        assertTrue(SDKDelegate.getInstance().state.isInCall());
        assertEquals(1, VxClientProxy.activeCalls());
        Cursor history = calling.getContentResolver().query(DBConstants.URI_CONVERSATION, null, "uid = ?",
                new String[] { CallingApp.FRIEND_ID }, null);
        assertTrue(history.moveToFirst());
        assertEquals(1, history.getInt(history.getColumnIndex("type")));
        history.close();

        // a second caller meanwhile is refused
        VxClientProxy.raiseIncomingCall("200000000000003");
        assertTrue(CallingApp.await(() -> VxClientProxy.activeCalls() == 1));
        assertTrue(SDKDelegate.getInstance().state.isInCall());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void ignoringRefusesTheCallAndRecordingAVoiceMessageRefusesItUnasked() throws Exception
    {
        HomeActivity home = CallingApp.home();
        ActivityController<? extends Activity> alert = ringing();
        alert.get().findViewById(R.id.Negative).performClick();
        assertTrue(alert.get().isFinishing());
        alert.pause().stop().destroy();
        assertTrue(CallingApp.await(() -> VxClientProxy.activeCalls() == 0));
        assertTrue(SDKDelegate.getInstance().state.isVoipReadyState());

        CallingApp.friendAction(home, 1);
        Activity message = Screens.next(0);
        assertTrue(message instanceof VoiceMessage);
        message.findViewById(R.id.Record_btn).performClick();
        VxClientProxy.raiseIncomingCall(CallingApp.FRIEND_ID);
        assertTrue(CallingApp.await(() -> VxClientProxy.activeCalls() == 0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
