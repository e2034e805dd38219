package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.FacebookStandIn;
import com.facebook.android.fbutil.FacebookConst;
import com.facebook.android.fbutil.FacebookSession;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.activity.FacebookAccountSettingsActivity;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.view.login.LoginActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountServer;
import standin.CallingServers;

@RunWith(RobolectricTestRunner.class)
public class FacebookAccountSettingsTest
{
    private static final String EMAIL = "ann@mail.example";
    private static final String PASSWORD = "secret1";

    @Before
    public void setUp() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        FacebookStandIn.reset();
    }

    @Test
    public void missedCallChoiceMessageAndOfflineFriendsAreKept() throws Exception
    {
        Activity settings = FacebookSession.openSettings(FacebookSession.logIn().get());

        settings.findViewById(R.id.missed_call_notification_send_strategy).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settings.findViewById(R.id.missed_call_notification_message).performClick();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(message).getView()).setText("Call me back");
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.findViewById(R.id.show_offline_friends_flag).performClick();
        ShadowLooper.idleMainLooper();

        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        assertEquals(FacebookAccount.PERMISSION_YES, account.getPermission());
        assertEquals("Call me back", account.getDefaultMessage());
        assertFalse(account.areOnlineFriendsVisible());
    }

    private static void waitForVisible(final Activity settings, final int id) throws Exception
    {
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return settings.findViewById(id).getVisibility() == View.VISIBLE; }
        });
    }

    @Test
    public void connectLinksFacebookToTheEmailAccountAndDisconnectUnlinksIt() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        Activity settings = FacebookSession.openSettings(FacebookSession.logInWithEmail(EMAIL, PASSWORD).get());
        settings.findViewById(R.id.connect).performClick();
        waitForVisible(settings, R.id.disconnect);
        AccountManager accounts = BobsledApp.getAccountManager();
        assertTrue(accounts.getPrimaryFacebookAccount().isLoggedIn());
        assertTrue(accounts.getMasterAccount() instanceof EmailAccount);

        settings.findViewById(R.id.disconnect).performClick();
        waitForVisible(settings, R.id.connect);
        assertFalse(accounts.getPrimaryFacebookAccount().isLoggedIn());
        assertFalse(accounts.getPrimaryFacebookAccount().isActive());
    }

    @Test
    public void anotherFacebookUserReplacesTheLinkedOneOnceConfirmed() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        Activity settings = FacebookSession.openSettings(FacebookSession.logInWithEmail(EMAIL, PASSWORD).get());
        settings.findViewById(R.id.connect).performClick();
        waitForVisible(settings, R.id.disconnect);

        // logging in again with the e-mail account leaves the linked Facebook account logged out
        HomeActivity home = FacebookSession.logInWithEmail(EMAIL, PASSWORD).get();
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Friends");
        ShadowLooper.idleMainLooper();
        FacebookStandIn.setUser("100000000000003", "Other User", "other@example.com", FacebookStandIn.DEFAULT_PERMISSIONS);
        home.findViewById(R.id.facebook_login).performClick();
        settings = Screens.start(FacebookSession.nextStarted(home));
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return FacebookSession.alert() != null; }
        });
        assertEquals("Change Facebook Account: Replace the Facebook account \"Test User\" with \"Other User\"?",
                FacebookSession.alert());
        ShadowDialog.getLatestDialog().findViewById(R.id.Positive).performClick();
        waitForVisible(settings, R.id.disconnect);
        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        assertEquals("100000000000003", account.getUserId());
        assertTrue(account.isLoggedIn());
    }

    @Test
    public void theSettingsTurnedToTheOtherSideShowOneSettingsPage() throws Exception
    {
        Activity settings = FacebookSession.openSettings(FacebookSession.logIn().get());
        ActivityController<FacebookAccountSettingsActivity> screen = Robolectric.buildActivity(
                FacebookAccountSettingsActivity.class, settings.getIntent()).setup();

        // a rotation: the system recreates the screen from its saved state
        screen.recreate();
        int pages = 0;
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof FacebookAccountSettingsFragment)
            {
                pages++;
            }
        }
        assertEquals(1, pages);
    }

    @Test
    public void logOutEndsTheFacebookSessionAndReturnsToTheLoginScreen() throws Exception
    {
        HomeActivity home = FacebookSession.logIn().get();
        String token = BobsledApp.getAccountManager().getPrimaryFacebookAccount().getToken();
        shadowOf(home).clickMenuItem(R.id.logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.Positive).performClick();
        Intent next = FacebookSession.nextStarted(home);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(BobsledApp.getAccountManager().getPrimaryFacebookAccount().isLoggedIn());

        // the token is no longer good for Facebook
        Facebook facebook = new Facebook(FacebookConst.FACEBOOK_APP_KEY);
        facebook.setAccessToken(token);
        final String[] me = new String[1];
        new AsyncFacebookRunner(facebook).request("me", new AsyncFacebookRunner.RequestListener() {
            public void onComplete(String response, Object state) { me[0] = response; }
            public void onIOException(IOException e, Object state) { }
            public void onFileNotFoundException(FileNotFoundException e, Object state) { }
            public void onMalformedURLException(MalformedURLException e, Object state) { }
            public void onFacebookError(FacebookError e, Object state) { }
        });
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return me[0] != null; }
        });
        assertTrue(me[0], me[0].contains("\"code\":190"));
    }
}
