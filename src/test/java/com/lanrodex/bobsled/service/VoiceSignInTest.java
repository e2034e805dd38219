package com.lanrodex.bobsled.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.sdk.SDKState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceSignInTest
{
    @After
    public void tearDown() throws Exception
    {
        CallingApp.stop();
    }

    private static String statusNotification()
    {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(100);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void signsInToVoiceAndSignsInAgainAfterConnectivityChange() throws Exception
    {
        CallingApp.home();
        final SDKState state = SDKDelegate.getInstance().state;
        assertEquals("Signed in", statusNotification());
        final String connector = state.getActiveConnectionHandle();
        final String account = state.getActiveAccountHandle();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(CallingApp.await(() -> state.isLoggedIn() && !connector.equals(state.getActiveConnectionHandle())));
        assertNotEquals(account, state.getActiveAccountHandle());
        assertEquals("Signed in", statusNotification());
    }

    @Test
    public void aLostConnectionClosesTheCallScreenWithItsMessage() throws Exception
    {
        HomeActivity home = CallingApp.home();
        CallingApp.friendAction(home, 0);
        final Activity calling = Screens.next(0);
        final TextView status = (TextView) calling.findViewById(R.id.call_state);
        assertTrue(CallingApp.await(() -> "In call".equals(status.getText().toString())));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertTrue(CallingApp.await(() -> calling.isFinishing()));
        assertEquals("Network dropped", ShadowToast.getTextOfLatestToast());
    }
}
