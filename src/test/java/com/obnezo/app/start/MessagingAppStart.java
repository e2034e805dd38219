package com.obnezo.app.start;

import android.app.Activity;

import com.lanrodex.bobsled.Screens;
import com.obnezo.app.LaunchActivity;
import com.obnezo.app.MessagingTestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.MessagingServers;


/**
 * The messaging app's start command (see README): runs the launcher LaunchActivity as the system would,
 * with the stand-in servers up and MessagingService run as the system runs it, follows it to the screen it opens and saves a picture of that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingAppStart {
    @Test
    public void start() throws Exception {
        MessagingServers.start();
        MessagingTestHost.start();
        Screens.start(LaunchActivity.class);
        Activity shown = Screens.next(1000);
        System.out.println("Messaging app shows " + shown.getClass().getName() + ", picture: "
                + Screens.picture(shown, "messaging-app-start").getAbsolutePath());
    }
}
