package com.obnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.lanrodex.bobsled.Screens;
import com.obnezo.app.login.Accounts;
import com.obnezo.sdk.service.MessagingService;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidBroadcasts;
import standin.MessagingServer;
import standin.MessagingServers;
import standin.PushService;

/**
 * Ann, the messaging app's user signed in on this device through the login screen, and Bob,
 * another user of the stand-in server. The app may read the address book; its service runs on MessagingTestHost and
 * gets the server's pushes.
 */
public final class MainUsers {
    public static final String ANN = "+14155550101";
    public static final String BOB = "+14155550102";
    public static String ann;
    public static String bob;
    private static Application sServed;

    private MainUsers() {
    }

    /** Empty stand-in servers with Ann and Bob (a test then adds what the server holds before signIn). */
    public static void serve() {
        MessagingServers.start();
        MessagingServer.reset();
        ann = MessagingServer.createUser(ANN, "secret", "Ann", "Lee");
        bob = MessagingServer.createUser(BOB, "secret", "Bob", "Ray");
        sServed = RuntimeEnvironment.getApplication();
    }

    /**
     * Ann signs in on this device through the login screen (serve() first unless this test called it);
     * the service running and registered for the server's pushes. Gives the main screen it opens.
     */
    public static MainActivity signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (sServed != app) {
            serve();
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PushService.setDelivery(AndroidBroadcasts.pushTo(app));
        MessagingService service = MessagingTestHost.start();
        MainActivity main = Accounts.signIn(ANN, "secret");
        await("the device registered for pushes", () -> service.getPref("push_token") != null);
        return main;
    }

    /** Starts the app at its launcher and gives the main screen it opens. */
    public static MainActivity launch() throws Exception {
        Screens.start(LaunchActivity.class);
        return (MainActivity) awaitScreen(MainActivity.class);
    }

    /** Lets the main looper and the service's threads run until the condition holds (up to 10 s). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the app run until the value reads as expected (up to 10 s); fails showing the last value read. */
    public static void awaitValue(String expected, Callable<String> value) throws Exception {
        try {
            await(expected, () -> expected.equals(value.call()));
        } catch (AssertionError e) {
            assertEquals(expected, value.call());
        }
    }

    /** Waits until the app asks for an activity of the class, and starts it. */
    public static Activity awaitScreen(Class<? extends Activity> screen) throws Exception {
        Intent intent = awaitStarted(screen.getName());
        return Screens.start(intent);
    }

    /** Waits until the app starts an activity of the class name (or with the action), gives its intent. */
    public static Intent awaitStarted(final String classNameOrAction) throws Exception {
        final Intent[] found = new Intent[1];
        final StringBuilder others = new StringBuilder();
        try {
            await("an activity " + classNameOrAction, () -> {
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    others.append(i).append(' ');
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(classNameOrAction)
                            || classNameOrAction.equals(i.getAction())) {
                        found[0] = i;
                    }
                }
                return found[0] != null;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; started instead: " + others);
        }
        return found[0];
    }
}
