package com.obnezo.poppers.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.obnezo.poppers.sdk.app.PoppersRequest;

import java.util.ArrayList;

import unnamed.PoppersManager;
import unnamed.PoppersUtils;
import unnamed.PoppersRequestHandler;

/**
 * Background {@link Service} that runs the server requests of the SDK.
 *
 * @see Service
 */
public class PoppersService extends Service {

    private static final String LOG_PREFIX = "pop_" + PoppersService.class.getSimpleName();
    public String appKey;
    public String serverUrl;

    private ArrayList<PoppersRequestHandler> handlers;

    @Override
    public void onCreate() {
        // appKey is filled from the user agent, not from manifest metadata as serverUrl is.
        appKey = PoppersUtils.getUserAgent(this);

        // Poppers server url
        serverUrl = PoppersUtils.getMetaData(this, "idtm_poppers_server_url");

        // Start the request handler threads
        handlers = new ArrayList<>();
        // Two HandlerThreads, each with its own Looper, so two requests can be handled off the
        // main thread at the same time.
        for (int index = 0; index < 2; index++) {
            String name = "PoppersServerHandler" + index;
            HandlerThread handlerThread = new HandlerThread(name, Process.THREAD_PRIORITY_BACKGROUND);
            // start() must come before getLooper(); the looper only exists once the thread runs.
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            handlers.add(new PoppersRequestHandler(this, looper));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_PREFIX, "onStartcommand: " + intent + ", " + flags + ", " + startId);
        // Because onStartCommand returns START_STICKY, the system may restart the service with a
        // null intent, which is ignored here.
        if (intent != null && intent.hasExtra("poppersrequestdata")) {
            Bundle bundle = intent.getBundleExtra("poppersrequestdata");
            // Extract the parcelized PoppersRequest object
            bundle.setClassLoader(PoppersRequest.class.getClassLoader());
            PoppersRequest request = bundle.getParcelable("poppersrequest");
            // A bundle without a request is dropped silently.
            if (request != null) {
                // Only request types 1 to 15 are supported
                boolean isValidRequest = false;
                // A new request type must get a case here, or it is logged and dropped.
                switch (request.reqType) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        isValidRequest = true;
                        break;
                }

                if (isValidRequest) {
                    // Invoke the PoppersServerHandler to run the network requests in a background thread.
                    PoppersRequestHandler handler = selectHandler();
                    Message msg = handler.obtainMessage();
                    // This what code must match the hasMessages(16) checks in selectHandler, or
                    // queued requests go unseen.
                    msg.what = 16;
                    // The whole bundle goes to the handler, so the caller's extra parameters
                    // travel with the request.
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                } else {
                    Log.w(LOG_PREFIX, "Received an invalid or unsupported request:" + request.toString());
                }
            }
        }
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not supported; requests are passed as Intent extras.
        return null;
    }

    @Override
    public void onDestroy() {
        // Requests still queued are lost once the loopers quit, so the pending list and listeners
        // are cleared with them.
        PoppersManager.getInstance().removeAllListeners();
        PoppersManager.getInstance().clearPendingRequests();
        if (handlers != null) for(PoppersRequestHandler handler:handlers) {
            // Quitting ends each handler thread and discards its queued messages.
            handler.getLooper().quit();
            handler.removeCallbacksAndMessages(null);
        }
    }

    // Prefers an idle handler with no queued request, then any idle one, then one with an empty queue,
    // else a random one.
    private PoppersRequestHandler selectHandler() {
        PoppersRequestHandler res = null;

        // Each pass keeps the last match, so later handlers win ties. A later pass runs only if
        // the earlier ones found nothing.
        for (PoppersRequestHandler handler : handlers) {
            if (!handler.busy && !handler.hasMessages(16)) {
                res = handler;
            }
        }

        if (res == null) {
            for (PoppersRequestHandler handler : handlers) {
                if (!handler.busy) {
                    res = handler;
                }
            }
        }

        if (res == null) {
            for (PoppersRequestHandler handler : handlers) {
                if (!handler.hasMessages(16)) {
                    res = handler;
                }
            }
        }

        if (res == null) {
            // Reached only when every handler is busy and has queued requests.
            res = handlers.get(PoppersUtils.randomUpTo(1));
        }

        return res;
    }

    /**
     * Static method used to create an {@link android.content.Intent} to start
     * a new {@link com.obnezo.poppers.sdk.service.PoppersService}.
     *
     * @param context The context of the application.
     * @param request The request to run.
     * @param bundle A bundle with optional parameters for the request.
     * @return The intent with the configured details.
     * @see Intent
     */
    public static Intent createIntent(@NonNull Context context, @NonNull PoppersRequest request, @Nullable Bundle bundle) {
        // A caller-supplied bundle is changed in place; the request is stored inside it.
        if(bundle == null) bundle = new Bundle();
        bundle.putParcelable("poppersrequest", request);
        // Create the intent
        Intent intent = new Intent(context, PoppersService.class);
        // Add the bundle
        intent.putExtra("poppersrequestdata", bundle);
        return intent;
    }
}
