package com.lanrodex.bobsled;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.facebook.android.FacebookStandIn;
import com.facebook.chat.XMPPManager;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.activity.WebPageActivity;
import com.lanrodex.bobsled.view.SplashScreen;
import com.obnezo.app.contacts.AddressBook;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountServer;
import standin.CallingServers;

/**
 * The calling app as a signed-in user sees it: signs in from the app's start (the stand-in servers
 * up and empty, an e-mail account on the account server, the launcher started, the address and
 * password typed on the login screen, Login pressed), and lets the app's main looper and
 * background work run while a test waits for what a user would wait for.
 */
public final class SignedIn
{
    public static final String EMAIL = "ann@example.com";
    public static final String PASSWORD = "secret1";

    private SignedIn()
    {
    }

    /** Signs in from the app's start and returns the home screen; the device has no contacts yet. */
    public static HomeActivity home() throws Exception
    {
        servers();
        return signIn();
    }

    /** The stand-in servers up and empty, and the device's contacts installed, empty. */
    public static void servers() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        AddressBook.install();
    }

    /** Signs in with e-mail from the app's start, with the servers as they are; returns the home screen. */
    public static HomeActivity signIn() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        Screens.start(SplashScreen.class);
        Activity login = Screens.next(1000);
        ((EditText) login.findViewById(R.id.email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.login).performClick();
        return (HomeActivity) await(HomeActivity.class);
    }

    /**
     * Signs in with Facebook from the app's start, accepting the terms when asked; the Facebook
     * user (FacebookStandIn's default) has the given friends. Returns the home screen.
     */
    public static HomeActivity homeWithFacebook(FacebookStandIn.Friend... friends) throws Exception
    {
        servers();
        FacebookStandIn.reset();
        FacebookStandIn.setFriends(friends);
        return (HomeActivity) Screens.start(logInWithFacebook());
    }

    /**
     * From the app's start, taps "Log in with Facebook" and accepts the terms when asked (the terms
     * screen then closed as the system closes a finished screen), with the servers and the Facebook
     * stand-in as they are; returns the intent of the home screen it opens.
     */
    public static Intent logInWithFacebook() throws Exception
    {
        // as in a new process, no chat manager: the one an earlier test's process left (the
        // XMPPManager singleton, with its token and reconnects) is disconnected and dropped
        XMPPManager.getInstance().disconnect();
        Field chat = XMPPManager.class.getDeclaredField("mInstance");
        chat.setAccessible(true);
        chat.set(null, null);
        Screens.start(SplashScreen.class);
        Activity login = Screens.next(1000);
        login.findViewById(R.id.facebook_login).performClick();
        Intent next = awaitIntent();
        if (next.getComponent().getClassName().equals(WebPageActivity.class.getName()))
        {
            // the terms page, accepted, then closed as the system closes a finished screen
            ActivityController<WebPageActivity> terms = Robolectric.buildActivity(WebPageActivity.class, next).setup();
            terms.get().findViewById(R.id.accept).performClick();
            shadowOf(login).receiveResult(next, shadowOf(terms.get()).getResultCode(), shadowOf(terms.get()).getResultIntent());
            terms.pause().stop().destroy();
            next = awaitIntent();
        }
        assertTrue("opened " + next.getComponent(), next.getComponent().getClassName().equals(HomeActivity.class.getName()));
        return next;
    }

    /** Waits (up to 5 s) until the app asks for the given screen, and starts it. */
    public static Activity await(Class<? extends Activity> screen) throws Exception
    {
        Intent intent = awaitIntent();
        assertTrue("opened " + intent.getComponent(), intent.getComponent().getClassName().equals(screen.getName()));
        return Screens.start(intent);
    }

    /** Waits (up to 5 s) until the app asks for an activity, and returns the last intent it asked with. */
    public static Intent awaitIntent() throws Exception
    {
        final Intent[] last = new Intent[1];
        until(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
                {
                    last[0] = i;
                }
                return last[0] != null;
            }
        });
        return last[0];
    }

    /** Runs the service of the given class that the app has started, as the system would. */
    public static void runStartedService(Class<? extends Service> service)
    {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
        {
            if (i.getComponent().getClassName().equals(service.getName()))
            {
                Robolectric.buildService(service, i).create().startCommand(0, 1);
                return;
            }
        }
        throw new AssertionError(service.getName() + " was not started");
    }

    /** Lets the app run until the condition holds; fails after 5 s. */
    public static void until(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 100; i++)
        {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call())
            {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the app did not get there in 5 s");
    }

    /** Lets the app run for about the given time. */
    public static void idle(long millis) throws InterruptedException
    {
        for (long t = 0; t < millis; t += 50)
        {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** The view of an action shown in the action bar (an item with its own action layout). */
    public static View actionView(Activity activity, int itemId) throws Exception
    {
        final Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
        final int id = itemId;
        until(() -> bar.getMenu().findItem(id) != null);
        MenuItem item = bar.getMenu().findItem(itemId);
        assertTrue("menu item shown", item.isVisible());
        return item.getActionView();
    }

    /** Picks an item of the action bar's menu (shown, in the overflow or as an action), as a tap does. */
    public static void menu(Activity activity, int itemId) throws Exception
    {
        final Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
        final int id = itemId;
        until(() -> bar.getMenu().findItem(id) != null);
        assertTrue("menu item shown", bar.getMenu().findItem(itemId).isVisible());
        bar.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }
}
