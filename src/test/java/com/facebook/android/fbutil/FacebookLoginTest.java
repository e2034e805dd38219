package com.facebook.android.fbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.activity.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.CallingServers;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest
{
    @Before
    public void setUp() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        FacebookStandIn.reset();
        ShadowLog.stream = System.out;
    }

    @Test
    public void facebookButtonLogsInToHomeOnFriendsTab() throws Exception
    {
        HomeActivity home = FacebookSession.logIn().get();
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        assertEquals("Friends", tabs.getCurrentTabTag());
        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        assertEquals(FacebookStandIn.DEFAULT_USER_ID, account.getUserId());
        assertTrue(account.isLoggedIn());
    }
}
