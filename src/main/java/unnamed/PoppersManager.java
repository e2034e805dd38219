package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.poppers.sdk.app.PoppersResponse;
import com.obnezo.poppers.sdk.app.ManagerResultReceiver;
import com.obnezo.poppers.sdk.data.PoppersRunState;
import com.obnezo.poppers.sdk.data.PoppersSize;
import com.obnezo.poppers.sdk.data.PoppersTarget;
import com.obnezo.poppers.sdk.service.PoppersService;

import java.util.HashMap;
import java.util.UUID;

/**
 * Process-wide entry point that starts PoppersService for each request and routes responses back
 * to listeners by listener id.
 */
public final class PoppersManager {

  private static final String TAG = "pop_" + PoppersManager.class.getSimpleName();

  public Context context;
  private static volatile PoppersManager instance;
  private boolean initialized;

  /**
   * Entries are keyed by request.id and stay until a response for that id arrives or the
   * map is cleared.
   */
  private HashMap<Integer, PoppersRequest> pendingRequests = new HashMap<>();
  private HashMap<String, PoppersListener> listeners = new HashMap<>();

  /**
   * A missing response becomes code 604, so a listener never receives null. A bundle without a
   * request delivers nothing and removes no pending entry.
   */
  public static void handleResponse(PoppersManager manager, Bundle dataIn) {
    PoppersRequest request = dataIn.getParcelable("poppersrequest");
    PoppersResponse response = dataIn.getParcelable("poppersresponse");
    response = response != null ? response :
        new PoppersResponse(604,
            "unexpected error, didn't received PoppersResponse object from the service");

    if (request != null) {
      // If the listener was removed, the response is dropped, but the pending entry is still
      // removed.
      PoppersListener listener = manager.listeners.get(request.listenerId);
      if (listener != null) {
        listener.onResponse(request, response);
      }
      manager.removePendingRequest(request.id);
    }
  }


  private PoppersManager() { }

  /**
   * Returns the Poppers manager instance
   * @return PoppersManager instance
   */
  public static PoppersManager getInstance() {
    // Created once, under the class lock.
    if (instance != null) {
      return instance;
    }

    synchronized (PoppersManager.class) {
      if (instance == null) {
        instance = new PoppersManager();
      }
    }

    return instance;
  }

  /**
   * Initialize Poppers SDK with a context
   *
   * @param context Context to use to access system resources
   */
  @UiThread
  public synchronized void init(@NonNull Context context) throws IllegalArgumentException {
    if (context == null) {
      throw new IllegalArgumentException("Context cannot be null");
    }
    // Once initialized, later calls return here and the new context is ignored.
    if (initialized) {
      return;
    }
    // The application context is kept so the manager does not hold on to an Activity.
    this.context = context.getApplicationContext();

    // Throws before initialized is set, so init can be called again once the manifest entry
    // exists.
    if (TextUtils.isEmpty(PoppersUtils.getMetaData(
        this.context, "idtm_poppers_server_url"))) {
      throw new IllegalArgumentException("Missing or empty meta-data, please check AndroidManifest file: "
          + "idtm_poppers_server_url");
    }

    //Initial request without extras to start the service
    sendRequest(new PoppersRequest(0, null), null);

    initialized = true;
  }

  /**
   * Adds a listener to be notified of operations status
   *
   * @param listener PoppersListener implementation
   * @return string representing listener id, or null if no listener is given
   */
  public synchronized String addListener(PoppersListener listener) {
    if (listener == null) {
      return null;
    }
    // Each call gets a new random id, so adding the same listener twice registers it under two
    // ids.
    String id = UUID.randomUUID().toString();
    listeners.put(id, listener);
    return id;
  }

  /**
   * Remove all registered listeners
   * and all pending requests
   */
  public synchronized void removeAllListeners() {
    // Pending requests are dropped together with the listeners.
    listeners.clear();
    pendingRequests.clear();
  }

  /**
   * Remove a specific registered listener
   *
   * @param listenerId id of the listener to remove
   */
  public synchronized void removeListener(@NonNull String listenerId) {
    listeners.remove(listenerId);
  }

