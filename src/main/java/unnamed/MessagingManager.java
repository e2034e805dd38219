/*
 * Process-wide singleton that turns client requests into Intents for MessagingService and records
 * each request by serial until removeRequest drops it. initialize must run first: it keeps the
 * application context, checks three required manifest meta-data keys, listens to the SDK's
 * SharedPreferences file, creates the helpers that the static getters return, and sends an initial
 * request. sendRequest refuses to run before a context is set. Preference changes are routed to
 * onPreferenceChanged, which holds this object's lock.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.service.MessagingService;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Application messiging manager. This class is a simple proxy between clients and messaging service,
 * making it very easy to send messaging requests concurrently.
 */
public final class MessagingManager {
    /**
     * volatile so the unsynchronized first check in getInstance sees a fully built object
     * published by another thread.
     */
    private static volatile MessagingManager instance = null;
    public Context context;

    /**
     * Keyed by AppRequest.serial; a second request with the same serial replaces the first.
     */
    private HashMap<Integer, AppRequest> pendingRequests = new HashMap<>();
    private boolean initialized;

    private UserService conversationHandler;
    private ConversationService messageDeliveryHandler;
    private ContactService contactHandler;
    String prefsName;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a local
     * would be collected and changes would stop arriving.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    private HashSet<AppEventListener> listeners = new HashSet<>();

    /**
     * The lock is taken only while no instance exists, and the second check stops two racing
     * threads from each building one.
     */
    public static final MessagingManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (MessagingManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new MessagingManager();
        }
        return instance;
    }

    private MessagingManager() {
    }

    /**
     * Initialize SDK, should be done before anything else.
     */
    public final synchronized void initialize(Context context) {
        // Later calls return at once, even with a different context, so the first context and
        // listener stay.
        if (initialized) {
            return;
        }
        this.context = context.getApplicationContext();
        requireMetaData(this.context, "idtm_server_url");
        requireMetaData(this.context, "idtm_consumer_key");
        requireMetaData(this.context, "idtm_gcm_project_number");

        // A package named a.b gives the preferences file idtm_a.b.
        prefsName = "idtm_" + this.context.getPackageName();
        this.preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                onPreferenceChanged(sharedPreferences, key);
            }
        };
        SharedPreferences prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);

        // not so pretty way to init few separate singletons in one go
        this.conversationHandler = new UserService(this);
        this.messageDeliveryHandler = new ConversationService(this);
        this.contactHandler = new ContactService(this);
        new ExternalDataService(this);

        // Sent before initialized is set; this works because sendRequest checks only context,
        // which is already assigned above.
        sendRequest(new AppRequest(0));
        initialized = true;
    }

    private static void requireMetaData(final Context context, final String key) throws IllegalArgumentException {
        if (TextUtils.isEmpty(MessagingManager.getMetaData(context, key))) {
            throw new IllegalArgumentException("Missing or empty meta-data, please check AndroidManifest file: " + key);
        }
    }

    /**
     * Set foreground registration or deregistration
     */
    public final void sendForegroundRegistration(final boolean isForeground) {
        AppRequest dereg = new AppRequest(3);
        dereg.extras.putBoolean("regforeground", isForeground);
        sendRequest(dereg);
    }

    /**
     * Check whether a request with the given serial is still pending.
     */
    public final boolean hasPendingRequest(final int requestId) {
        return pendingRequests.containsKey(requestId);
    }

    /**
     * Pass a generic request to messaging engine.
     */
    public final synchronized int sendRequest(AppRequest request) {
        // Fails fast with IllegalStateException until initialize has stored a context.
        if (context == null) {
            throw new IllegalStateException("AppManager is not initialized, initialize first");
        }
        // Recorded before the service is started, so hasPendingRequest is already true by the time
        // the service sees the request.
        pendingRequests.put(request.serial, request);

        // The request is parceled into a Bundle under int_apprequest, and that Bundle rides as the
        // int_appdata extra.
        Intent intent = new Intent(context, MessagingService.class);
        Bundle extras = new Bundle();
        extras.putParcelable("int_apprequest", request);
        intent.putExtra("int_appdata", extras);
        this.context.startService(intent);
        return request.serial;
    }

    final synchronized AppRequest removeRequest(int serial) {
        return this.pendingRequests.remove(serial);
    }

    /**
     * Returns the conversation handler, or null if not initialized.
     */
    public static final UserService getConversationHandler() {
        // Also null when getInstance ran but initialize did not, since these helper fields are set
        // only there.
        return instance == null ? null : instance.conversationHandler;
    }

    /**
     * Returns the message delivery handler, or null if not initialized.
     */
    public static final ConversationService getMessageDeliveryHandler() {
        return instance == null ? null : instance.messageDeliveryHandler;
    }

    /**
     * Returns the contact handler, or null if not initialized.
     */
    public static final ContactService getContactHandler() {
        return instance == null ? null : instance.contactHandler;
    }

    public static final String getMetaData(Context appContext, String key) {
        String value = null;
        try {
            ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // getString gives null for an absent key or a non-string value; with a missing package
            // this makes null the single failure result.
            value = bundle != null ? bundle.getString(key) : null;
        } catch (PackageManager.NameNotFoundException e) {
            // value stays null
        }

        return value;
    }

    public final synchronized void addListener(final AppEventListener listener) {
        // The HashSet ignores a listener added twice; null is skipped rather than stored.
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public final synchronized void removeListener(final AppEventListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * The key is mapped to an empty string before the switch because switching on a null String
     * throws NullPointerException; the empty key matches no case.
     */
    private synchronized void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // react only if all data is inserted; clear() reports a null key (API 30 and later)
        switch (key == null ? "" : key) {
            case "conversationsinit":
                // getInt defaults to 0, so a missing key or a zero count falls through with
                // nothing done.
                final int remoteBatch = sharedPreferences.getInt(key, 0);
                if (remoteBatch > 0) {
                    for (AppEventListener listener : this.listeners) {
                        // listeners are not notified
                    }
                }
                break;
            case "msgdeliveriesinit":
                final int delivBatch = sharedPreferences.getInt(key, 0);
                if (delivBatch > 0) {
                    for (AppEventListener listener : this.listeners) {
                        // listeners are not notified
                    }
                }
                break;
        }
    }
}
