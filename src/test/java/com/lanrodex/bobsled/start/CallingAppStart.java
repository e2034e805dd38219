package com.lanrodex.bobsled.start;

import android.app.Activity;

import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.view.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CallingServers;

/**
 * The calling app's start command (see README): runs the launcher SplashScreen as the system would,
 * with the stand-in servers up, follows it to the screen it opens and saves a picture of that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CallingAppStart
{
    @Test
    public void start() throws Exception
    {
        CallingServers.start();
        Screens.start(SplashScreen.class);
        Activity shown = Screens.next(1000);
        System.out.println("Calling app shows " + shown.getClass().getName() + ", picture: "
                + Screens.picture(shown, "calling-app-start").getAbsolutePath());
    }
}
