package com.lanrodex.bobsled;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.view.SplashScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts activities under Robolectric the way the system does, follows the ones they start,
 * and saves pictures of what they show.
 */
public final class Screens
{
    /** The request each activity started by next(Activity) was asked for with, and by which activity. */
    private static final Map<Activity, ShadowActivity.IntentForResult> REQUESTS = new WeakHashMap<>();
    private static final Map<Activity, Activity> CALLERS = new WeakHashMap<>();

    private Screens()
    {
    }

    /** Starts an activity from its intent, through onCreate, onStart, onResume and the first layout. */
    public static Activity start(Intent intent)
    {
        // Robolectric's native graphics look up their JNI classes on first use and abort the JVM when
        // that happens on a background thread: a bitmap copied into a buffer here, on the main thread,
        // looks them up first.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
        try
        {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static Activity start(Class<? extends Activity> cls)
    {
        return start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /**
     * Lets the main looper run for the given time, then waits (up to ten seconds) for work on other threads
     * to ask for an activity, and starts the one that was asked for last, if any.
     */
    public static Activity next(long millis)
    {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        long end = System.currentTimeMillis() + 10000;
        Intent next = lastStarted();
        while (next == null && System.currentTimeMillis() < end)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                break;
            }
            ShadowLooper.idleMainLooper();
            next = lastStarted();
        }
        return next == null ? null : start(next);
    }

    private static Intent lastStarted()
    {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
        {
            last = i;
        }
        return last;
    }

    /** Runs the main looper until the condition holds (the app's tasks run on real threads); fails after 15 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                Dialog alert = ShadowDialog.getLatestDialog();
                throw new AssertionError("timed out" + (alert != null && alert.isShowing()
                        && alert.findViewById(R.id.AlertMsg) != null
                        ? ", alert: " + ((TextView) alert.findViewById(R.id.AlertMsg)).getText() : ""));
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    public static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void click(Activity activity, int id)
    {
        activity.findViewById(id).performClick();
    }

    public static String string(int id, Object... args)
    {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** Waits for the app's alert (CustomAlert) with this message, then presses its button (R.id.Positive, Negative...). */
    public static void answerAlert(final String message, int button) throws Exception
    {
        waitFor(new Callable<Boolean>() {
            public Boolean call()
            {
                Dialog alert = ShadowDialog.getLatestDialog();
                return alert != null && alert.isShowing() && alert.findViewById(R.id.AlertMsg) != null
                        && message.equals(((TextView) alert.findViewById(R.id.AlertMsg)).getText().toString());
            }
        });
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The calling app's login screen, from its launcher. */
    public static Activity openLogin()
    {
        start(SplashScreen.class);
        return next(1000);
    }

    /** Opens the login screen and logs in with these; returns the login screen. */
    public static Activity logIn(String email, String password)
    {
        Activity login = openLogin();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.login);
        return login;
    }

    /** Waits until the activity asks for another one, then starts that one (the last asked for). */
    public static Activity next(final Activity from) throws Exception
    {
        final ShadowActivity shadow = shadowOf(from);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadow.peekNextStartedActivity() != null; }
        });
        Intent intent = null;
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; )
        {
            intent = i;
        }
        ShadowActivity.IntentForResult request = null;
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; )
        {
            request = r.intent.filterEquals(intent) ? r : request;
        }
        Activity started = start(intent);
        REQUESTS.put(started, request);
        CALLERS.put(started, from);
        return started;
    }

    /** Waits until an activity started by next(Activity) finishes, then gives its result to the one that asked for it. */
    public static void finished(final Activity activity) throws Exception
    {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return activity.isFinishing(); }
        });
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(CALLERS.get(activity)).receiveResult(REQUESTS.get(activity).intent, shadow.getResultCode(),
                shadow.getResultIntent());
    }

    /**
     * Waits until the app has written the accounts it changed (AccountManager saves them on a thread of its
     * own), so that none is written into the next test's database. For the end of a test.
     */
    public static void settle() throws Exception
    {
        Method pending = AccountManager.class.getDeclaredMethod("waitForPendingAccountSaves", long.class);
        pending.setAccessible(true);
        pending.invoke(BobsledApp.getAccountManager(), 5000L);
    }

    /** Draws the activity's window into a PNG file. */
    public static File picture(Activity activity, String name) throws IOException
    {
        View decor = activity.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
