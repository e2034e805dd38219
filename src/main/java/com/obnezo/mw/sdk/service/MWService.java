/*
 * Runs requests that arrive as started-service intents on background threads, and stops itself
 * once none are left. onStartCommand records each accepted start id and posts the request Bundle
 * to one delivery handler thread. dispatchMessage hands a copy of a message to one of two match
 * handler threads. finishRequest drops an id and stops the service when no active ids remain. The
 * server url and API key come from manifest meta-data read once in onCreate, and the active id set
 * is only touched under lock.
 */
package com.obnezo.mw.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.obnezo.mw.sdk.app.MWRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.MwDeliveryHandler;
import unnamed.MwMatchHandler;
import unnamed.RandomBits;

public class MWService extends Service {

    /**
     * Start ids of requests that have been posted but not yet finished; their presence decides
     * when the service may stop.
     */
    private Set<Integer> activeRequestIds;
    private Object lock;
    private MwDeliveryHandler requestHandler;
    private ArrayList<MwMatchHandler> handlers;

    @Override
    public void onCreate() {
        activeRequestIds = new HashSet<>();
        lock = new Object();
        handlers = new ArrayList<>();

        final String BUNDLE_KEY_SERVER_URL = "idtm_mw_server_url";
        final String BUNDLE_KEY_API_KEY = "idtm_mw_api_key";

        String serverUrl = readMetaData(this, BUNDLE_KEY_SERVER_URL);
        String apiKey = readMetaData(this, BUNDLE_KEY_API_KEY);
        HandlerThread handlerThread = new HandlerThread("MWRequestHandler", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        Looper serviceLooper = handlerThread.getLooper();
        requestHandler = new MwDeliveryHandler(this, serviceLooper);

        // Creates two match handlers, each on its own background thread, and builds both with the
        // same server url and API key.
        for (int i = 0; i < 2; i++) {
            handlerThread = new HandlerThread("MWServerHandler", Process.THREAD_PRIORITY_BACKGROUND);
            handlerThread.start();
            serviceLooper = handlerThread.getLooper();
            handlers.add(new MwMatchHandler(this, serviceLooper, serverUrl, apiKey));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and intents without request data are ignored.
        // Requests of any type other than 1, 2 or 3 are ignored as well.
        if ((intent != null) && intent.hasExtra("mw_request_data")) {
            Bundle data = intent.getBundleExtra("mw_request_data");
            MWRequest request = data.getParcelable("mw_request");
            if (request != null) {
                switch (request.requestType) {
                    case 1:
                        // Tracking before posting puts the id in the set before any handler can
                        // work on the request.
                        trackRequest(startId);

                        Message requestMessage = requestHandler.obtainMessage();
                        requestMessage.arg1 = startId;
                        // The message's what mirrors the request type and arg1 holds the start id;
                        // the whole Bundle rides along as data.
                        requestMessage.what = 1;
                        requestMessage.setData(data);
                        requestHandler.sendMessage(requestMessage);

                        break;

                    case 2:
                        trackRequest(startId);
                        Message autoCompleteMessage = requestHandler.obtainMessage();
                        autoCompleteMessage.arg1 = startId;
                        autoCompleteMessage.what = 2;
                        autoCompleteMessage.setData(data);
                        requestHandler.sendMessage(autoCompleteMessage);

                        break;

                    case 3:
                        trackRequest(startId);
                        Message deepLinkMessage = requestHandler.obtainMessage();
                        deepLinkMessage.arg1 = startId;
                        deepLinkMessage.what = 3;
                        deepLinkMessage.setData(data);
                        requestHandler.sendMessage(deepLinkMessage);
                        break;

                    default:
                        break;
                }
            }
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting each looper ends its thread; pending messages are then cleared from every
        // handler.
        requestHandler.getLooper().quit();
        requestHandler.removeCallbacksAndMessages(null);
        for (MwMatchHandler handler : handlers) {
            handler.getLooper().quit();
            handler.removeCallbacksAndMessages(null);
        }
    }

    // Picks the last idle handler without a pending message 2, then the last idle one,
    // then the last one without a pending message 2, else one chosen at random.
    public final void dispatchMessage(Message requestMessage) {
        MwMatchHandler freeHandler = null;
        Iterator firstPass = handlers.iterator();
        while (firstPass.hasNext()) {
            MwMatchHandler thisHandler = (MwMatchHandler) firstPass.next();
            if (!thisHandler.handling && !thisHandler.hasMessages(2)) {
                freeHandler = thisHandler;
            }
        }

        // Example: the first handler is busy, and the second is idle but has a queued message 2.
        // The first pass finds nothing, and this pass picks the second handler.
        if (freeHandler == null) {
            Iterator secondPass = handlers.iterator();

            while (secondPass.hasNext()) {
                MwMatchHandler thisHandler = (MwMatchHandler) secondPass.next();
                if (!thisHandler.handling) {
                    freeHandler = thisHandler;
                }
            }
        }

        if (freeHandler == null) {
            Iterator thirdPass = handlers.iterator();

            while (thirdPass.hasNext()) {
                MwMatchHandler thisHandler = (MwMatchHandler) thirdPass.next();
                if (!thisHandler.hasMessages(2)) {
                    freeHandler = thisHandler;
                }
            }
        }

        // Reached only when every handler is busy and has a queued message 2.
        if (freeHandler == null) {
            freeHandler = handlers.get(RandomBits.nextBit());
        }

        Message newMessage = freeHandler.obtainMessage();
        // copyFrom copies what, the args and the data into a message owned by the chosen handler,
        // and the original stays with the caller.
        newMessage.copyFrom(requestMessage);
        freeHandler.sendMessage(newMessage);
    }

    public final void finishRequest(int id) {
        synchronized (lock) {
            // Because the set holds Integer, the int is boxed and removed as a value, not used as
            // an index.
            activeRequestIds.remove(id);
            boolean hasMore = !activeRequestIds.isEmpty();
            if (!hasMore) {
                // stopSelf(int) stops the service only when id is the most recent start id, so a
                // newer start keeps the service alive.
                stopSelf(id);
            }
        }

    }

    private void trackRequest(int id) {
        synchronized (lock) {
            activeRequestIds.add(id);
        }

    }

    /**
     * Reads one manifest meta-data value as a string, falling back to getInt when the key exists
     * but holds no string, as with a numeric value. An empty or absent value throws
     * IllegalArgumentException, and an unknown package name leaves the result null.
     */
    private static String readMetaData(Context context, String metaDataKey) {
        String metaDataValue = null;

        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData.getString(metaDataKey);
            if (value == null && metaData.containsKey(metaDataKey)) {
                value = metaData.getInt(metaDataKey);
            }

            metaDataValue = value == null ? null : String.valueOf(value);
            if (TextUtils.isEmpty(metaDataValue)) {
                throw new IllegalArgumentException("Meta-data " + metaDataKey + " is not defined, please define it in the manifest file");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.toString();
        }

        return metaDataValue;
    }
}
