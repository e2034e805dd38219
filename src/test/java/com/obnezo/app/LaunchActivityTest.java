package com.obnezo.app;

import com.lanrodex.bobsled.Screens;
import com.obnezo.app.login.Accounts;
import com.obnezo.app.login.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Test
    public void withoutASessionTheLauncherOpensSignUp() throws Exception {
        Accounts.fresh();
        Screens.start(LaunchActivity.class);
        Accounts.screen(SignupActivity.class);
    }
}
