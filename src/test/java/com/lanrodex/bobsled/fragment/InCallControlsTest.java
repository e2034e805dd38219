package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.widget.GridView;
import android.widget.SlidingDrawer;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.service.CallingApp;
import com.lanrodex.service.VxClientProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest
{
    @After
    public void tearDown() throws Exception
    {
        CallingApp.stop();
    }

    @Test
    public void mutesTurnsTheSpeakerOnAndSendsTonesFromBothKeypads() throws Exception
    {
        HomeActivity home = CallingApp.home();
        CallingApp.friendAction(home, 0);
        final Activity calling = Screens.next(0);
        final TextView status = (TextView) calling.findViewById(R.id.call_state);
        assertTrue(CallingApp.await(() -> "In call".equals(status.getText().toString())));

        calling.findViewById(R.id.call_mute).performClick();
        assertTrue(CallingApp.await(() -> VxClientProxy.isMicMuted()));
        calling.findViewById(R.id.call_mute).performClick();
        assertTrue(CallingApp.await(() -> !VxClientProxy.isMicMuted()));
        calling.findViewById(R.id.call_loudspeaker).performClick();
        assertTrue(((AudioManager) calling.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        ((SlidingDrawer) calling.findViewById(R.id.drawer)).open();
        CallingApp.layOut(calling);
        GridView keys = (GridView) calling.findViewById(R.id.dialer_grid);
        keys.getChildAt(4).performClick();
        keys.getChildAt(11).performClick();
        assertEquals("5#", ((TextView) calling.findViewById(R.id.dialer_text)).getText().toString());

        calling.onBackPressed();
        assertFalse(calling.isFinishing());
        calling.onBackPressed();
        assertTrue(calling.isFinishing());
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Dialpad");
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.one).performClick();
        assertTrue(CallingApp.await(() -> "5#1".equals(VxClientProxy.tonesHeard())));
    }
}
