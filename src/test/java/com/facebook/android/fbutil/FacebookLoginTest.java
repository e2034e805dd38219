package com.facebook.android.fbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.widget.TabHost;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.activity.HomeActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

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
    }

    @Test
    public void facebookButtonLogsInToHomeOnFriendsTab() throws Exception
    {
        HomeActivity home = FacebookSession.logIn().get();
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        assertEquals("Friends", tabs.getCurrentTabTag());
        assertNotNull(SignedIn.actionView(home, R.id.menu_search));
        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        assertEquals(FacebookStandIn.DEFAULT_USER_ID, account.getUserId());
        assertTrue(account.isLoggedIn());
    }

    @Test
    public void aPermissionNotGrantedOrACancelledDialogKeepsTheLoginScreen() throws Exception
    {
        FacebookStandIn.setUser("100000000000002", "No Chat", "no.chat@example.com",
                "publish_stream", "friends_online_presence", "friends_status", "email");
        final Activity login = FacebookSession.loginScreen();
        login.findViewById(R.id.facebook_login).performClick();
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return FacebookSession.alert() != null; }
        });
        assertEquals("Facebook Login Failed: The permissions the app needs were not granted.", FacebookSession.alert());
        ShadowDialog.getLatestDialog().dismiss();

        FacebookStandIn.setChoice(FacebookStandIn.Choice.CANCEL);
        login.findViewById(R.id.facebook_login).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(FacebookSession.alert());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(BobsledApp.getAccountManager().getPrimaryFacebookAccount());
    }

    @Test
    public void aSecondStartGoesHomeWhileTheTokenIsGoodAndAsksFacebookAgainOnceItExpired() throws Exception
    {
        FacebookSession.logIn();
        AccountManager accounts = BobsledApp.getAccountManager();
        String first = accounts.getPrimaryFacebookAccount().getToken();
        Intent next = FacebookSession.nextStarted(FacebookSession.loginScreen());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(first, accounts.getPrimaryFacebookAccount().getToken());

        FacebookAccount account = accounts.getPrimaryFacebookAccount();
        account.setTokenExpirationTime(System.currentTimeMillis() - 1000);
        accounts.setAccount(account);
        next = FacebookSession.nextStarted(FacebookSession.loginScreen());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(first, accounts.getPrimaryFacebookAccount().getToken());
    }
}