  /**
   * Send a run to Poppers cloud service
   *
   * @param applicationId  application id
   * @param conversationId conversation id
   * @param jsonData       a valid JSON data representing parameters
   * @param state          run state
   * @param target         run target
   * @param size           card size
   * @param searchContext  optional client reference
   * @param listenerId     registered listener id
   * @param requestRef     request reference
   */
  public final void sendRun(@NonNull String applicationId,
                            @NonNull String conversationId,
                            @NonNull String jsonData,
                            @NonNull PoppersRunState state,
                            @NonNull PoppersTarget target,
                            @NonNull PoppersSize size,
                            @Nullable String searchContext,
                            @NonNull String listenerId,
                            @Nullable String requestRef) {

    PoppersRequest request = new PoppersRequest(1, listenerId);
    request.requestId = requestRef;
    Bundle dataOut = new Bundle();
    dataOut.putString("applicationid", applicationId);
    dataOut.putString("conversationid", conversationId);
    dataOut.putString("jsondata", jsonData);
    dataOut.putString("run_state", state.getValue());
    dataOut.putString("target", target.getValue());
    dataOut.putString("size", size.getValue());
    // An empty reference is left out of the bundle, not sent as an empty string.
    if (!TextUtils.isEmpty(searchContext)) {
      dataOut.putString("clientreference", searchContext);
    }

    sendRequest(request, dataOut);
  }

  /**
   * Send a text message to Poppers cloud service
   *
   * @param instanceId         instance id
   * @param textMessage        text message
   * @param clientReference    client reference
   * @param listenerId         registered listener id
   * @param requestReference   request reference
   */
  public final void sendText(@NonNull String instanceId,
                             @NonNull String textMessage,
                             @Nullable String clientReference,
                             @NonNull String listenerId,
                             @Nullable String requestReference) {

    PoppersRequest request = new PoppersRequest(4, listenerId);
    request.requestId = requestReference;

    Bundle dataOut = new Bundle();
    dataOut.putString("instanceid", instanceId);
    dataOut.putString("textmessage", textMessage);
    if (!TextUtils.isEmpty(clientReference)) {
      dataOut.putString("clientreference", clientReference);
    }

    sendRequest(request, dataOut);
  }

  /**
   * Send an attachment message to Poppers cloud service
   *
   * @param instanceId   instance id
   * @param url          url to attachment
   * @param contentType  MIME type; For example "image/jpeg"
   * @param clientRef    optional client reference
   * @param listRef      registered listener id
   * @param reqRef       request reference
   */
  public final void sendAttachment(@NonNull String instanceId,
                                   @NonNull String url,
                                   @NonNull String contentType,
                                   @Nullable String clientRef,
                                   @NonNull String listRef,
                                   @Nullable String reqRef) {

    PoppersRequest request = new PoppersRequest(5, listRef);
    request.requestId = reqRef;

    Bundle dataOut = new Bundle();
    dataOut.putString("instanceid", instanceId);
    dataOut.putString("attachmenturl", url);
    dataOut.putString("attachmentcontenttype", contentType);
    if (!TextUtils.isEmpty(clientRef)) {
      dataOut.putString("clientreference", clientRef);
    }

    sendRequest(request, dataOut);
  }

  /**
   * Send instance signal to Poppers cloud service
   *
   * @param instanceId instance id
   * @param listRef    registered listener id
   * @param reqRef     request reference
   */
  public final void sendInstanceSignal(@NonNull String instanceId,
                                       @NonNull String listRef,
                                       @Nullable String reqRef) {

    PoppersRequest request = new PoppersRequest(13, listRef);
    request.requestId = reqRef;

    Bundle dataOut = new Bundle();
    dataOut.putString("instanceid", instanceId);

    sendRequest(request, dataOut);
  }

  /**
   * Send a generic request to Poppers cloud service
   *
   * @param request valid request object
   * @param extras  optional request data
   */
  public synchronized void sendRequest(@NonNull PoppersRequest request, @Nullable Bundle extras) {
    // Before init the context is null and the request is dropped with no pending entry and no
    // listener call.
    if (context != null) {
      // Each request gets its own receiver pointing back to this manager.
      request.resultReceiver = new ManagerResultReceiver(this);
      pendingRequests.put(request.id, request);
      Intent serviceIntent = PoppersService.createIntent(context, request, extras);
      context.startService(serviceIntent);
    }
  }

  private synchronized PoppersRequest removePendingRequest(int requestHashCode) {
    return pendingRequests.remove(requestHashCode);
  }

  /**
   * Clears all pending operations
   */
  public synchronized void clearPendingRequests() {
    pendingRequests.clear();
  }

  /**
   * Delivers by request reference, not by request object. An unknown listener id drops the
   * response.
   */
  public synchronized void deliverResponse(
      @NonNull String listenerId,
      @NonNull String requestRef,
      @NonNull PoppersResponse response) {

    PoppersListener listener = listeners.get(listenerId);
    if (listener != null) {
      listener.onResponse(requestRef, response);
    }
  }


}
