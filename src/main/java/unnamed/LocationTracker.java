/*
 * Keeps the last known device location up to date on a dedicated worker thread that uses a Google
 * Play services location client. The worker loops over an integer state guarded by lock: 0
 * connecting, 1 connected, 2 disconnecting, 3 paused, 4 connection suspended, 5 stopped. pause,
 * resume, stop and the client callbacks change that state and call notifyAll to wake the worker.
 * Whenever the worker reaches the connected state, it refreshes the location and posts an update
 * to the listeners on the main thread.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.Builder;
import com.google.android.gms.location.LocationServices;

import java.util.HashSet;
import java.util.Iterator;

public final class LocationTracker implements GoogleApiClient.ConnectionCallbacks, Runnable {
    private Thread thread;
    private Context appContext;
    private Object lock = new Object();
    public int state;
    private GoogleApiClient apiClient;
    public Location lastLocation;

    HashSet<LocationUpdateListener> listeners = new HashSet<>();

    public LocationTracker(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        Thread thr;

        // Clearing thread first makes the run loop's ownership check fail. State 5 and the
        // interrupt wake a worker blocked in wait, so it can leave the loop and run cleanup.
        thr = thread;
        thread = null;
        synchronized (lock) {
            state = 5;
            lock.notifyAll();
        }

        if (thr != null) {
            thr.interrupt();
        }
    }

    public final void addListener(LocationUpdateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public final synchronized void removeListener(LocationUpdateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Only a paused tracker (state 3) goes back to connecting; calls made in any other state are
     * ignored.
     */
    public final void resume() {
        synchronized (lock) {
            switch (state) {
                case 3:
                    state = 0;
                    lock.notifyAll();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The connecting, connected and suspended states all move to 2, where the worker disconnects
     * the client. A tracker that is already disconnecting, paused or stopped is left alone.
     */
    public final void pause() {
        synchronized (lock) {
            switch (state) {
                case 0:
                case 1:
                case 4:
                    state = 2;
                    lock.notifyAll();
                    break;
                default:
                    break;
            }
        }
    }

    public void run() {
        try {
            Builder apiBuilder = new Builder(appContext);
            apiBuilder.addConnectionCallbacks(this);
            apiBuilder.addApi(LocationServices.API);
            apiClient = apiBuilder.build();

            waitLoop:
            while (Thread.currentThread() == thread) {
                switch (state) {
                    case 0: // connecting
                        // Blocks the worker until the client connects or fails; after a failure it
                        // waits up to 20 seconds and tries again.
                        ConnectionResult result = apiClient.blockingConnect();
                        if (result.isSuccess()) {
                            lastLocation = fetchLastLocation();
                            // The move to connected happens only if no pause or stop changed the
                            // state during the blocking connect.
                            if (transitionState(0, 1)) {
                                notifyListeners();
                            }
                        } else {
                            waitTimeout(20000);
                        }
                        continue;
                    case 1: // connected
                        if (apiClient.isConnected()) {
                            lastLocation = fetchLastLocation();
                        }
                        // A location at exactly (0.0, 0.0), or no location at all, counts as not
                        // yet useful, so the next refresh comes after 10 seconds instead of 60.
                        boolean worth60 = false;
                        Location location = lastLocation;
                        if (location != null && !(location.getLatitude() == 0.0 && location.getLongitude() == 0.0)) {
                            worth60 = true;
                        }
                        waitTimeout(worth60 ? 60000 : 10000);
                        continue;
                    case 2:
                        apiClient.disconnect();
                        synchronized (lock) {
                            // A stop that arrives during the disconnect wins over the move to
                            // paused.
                            if (state != 5) {
                                state = 3;
                            }
                        }
                        continue;
                    case 3:
                        synchronized (lock) {
                            if (state == 3) {
                                // A timeout of 0 waits with no limit, so a paused worker sleeps
                                // until a notifyAll or an interrupt wakes it.
                                waitTimeout(0);
                            }
                        }
                        continue;
                    case 4:
                        // After a suspension the client is rechecked every 20 seconds; once it is
                        // connected again, the state returns to 1 and the listeners are told.
                        if (apiClient.isConnected()) {
                            if (transitionState(4, 1)) {
                                notifyListeners();
                            }
                        } else {
                            waitTimeout(20000);
                        }
                        continue;
                    case 5: //indicates stop
                        break waitLoop;
                    default:
                        break;
                }
            }
        } finally {
            // Runs on every exit from run, including an exception: listeners are dropped and the
            // client is disconnected.
            cleanup();
        }
    }

    public void onConnected(Bundle bundle) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Only a connected tracker moves to suspended; the notify wakes the worker from its 10 or 60
     * second wait so it handles the change at once.
     */
    public void onConnectionSuspended(int i) {
        synchronized (lock) {
            transitionState(1, 4);
            lock.notifyAll();
        }
    }

    private void cleanup() {
        thread = null;
        synchronized (listeners) {
            listeners.clear();
        }
        if (apiClient != null) {
            apiClient.disconnect();
        }
        apiClient = null;
        appContext = null;
    }

    private void notifyListeners() {
        // Listeners are always called on the main thread, with the listeners lock held while
        // iterating.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                synchronized (listeners) {
                    Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        LocationUpdateListener listener = (LocationUpdateListener) it.next();
                        listener.onLocationUpdated();
                    }
                }
            }
        });
    }

    private void waitTimeout(long timeout) {
        if (timeout >= 0) {
            try {
                synchronized (lock) {
                    // An interrupt just ends the wait; the run loop then rechecks its thread and
                    // state.
                    lock.wait(timeout);
                }
            } catch (InterruptedException e) {
                // keep spinning thread
            }
        }
    }

    private boolean transitionState(int fromState, int toState) {
        boolean transitioned = false;
        synchronized (lock) {
            if (state == fromState) {
                state = toState;
                transitioned = true;
            }
        }
        return transitioned;
    }

    private Location fetchLastLocation() {
        Location loc = null;
        if (apiClient.isConnected()) {
            try {
                loc = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            } catch (SecurityException e) {
                // don't care...
            }
        }
        return loc;
    }
}
