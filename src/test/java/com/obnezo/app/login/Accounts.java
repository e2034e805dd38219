package com.obnezo.app.login;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.MainActivity;
import com.obnezo.app.MessagingTestHost;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AndroidBroadcasts;
import standin.MessagingServer;
import standin.MessagingServers;

/**
 * The account jobs' shared steps: a device with no session, the app allowed to read SMS, empty
 * stand-in servers and the service running; waiting for the service's answers and the next screen;
 * the SMS the server sent, delivered to the device; the message of the dialog shown.
 */
public final class Accounts {
    private Accounts() {
    }

    /** Empty stand-in servers, no session on the device, the service running. */
    public static void fresh() {
        MessagingServers.start();
        MessagingServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        MessagingTestHost.start();
    }

    /** Lets the main looper and the service's threads run until the condition holds (up to 10 s). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits until the app asks for an activity of the class, and starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T screen(final Class<T> screen) throws Exception {
        final Intent[] found = new Intent[1];
        await("the screen " + screen.getSimpleName(), () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return (T) Screens.start(found[0]);
    }

    /** Waits for the server's SMS to the number and delivers it to the device as the system does. */
    public static void receiveSms(final String msisdn) throws Exception {
        await("an SMS to " + msisdn, () -> MessagingServer.lastSms(msisdn) != null);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(AndroidBroadcasts.smsIntent(app, MessagingServer.lastSms(msisdn)));
        ShadowLooper.idleMainLooper();
    }

    /** Waits for a dialog and gives its message; the dialog is closed with its button. */
    public static String dialog() throws Exception {
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.reset();
        return message;
    }

    /** Signs in through the login screen with the number and password; gives the main screen. */
    public static MainActivity signIn(String msisdn, String password) throws Exception {
        Activity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("mobilenumber", msisdn));
        ((EditText) login.findViewById(R.id.password_input)).setText(password);
        login.findViewById(R.id.next_button).performClick();
        return screen(MainActivity.class);
    }

    /** Shows the main screen's More tab (profile and account settings); gives its view. */
    public static View moreTab(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.top_layout).getRootView();
    }
}
