package com.obnezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.service.MessagingService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import unnamed.Analytics;
import unnamed.MessagingManager;
import unnamed.PoppersManager;
import unnamed.RequestManager;

/**
 * Hosts the messaging app's MessagingService in a test. Under Robolectric startService only records
 * the intent; this runs the recorded intents on one real service instance, as the system would.
 * API (tests call start() once, first thing, after the stand-in servers are up):
 * - prepare(): for this test's Application, stops the earlier test's service, puts the messaging
 *   singletons that an earlier test's Application left behind (MessagingManager, the StorageDatabase,
 *   ...) back to a fresh start and
 *   initialises them as BobsledApp.onCreate does. Call it before storing anything through them (for
 *   example a signed-in session) ahead of start().
 * - start(): prepare(), then creates the service (onCreate) and starts a daemon thread that hands every
 *   startService intent for MessagingService (requests and push events) to its onStartCommand, in
 *   order; returns the service. Once per test: later calls return the same service.
 * - service(): the running service of this test, or null.
 * The service's replies (AppRequest.replyTo) reach the app on the main looper, as on a device: idle it.
 */
public final class MessagingTestHost {
    /** The singletons of the messaging code that keep an Application's context or database. */
    private static final String[][] SINGLETONS = {
            {"unnamed.MessagingManager", "instance"}, {"com.obnezo.app.MainActivity", "database"},
            {"unnamed.AddressBookObserver", "instance"}, {"unnamed.SessionPrefs", "instance"},
            {"unnamed.RequestManager", "instance"}, {"unnamed.PoppersManager", "instance"},
            {"unnamed.MwDatabaseHelper", "instance"}, {"unnamed.Analytics", "instance"},
            {"unnamed.WakeLockHandler", "instance"}};
    private static Application sApplication;
    private static MessagingService sService;
    private static Thread sPump;

    private MessagingTestHost() {
    }

    public static synchronized void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        if (sApplication != app) {
            // the earlier test's service goes first: its onDestroy unregisters the AddressBookObserver
            // singleton, which must still be that test's one
            if (sPump != null) {
                sPump.interrupt();
                sPump = null;
            }
            if (sService != null) {
                try {
                    sService.onDestroy();
                } catch (RuntimeException ignored) {
                    // the earlier test's loopers may be gone already
                }
                sService = null;
            }
        }
        if (MessagingManager.getInstance().context != app) {
            for (String[] singleton : SINGLETONS) {
                clear(singleton[0], singleton[1]);
            }
            MessagingManager.getInstance().initialize(app);
            PoppersManager.getInstance().init(app);
            RequestManager.getInstance().init(app);
            Analytics.getInstance().initialize(app);
        }
    }

    public static synchronized MessagingService start() {
        final Application app = RuntimeEnvironment.getApplication();
        if (sApplication == app) {
            return sService;
        }
        prepare();
        sApplication = app;
        sService = Robolectric.buildService(MessagingService.class).create().get();
        sPump = pump(app, "MessagingTestHost",
                Collections.<String, Service>singletonMap(MessagingService.class.getName(), sService));
        return sService;
    }

    public static synchronized MessagingService service() {
        return sApplication == RuntimeEnvironment.getApplication() ? sService : null;
    }

    /**
     * Starts a daemon thread that hands each intent the app starts one of these services with (by
     * class name) to that service's onStartCommand, in order, as the system would, until the thread
     * is interrupted.
     */
    static Thread pump(final Application app, String name, final Map<String, Service> services) {
        Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                int done = 0;
                while (!Thread.currentThread().isInterrupted()) {
                    List<Intent> started;
                    try {
                        started = shadowOf(app).getAllStartedServices();
                    } catch (RuntimeException e) {
                        started = null; // the list changed while it was copied: read it again
                    }
                    for (; started != null && done < started.size(); done++) {
                        Intent intent = started.get(done);
                        Service service = intent.getComponent() == null ? null
                                : services.get(intent.getComponent().getClassName());
                        if (service != null) {
                            try {
                                replyOnMainThread(intent);
                                service.onStartCommand(intent, 0, done + 1);
                            } catch (RuntimeException e) {
                                e.printStackTrace(); // as the system would, the next intent still runs
                            }
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, name);
        pump.setDaemon(true);
        pump.start();
        return pump;
    }

    /** The request's replies, to the messaging, magic-words or Poppers service, go through the main looper. */
    private static void replyOnMainThread(Intent intent) {
        Bundle data = intent.getBundleExtra("int_appdata");
        AppRequest request = data == null ? null : (AppRequest) data.getParcelable("int_apprequest");
        if (request != null) {
            request.replyTo = onMainLooper(request.replyTo);
        }
        Bundle mw = intent.getBundleExtra("mw_request_data");
        MWRequest words = mw == null ? null : (MWRequest) mw.getParcelable("mw_request");
        if (words != null) {
            words.resultReceiver = onMainLooper(words.resultReceiver);
        }
        Bundle poppers = intent.getBundleExtra("poppersrequestdata");
        PoppersRequest popper = poppers == null ? null : (PoppersRequest) poppers.getParcelable("poppersrequest");
        if (popper != null) {
            popper.resultReceiver = onMainLooper(popper.resultReceiver);
        }
    }

    /**
     * Robolectric's ResultReceiver.send calls onReceiveResult at once on the sending thread; the
     * system posts it to the receiver's handler (the app's receivers are on the main looper). The
     * receiver given back hands each reply to the main looper, as a device does.
     */
    private static ResultReceiver onMainLooper(final ResultReceiver receiver) {
        if (receiver == null) {
            return null;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        receiver.send(resultCode, resultData);
                    }
                });
            }
        };
    }

    private static void clear(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + fieldName, e);
        }
    }
}
