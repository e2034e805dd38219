package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), which is
 * not served here. There is no remote service to bind to: connecting always succeeds. connect()
 * connects on the main thread and then calls onConnected on every registered
 * ConnectionCallbacks; blockingConnect() connects at once, returns SUCCESS and calls the callbacks
 * on the main thread too. The APIs added (LocationServices.API) work on the device itself.
 * Only the members the app calls.
 */
public class GoogleApiClient {

    /** Called when the client connects or its connection is suspended. */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /** Called when a connection attempt fails. */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** Collects the context, APIs and callbacks of a new client. */
    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            if (context == null) {
                throw new NullPointerException("context");
            }
            this.context = context;
        }

        public Builder addApi(Api api) {
            if (api == null) {
                throw new NullPointerException("api");
            }
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            if (listener == null) {
                throw new NullPointerException("listener");
            }
            callbacks.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            GoogleApiClient client = new GoogleApiClient(context, apis);
            for (ConnectionCallbacks listener : callbacks) {
                client.registerConnectionCallbacks(listener);
            }
            return client;
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int state = DISCONNECTED;

    GoogleApiClient(Context context, List<Api> apis) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.apis = new ArrayList<>(apis);
    }

    /** The application context the client was built with; the APIs use it to reach the device. */
    public Context getContext() {
        return context;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        synchronized (callbacks) {
            if (!callbacks.contains(listener)) {
                callbacks.add(listener);
            }
        }
        // A listener registered on a connected client hears onConnected at once (on the main thread).
        if (isConnected()) {
            postConnected(listener);
        }
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        synchronized (failedListeners) {
            if (!failedListeners.contains(listener)) {
                failedListeners.add(listener);
            }
        }
    }

    /** Starts connecting; the callbacks hear onConnected on the main thread once connected. */
    public void connect() {
        synchronized (this) {
            if (state != DISCONNECTED) {
                return;
            }
            state = CONNECTING;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    // A disconnect() that came first ends the attempt.
                    if (state != CONNECTING) {
                        return;
                    }
                    state = CONNECTED;
                }
                for (ConnectionCallbacks listener : callbacksCopy()) {
                    listener.onConnected(null);
                }
            }
        });
    }

    /**
     * Connects at once and returns the result. Must not be called on the main thread, as with
     * the real client. The callbacks hear onConnected on the main thread.
     */
    public ConnectionResult blockingConnect() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("blockingConnect must not be called on the UI thread");
        }
        synchronized (this) {
            if (state == CONNECTED) {
                return new ConnectionResult(ConnectionResult.SUCCESS);
            }
            state = CONNECTED;
        }
        for (ConnectionCallbacks listener : callbacksCopy()) {
            postConnected(listener);
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public synchronized boolean isConnected() {
        return state == CONNECTED;
    }

    public synchronized void disconnect() {
        state = DISCONNECTED;
    }

    private void postConnected(final ConnectionCallbacks listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    listener.onConnected(null);
                }
            }
        });
    }

    private List<ConnectionCallbacks> callbacksCopy() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    @Override
    public String toString() {
        return "GoogleApiClient" + apis;
    }
}
