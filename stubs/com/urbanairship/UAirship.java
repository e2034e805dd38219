package com.urbanairship;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the Urban Airship push SDK's UAirship (com.urbanairship), which is not served
 * here. No push service is reached: shared() gives the running application's context. Only the
 * members the app calls.
 */
public class UAirship {

    private static UAirship shared;

    private final Context applicationContext;

    private UAirship(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The instance for the running application. */
    public static synchronized UAirship shared() {
        Application app = currentApplication();
        if (app == null) {
            throw new IllegalStateException("no running application");
        }
        if (shared == null || shared.applicationContext != app) {
            shared = new UAirship(app);
        }
        return shared;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}
