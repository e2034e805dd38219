/*
 * Keeps one process-wide Analytics object whose initialize call starts Fabric with Crashlytics and
 * Answers when an io.fabric.ApiKey value is found, and logs an App_Instantiated event with build
 * details. The static logEvent and logEventWithAttribute read the singleton's fabricEnabled flag,
 * so events sent before initialize, or when Fabric never started, are dropped without error.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

public final class Analytics {
    /**
     * Created lazily by getInstance; the static log methods read it directly and do nothing while
     * it is null.
     */
    private static Analytics instance;
    private boolean initialized;
    private boolean fabricEnabled = false;

    /**
     * Returns {@link Analytics} singleton instance.
     */
    public static Analytics getInstance() {
        // Fast path without locking; only the first creation goes through the synchronized block
        // below.
        if (instance != null) {
            return instance;
        }

        synchronized (Analytics.class) {
            if (instance == null) {
                instance = new Analytics();
            }
        }

        return instance;
    }

    private Analytics() {

    }

    /**
     * Initialize this instance of {@link Analytics}.
     */
    public synchronized boolean initialize(Application application) {
        Context context = application.getApplicationContext();
        // Only the first call does any work; initialized is set whether or not Fabric started, so
        // a missing key or a failed start is not retried.
        if (!initialized) {
            final String fabricApiKey = MessagingManager.getMetaData(context, "io.fabric.ApiKey");
            if (!TextUtils.isEmpty(fabricApiKey)) {
                try {
                    // fabricEnabled is set only after Fabric.with returns, so an exception here
                    // leaves it false and makes every later log call a no-op.
                    Fabric.with(context, new Crashlytics(), new Answers());
                    fabricEnabled = true;
                    if (fabricEnabled) {
                        CustomEvent ce = new CustomEvent("App_Instantiated")
                                .putCustomAttribute("sdk_int", Build.VERSION.SDK_INT)
                                .putCustomAttribute("release", Build.VERSION.RELEASE)
                                .putCustomAttribute("model", Build.MODEL)
                                .putCustomAttribute("manufacturer", Build.MANUFACTURER);
                        Answers.getInstance().logCustom(ce);
                    }
                } catch (Exception ex) {
                }
            }

            initialized = true;
        }


        // Always true, even when Fabric was not started.
        return true;
    }

    /**
     * Logs one occurrence of a {@link CustomEvent} with the provided {@code eventName}.
     */
    public final static void logEvent(String eventName) {
        if (instance != null && instance.fabricEnabled) {
            CustomEvent event = new CustomEvent(eventName);
            Answers.getInstance().logCustom(event);
        }
    }

    /**
     * Logs an occurrence of a {@link CustomEvent} with the provided {@code eventName} and associates it with the given
     * attribute, represented by {@code attributeName} and {@code attributeValue}.
     */
    public final static void logEventWithAttribute(String eventName, String attributeName, String attributeValue) {
        if (instance == null || !instance.fabricEnabled) {
            return;
        }
        CustomEvent event = new CustomEvent(eventName);
        // The attribute is added only when both name and value are non-empty; otherwise the event
        // is still logged without it.
        if (!TextUtils.isEmpty(attributeName) && !TextUtils.isEmpty(attributeValue)) {
            event.putCustomAttribute(attributeName, attributeValue);
        }
        Answers.getInstance().logCustom(event);
    }
}
