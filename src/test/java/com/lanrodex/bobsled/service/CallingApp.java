package com.lanrodex.bobsled.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.service.VxClientProxy;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.CallingServers;

/**
 * The calling app as its user runs it in the call tests: a Facebook user signed in, the app opened
 * from its launcher to the home screen, and the voice service that the app starts, created and
 * bound the way the system does it (Robolectric only records startService).
 */
public final class CallingApp
{
    public static final String FRIEND_ID = "200000000000002";
    public static final String FRIEND_NAME = "Alice Friend";

    /** The media players the app made, oldest first. */
    public static final List<MediaPlayer> PLAYERS = new ArrayList<MediaPlayer>();

    private static ServiceController<CallReceiverService> sService;
    /** The executor of the support library's loaders (ModernAsyncTask.THREAD_POOL_EXECUTOR). */
    private static final Executor LOADER_EXECUTOR;

    static
    {
        try
        {
            Field executor = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            executor.setAccessible(true);
            LOADER_EXECUTOR = (Executor) executor.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private CallingApp()
    {
    }

    /**
     * A new process: the stand-in servers in their first state, the voice SDK stand-in answering
     * at once, and none of the app's process-wide singletons left from an earlier test.
     */
    public static void newProcess() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        FacebookStandIn.reset();
        VxClientProxy.setAnswerDelay(0);
        VxClientProxy.declineNextCall(0);
        // an earlier process's voice service listener would take this process's SDK messages
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if ("lanrodex_sdk_event_thread".equals(thread.getName()))
            {
                thread.interrupt();
                thread.join(1000);
            }
        }
        forgetCallState();
        // the device plays any sound it is given, as a clip of 3 s
        PLAYERS.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
    }

    /**
     * The Facebook stand-in's user, with FRIEND as a friend, signs in with Facebook from the app's
     * start, through the login screen; returns the home screen.
     */
    public static HomeActivity signIn() throws Exception
    {
        return SignedIn.homeWithFacebook(new FacebookStandIn.Friend(FRIEND_ID, FRIEND_NAME, null, null, true,
                "Out for lunch", "active"));
    }

    /**
     * Opens the app from its launcher for a signed-in user (splash, sign-in screen, home screen),
     * runs the voice service it starts, and waits until the service is signed in to the voice SDK.
     */
    public static HomeActivity home() throws Exception
    {
        HomeActivity home = openHome();
        startService();
        assertTrue("signed in to the voice SDK", await(() -> SDKDelegate.getInstance().state.isLoggedIn()));
        return home;
    }

    /** Opens the app from its launcher and signs in, up to the home screen. */
    public static HomeActivity openHome() throws Exception
    {
        newProcess();
        return signIn();
    }

    /**
     * Creates and starts the voice service the app asked for, after the system's sticky
     * connectivity broadcast, and hands its binder to the app's bindService calls.
     */
    public static CallReceiverService startService()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
        {
            started = isVoiceService(i) ? i : started;
        }
        assertTrue("voice service started", started != null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        sService = Robolectric.buildService(CallReceiverService.class, started).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CallReceiverService.class),
                sService.get().onBind(started));
        return sService.get();
    }

    /** Whether the app asked to start the voice service (since this was last asked). */
    public static boolean voiceServiceAsked()
    {
        boolean asked = false;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
        {
            asked |= isVoiceService(i);
        }
        return asked;
    }

    private static boolean isVoiceService(Intent intent)
    {
        return intent.getComponent() != null
                && CallReceiverService.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Long-presses the friend's row in the Facebook friends list of the home screen (once the
     * friends are synced) and picks an item of the action menu: 0 call, 1 voice message.
     */
    public static void friendAction(HomeActivity home, int action) throws InterruptedException
    {
        final ListView friends = (ListView) home.findViewById(R.id.list);
        assertTrue("friends synced", await(() -> friends.getAdapter().getCount() > 1));
        // row 0 is the section header of the friend's initial
        friends.getOnItemLongClickListener().onItemLongClick(friends, null, 1, friends.getItemIdAtPosition(1));
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.context_list);
        menu.performItemClick(null, action, menu.getItemIdAtPosition(action));
    }

    /**
     * Starts the activity asked for last, as Screens.next does, but hands back its controller so
     * that a test can take it through pause, stop and destroy when it finishes, as the system does.
     */
    public static ActivityController<? extends Activity> nextActivity() throws Exception
    {
        ShadowLooper.idleMainLooper();
        Intent next = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
        {
            next = i;
        }
        assertTrue("an activity started", next != null);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                next).setup();
    }

    /** Measures and lays the activity's window out, as a frame on the screen does. */
    public static void layOut(Activity activity)
    {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    /** The message of the dialog (a CustomAlert) shown last, or null when none is showing. */
    public static String alertMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.AlertMsg);
        return message == null || !dialog.isShowing() ? null : message.getText().toString();
    }

    /** Lets the main looper and the voice SDK stand-in run until the condition holds; false after 20 s. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 400; i++)
        {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean())
            {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets time pass, for the clock the app reads and for the main looper. */
    public static void pass(long millis) throws InterruptedException
    {
        Thread.sleep(millis);
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Ends the voice service as the system does and waits for the SDK connector shutdown that the
     * service asks for, whose response ends the service's listener thread; then, as when the
     * process ends, no call state is left for a later test.
     */
    public static void stop() throws Exception
    {
        if (sService != null)
        {
            sService.destroy();
            sService = null;
            await(() -> SDKDelegate.getInstance().state.mSdkModel.findConnectorShuttingDown() == null);
        }
        // the loads and tasks the screens started end in this test, not in a later one
        await(() -> idle(AsyncTask.THREAD_POOL_EXECUTOR) && idle(LOADER_EXECUTOR));
        ShadowLooper.idleMainLooper();
        forgetCallState();
    }

    private static boolean idle(Executor executor)
    {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    /** Drops the process-wide call state: the SDK delegate, the data manager, the screen state. */
    private static void forgetCallState() throws Exception
    {
        SDKDelegate.minstance = null;
        Field dataMngr = DataMngr.class.getDeclaredField("mDataMngr");
        dataMngr.setAccessible(true);
        dataMngr.set(null, null);
        ScreenLoackReceiver.screenState = -1;
    }
}
