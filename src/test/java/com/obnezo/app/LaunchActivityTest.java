package com.obnezo.app;

import static org.junit.Assert.assertTrue;

import com.lanrodex.bobsled.Screens;
import com.obnezo.app.login.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MessagingServers;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Test
    public void withoutASessionTheLauncherOpensSignUp() throws Exception {
        MessagingServers.start();
        Screens.start(LaunchActivity.class);
        assertTrue(Screens.next(1000) instanceof SignupActivity);
    }
}
