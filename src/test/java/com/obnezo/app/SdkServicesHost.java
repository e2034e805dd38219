package com.obnezo.app;

import android.app.Application;
import android.app.Service;

import com.obnezo.mw.sdk.service.MWService;
import com.obnezo.poppers.sdk.service.PoppersService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Hosts the magic-words service (MWService) and the Poppers service (PoppersService) in a test, as
 * MessagingTestHost does for MessagingService: under Robolectric startService only records the
 * intent; this runs the recorded intents for those two services on one real instance of each, in
 * order, as the system would (MessagingTestHost.pump). Their replies reach the app on the main
 * looper, as on a device: idle it.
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
        Application app = RuntimeEnvironment.getApplication();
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
        Map<String, Service> services = new LinkedHashMap<String, Service>();
        services.put(MWService.class.getName(), Robolectric.buildService(MWService.class).create().get());
        services.put(PoppersService.class.getName(), Robolectric.buildService(PoppersService.class).create().get());
        sServices = services;
        sPump = MessagingTestHost.pump(app, "SdkServicesHost", services);
    }
}
