package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obnezo.mw.sdk.app.ManagerResultReceiver;
import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.service.MWService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Manager of asynchronous requests to the Magic Words SDK. The requests are executed by a service.<br/>
 * This class provides methods to queue requests and links requests with their responses through their ID. It also
 * notifies registered listeners of the responses.<br/>
 * <p/>
 * To use the Magic Words SDK you must first call the {@link #init(android.content.Context)} method. Then you can
 * add listeners that will receive notifications from this class. Finally, requests are sent to the service via
 * {@link unnamed.RequestManager#sendRequest(com.obnezo.mw.sdk.app.MWRequest, android.os.Bundle)}.
 */
public class RequestManager {
    /**
     * Single shared instance, created on the first call to getInstance and returned by every later
     * call.
     */
    private static volatile RequestManager instance;

    private Context context;
    private boolean initialized;

    /**
     * Listeners notified of the results of requests.
     */
    private HashSet<MatchListener> listeners;

    // request related fields.
    private HashMap<Integer, MWRequest> pendingRequests;

    /**
     * Hands a result of the service over to the given manager.
     */
    public static void deliverResult(RequestManager manager, int resp, Bundle data) {
        // Goes through the synchronized handler, so results are processed under the manager's lock
        // like sendRequest and the listener methods.
        manager.handleServiceResult(resp, data);
    }

    protected RequestManager() {
        listeners = new HashSet<MatchListener>();
        pendingRequests = new HashMap<Integer, MWRequest>();
    }

    public static final RequestManager getInstance() {
        if (instance == null) {
            synchronized (RequestManager.class) {
                if (instance == null) {
                    instance = new RequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initialize the Magic Words SDK.<br/>
     * It checks that the server URL and the developer's API KEY are set in the manifest.
     *
     * @param context a background or foreground context.
     * @throws IllegalArgumentException Thrown if any of the meta-data (server URL or API KEY)
     *                                  is missing from the manifest or is empty.
     */
    public final synchronized void init(Context context)
            throws IllegalArgumentException {
        // After a successful call, later calls do nothing. A failed check throws before
        // initialized is set, so init can be called again.
        if (!initialized) {
            // Keeps the application context, so the manager does not hold on to an activity that
            // was passed in.
            this.context = context.getApplicationContext();
            checkMetaData("idtm_mw_server_url");
            checkMetaData("idtm_mw_api_key");
            initialized = true;
        }
    }

    private void checkMetaData(String key) throws IllegalArgumentException {
        String val = readMetaData(key);
        // A key that is absent and a key with an empty value are both rejected.
        if (val == null || val.isEmpty()) {
            throw new IllegalArgumentException("Missing or empty meta-data,"
                    + " please check AndroidManifest file: " + key);
        }
    }

    /**
     * Add a listener of the delivery of requests.
     */
    public final synchronized void addListener(MatchListener listener) {
        listeners.add(listener);
    }

    public final synchronized void removeListener(MatchListener listener) {
        listeners.remove(listener);
    }

    private String readMetaData(String name) {
        String value = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            value = ai.metaData.getString(name);
        }
        catch (final PackageManager.NameNotFoundException e) {
            e.toString();
        }
        return value;
    }

    // ******* Request sending and result handling methods ********* //

    /**
     * Starts the execution of a request by queuing it and sending it to the service.
     *
     * @param request  an MWRequest object.
     * @param reqData  an object to be parceled to the service.
     * @return the request sent to the service, or null if the SDK is not initialized.
     */
    public final synchronized MWRequest sendRequest(MWRequest request, Bundle reqData) {
        request.resultReceiver = new ManagerResultReceiver(this);

        // Until init has completed successfully, the request is neither queued nor sent.
        if (!initialized)
            return null;

        // Status 0 marks a queued request. Result code 3 sets status 2 and result code 2 sets
        // status 3.
        request.priority = 0;
        // Keyed by request id; a second request with the same id replaces the earlier entry.
        pendingRequests.put(request.requestId, request);

        Intent intent = new Intent(context, MWService.class);
        // The request travels inside the bundle under "mw_request". Results carry it back under
        // the same key, which is how they are matched to pendingRequests.
        reqData.putParcelable("mw_request", request);
        intent.putExtra("mw_request_data", reqData);
        context.startService(intent);

        return request;
    }

    private synchronized MWRequest removeRequest(int id) {
        return pendingRequests.remove(id);
    }

    /**
     * Result codes: 1 passes matches to every listener. 3 marks the request failed and notifies
     * listeners. 2 sets status 3. Both 2 and 3 take the request out of the pending map, and any
     * other code is ignored.
     */
    private synchronized void handleServiceResult(int resp, Bundle data) {
        String msgId;
        MWRequest orgRequest;
        switch (resp) {
            case 1:
                msgId = data.getString("message_id");
                data.getString("conversation_id");
                ArrayList<MWMatch> matches = data.getParcelableArrayList("mw_matches");
                // Listeners run under the lock over a copy of the set, so a callback may add or
                // remove listeners without disturbing the iteration.
                for (MatchListener servListener : new ArrayList<MatchListener>(listeners)) {
                    servListener.onMatchesReceived(msgId, matches);
                }
                break;

            case 3:
                orgRequest = data.getParcelable("mw_request");
                data.getParcelable("request_error");
                msgId = data.getString("message_id");
                // The status is set on the stored instance, not on the copy read from the bundle.
                if (pendingRequests.containsKey(orgRequest.requestId)) {
                    pendingRequests.get(orgRequest.requestId).priority = 2;
                }

                for (MatchListener servListener : new ArrayList<MatchListener>(listeners)) {
                    servListener.onRequestFailed(msgId);
                }

                removeRequest(orgRequest.requestId);
                break;

            case 2:
                orgRequest = data.getParcelable("mw_request");
                if (pendingRequests.containsKey(orgRequest.requestId)) {
                    pendingRequests.get(orgRequest.requestId).priority = 3;
                }

                for (MatchListener servListener : listeners) {
                }

                removeRequest(orgRequest.requestId);
                break;
        }
    }
}
