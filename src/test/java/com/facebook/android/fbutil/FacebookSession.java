package com.facebook.android.fbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.service.CallReceiverService;
import com.lanrodex.bobsled.view.SplashScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.FacebookChatServer;

/**
 * What the Facebook tests share: waiting on real threads, signing in through the screens, the chat
 * connection, the action menu, alerts and the texts of a list.
 */
public final class FacebookSession
{
    private FacebookSession()
    {
    }

    /**
     * Runs the main looper, its clock going on faster than real time, until the condition holds
     * (background work runs on real threads).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /** The next activity the given one starts, once it starts one. */
    public static Intent nextStarted(final Activity from) throws Exception
    {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(from).peekNextStartedActivity() != null; }
        });
        return shadowOf(from).getNextStartedActivity();
    }

    /** The launcher's login screen, from the app's start. */
    public static Activity loginScreen()
    {
        Screens.start(SplashScreen.class);
        return Screens.next(1000);
    }

    /** Logs in with Facebook from the app's start (SignedIn.logInWithFacebook); returns the home screen, started. */
    public static ActivityController<HomeActivity> logIn() throws Exception
    {
        return Robolectric.buildActivity(HomeActivity.class, SignedIn.logInWithFacebook()).setup();
    }

    /** Logs in with an e-mail account the account server has, confirmed and its terms accepted. */
    public static ActivityController<HomeActivity> logInWithEmail(String email, String password) throws Exception
    {
        Activity login = loginScreen();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Intent next = nextStarted(login);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, next).setup();
    }

    /**
     * After a log in: the system runs the service the app started and tells it the network is up;
     * returns once the user is online on the chat server.
     */
    public static void connectChat() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent service;
        while (!CallReceiverService.class.getName().equals(
                (service = shadowOf(app).getNextStartedService()).getComponent().getClassName()))
        {
            // the messaging app's service: not this test's
        }
        Robolectric.buildService(CallReceiverService.class, service).create().startCommand(0, 1);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return FacebookChatServer.isOnline(FacebookStandIn.getUserId()); }
        });
    }

    /** Home, menu Settings, "Facebook Account": the Facebook account settings screen. */
    public static Activity openSettings(Activity home) throws Exception
    {
        shadowOf(home).clickMenuItem(R.id.settings);
        Activity settings = Screens.start(nextStarted(home));
        ListView entries = (ListView) settings.findViewById(R.id.settings_list);
        int entry = texts(entries).indexOf(settings.getString(R.string.settings_facebook_account));
        entries.performItemClick(null, entry, entry);
        return Screens.start(nextStarted(settings));
    }

    /**
     * Long-presses the row of a list that shows the text, then taps the item of the action menu
     * that opens.
     */
    public static void actionMenu(ListView list, String row, String action)
    {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View view = list.getAdapter().getView(i, null, list);
            List<String> texts = new ArrayList<String>();
            collect(view, texts);
            if (texts.contains(row))
            {
                list.getOnItemLongClickListener().onItemLongClick(list, view, i, i);
                ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.context_list);
                int item = texts(menu).indexOf(action);
                menu.performItemClick(null, item, item);
                return;
            }
        }
        throw new AssertionError(row + " not in the list");
    }

    /** The title and message of the alert on screen (CustomAlert), or null when none shows. */
    public static String alert()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.AlertMsg) == null)
        {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.AlertTitle)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.AlertMsg)).getText();
    }

    /** The texts a list shows, row by row. */
    public static List<String> texts(ListView list)
    {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            collect(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts)
    {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            texts.add(((TextView) view).getText().toString());
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
