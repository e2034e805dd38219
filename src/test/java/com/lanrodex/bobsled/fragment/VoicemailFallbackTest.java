package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.service.CallingApp;
import com.lanrodex.service.VxClientProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ShortLinkServer;

@RunWith(RobolectricTestRunner.class)
public class VoicemailFallbackTest
{
    @After
    public void tearDown() throws Exception
    {
        CallingApp.stop();
    }

    @Test
    public void aDeclinedCallLeavesAVoiceMessageWhoseLinkIsPostedToTheFriendsWall() throws Exception
    {
        HomeActivity home = CallingApp.home();
        VxClientProxy.declineNextCall(603);
        CallingApp.friendAction(home, 0);
        final Activity calling = Screens.next(0);
        final TextView status = (TextView) calling.findViewById(R.id.call_state);
        assertTrue(CallingApp.await(() -> BobsledApp.getStringRes(R.string.invmail).equals(status.getText().toString())));

        CallingApp.pass(9000);
        calling.findViewById(R.id.call_end).performClick();
        assertTrue(CallingApp.await(() -> calling.isFinishing()));
        assertEquals(1, FacebookStandIn.getPosts().size());
        Bundle post = FacebookStandIn.getPosts().get(0);
        assertEquals(CallingApp.FRIEND_ID, post.getString("to"));
        String recording = ShortLinkServer.resolve(post.getString("source"));
        assertTrue(recording, recording.startsWith("https://recordings.example/app/recordings/"
                + FacebookStandIn.getUserId() + "." + CallingApp.FRIEND_ID + "-"));
        assertEquals(0, VxClientProxy.activeCalls());
    }

    @Test
    public void anUnansweredCallFallsBackToVoicemailAndAMessageEndedDuringTheIntroductionIsNotPosted() throws Exception
    {
        HomeActivity home = CallingApp.home();
        VxClientProxy.declineNextCall(408);
        CallingApp.friendAction(home, 0);
        final Activity calling = Screens.next(0);
        final TextView status = (TextView) calling.findViewById(R.id.call_state);
        assertTrue(CallingApp.await(() -> BobsledApp.getStringRes(R.string.invmail).equals(status.getText().toString())));

        calling.findViewById(R.id.call_end).performClick();
        assertTrue(calling.isFinishing());
        assertTrue(CallingApp.await(() -> VxClientProxy.activeCalls() == 0));
        assertTrue(FacebookStandIn.getPosts().isEmpty());
    }
}
