package com.lanrodex.bobsled.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.sdk.SDKState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
