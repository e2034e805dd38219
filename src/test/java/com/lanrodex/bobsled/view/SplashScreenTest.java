package com.lanrodex.bobsled.view;

import static org.junit.Assert.assertTrue;

import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.view.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CallingServers;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest
{
    @Test
    public void launcherOpensTheLoginScreen() throws Exception
    {
        CallingServers.start();
        Screens.start(SplashScreen.class);
        assertTrue(Screens.next(1000) instanceof LoginActivity);
    }
}
