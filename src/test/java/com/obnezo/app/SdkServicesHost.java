package com.obnezo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.service.MWService;
import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.poppers.sdk.service.PoppersService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Hosts the magic-words service (MWService) and the Poppers service (PoppersService) in a test, as
 * MessagingTestHost does for MessagingService: under Robolectric startService only records the
 * intent; this runs the recorded intents for those two services on one real instance of each, in
 * order, as the system would. Their replies reach the app on the main looper, as on a device:
 * idle it.
 * API: start() once per test, after MessagingTestHost.start() (MainUsers.signIn() calls it): creates
 * both services (onCreate) and a daemon thread that hands them their intents. Later calls in the
 * same test do nothing.
 */
public final class SdkServicesHost {
    private static Application sApplication;
    private static Map<String, Service> sServices;
    private static Thread sPump;

    private SdkServicesHost() {
    }

    public static synchronized void start() {
        final Application app = RuntimeEnvironment.getApplication();
        if (sApplication == app) {
            return;
        }
        if (sPump != null) {
            sPump.interrupt();
        }
        if (sServices != null) {
            // the earlier test's magic-words service stops its threads; the Poppers service is left
            // (its onDestroy would clear the listeners of this test's PoppersManager)
            try {
                sServices.get(MWService.class.getName()).onDestroy();
            } catch (RuntimeException ignored) {
                // the earlier test's loopers may be gone already
            }
        }
        sApplication = app;
        final Map<String, Service> services = new LinkedHashMap<String, Service>();
        services.put(MWService.class.getName(), Robolectric.buildService(MWService.class).create().get());
        services.put(PoppersService.class.getName(), Robolectric.buildService(PoppersService.class).create().get());
        sServices = services;
        sPump = new Thread(new Runnable() {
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
        }, "SdkServicesHost");
        sPump.setDaemon(true);
        sPump.start();
    }

    /** The request's replies go through the main looper (MessagingTestHost.onMainLooper). */
    private static void replyOnMainThread(Intent intent) {
        Bundle mw = intent.getBundleExtra("mw_request_data");
        MWRequest words = mw == null ? null : (MWRequest) mw.getParcelable("mw_request");
        if (words != null) {
            words.resultReceiver = MessagingTestHost.onMainLooper(words.resultReceiver);
        }
        Bundle poppers = intent.getBundleExtra("poppersrequestdata");
        PoppersRequest popper = poppers == null ? null : (PoppersRequest) poppers.getParcelable("poppersrequest");
        if (popper != null) {
            popper.resultReceiver = MessagingTestHost.onMainLooper(popper.resultReceiver);
        }
    }
}
