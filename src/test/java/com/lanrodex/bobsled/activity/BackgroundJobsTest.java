package com.lanrodex.bobsled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.SignedIn;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AnalyticsServer;
import standin.ServerMessageServer;
import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest
{
    /** Waits for a dialog with the given title to show. */
    private static AlertDialog awaitDialog(final String title) throws Exception
    {
        SignedIn.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static HomeActivity homeAgain()
    {
        return (HomeActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    @Test
    public void aNewerVersionInTheStoreIsOfferedOnceADay() throws Exception
    {
        HomeActivity home = SignedIn.home();
        SignedIn.idle(1000);
        assertTrue("no offer for the version installed", ShadowDialog.getLatestDialog() == null);

        StoreServer.publish(StoreServer.APP_PACKAGE, "1.10");
        homeAgain();
        SignedIn.idle(1000);
        assertTrue("checked already today", ShadowDialog.getLatestDialog() == null);

        // a day later
        home.getSharedPreferences(home.getPackageName() + "_preferences", 0).edit()
                .putLong("updateLastCheckTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        homeAgain();
        AlertDialog offer = awaitDialog(home.getString(R.string.update_available_title));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = SignedIn.awaitIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lanrodex.bobsled", store.getDataString());
    }

    @Test
    public void aStoreVersionWithALeadingZeroPartIsOffered() throws Exception
    {
        HomeActivity home = SignedIn.home();
        SignedIn.idle(1000);
        StoreServer.publish(StoreServer.APP_PACKAGE, "1.08");
        home.getSharedPreferences(home.getPackageName() + "_preferences", 0).edit()
                .putLong("updateLastCheckTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        homeAgain();
        assertTrue(awaitDialog(home.getString(R.string.update_available_title)).isShowing());
    }

    @Test
    public void theServerMessageIsShownOnceFromItsPage() throws Exception
    {
        SignedIn.servers();
        ServerMessageServer.setMessage("<p>Free calls this weekend</p>");
        HomeActivity home = SignedIn.signIn();
        AlertDialog message = awaitDialog(home.getString(R.string.server_message_title));
        assertEquals(home.getString(R.string.server_message_url),
                shadowOf((WebView) message.findViewById(R.id.webview)).getLastLoadedUrl());
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        homeAgain();
        SignedIn.idle(1000);
        assertTrue("shown once", ShadowDialog.getLatestDialog() == message);
    }

    @Test
    public void signingInIsReportedToAnalytics() throws Exception
    {
        SignedIn.home();
        assertTrue(AnalyticsServer.awaitHit("LoggedIn", 5000));
        Map<String, String> hit = AnalyticsServer.hits("LoggedIn").get(0);
        assertEquals(SignedIn.EMAIL, hit.get("s"));
        assertEquals("evt", hit.get("mt"));
    }
}
