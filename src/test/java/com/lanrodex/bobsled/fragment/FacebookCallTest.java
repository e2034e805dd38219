package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.activity.CallingActivity;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.service.CallingApp;
import com.lanrodex.service.VxClientProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookCallTest
{
    @After
    public void tearDown() throws Exception
    {
        CallingApp.stop();
    }

    @Test
    public void callsAFriendFromTheActionMenuAndHangsUp() throws Exception
    {
        HomeActivity home = CallingApp.home();
        VxClientProxy.setAnswerDelay(2000);
        CallingApp.friendAction(home, 0);
        final Activity calling = Screens.next(0);
        assertTrue(calling instanceof CallingActivity);
        assertEquals(CallingApp.FRIEND_NAME, ((TextView) calling.findViewById(R.id.call_name)).getText().toString());
        final TextView status = (TextView) calling.findViewById(R.id.call_state);
        assertTrue(CallingApp.await(() -> "Ringing".equals(status.getText().toString())));
        assertTrue(CallingApp.await(() -> "In call".equals(status.getText().toString())));

        CallingApp.pass(2100);
        String timer = ((TextView) calling.findViewById(R.id.call_timer)).getText().toString();
        assertTrue(timer, timer.matches("00:00:0[2-9]"));

        calling.findViewById(R.id.call_end).performClick();
        assertTrue(calling.isFinishing());
        assertTrue(CallingApp.await(() -> SDKDelegate.getInstance().state.getSessionForActiveCall() == null));

        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Conversations");
        final ListView history = (ListView) home.findViewById(R.id.list);
        assertTrue(CallingApp.await(() -> history.getAdapter().getCount() == 1));
        CallingApp.layOut(home);
        assertEquals(CallingApp.FRIEND_NAME, ((TextView) history.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
