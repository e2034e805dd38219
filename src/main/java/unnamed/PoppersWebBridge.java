/*
 * Runs a Poppers app page in a web view and carries results back to the page's JavaScript through
 * PoppersJsBridge. load checks the descriptor, sets scrolling, registers the response listener
 * with PoppersManager, exposes the JavaScript interface as app_bridge and opens the app URL.
 * unload removes the listener and blanks the page, and load always calls it first. The listener
 * shapes each response's JSON by request type, while sendError, sendResult and buildInstanceJson
 * answer requests directly. captureBitmap crops a region of the rendered page.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.poppers.sdk.app.PoppersResponse;
import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.data.PoppersInstanceInfo;
import com.obnezo.poppers.sdk.util.VideoEnabledWebView;

import java.util.HashSet;

/**
 * Hosts a Poppers app in a web view and passes responses to its JavaScript bridge.
 */
public class PoppersWebBridge {
    private static final String TAG = "pop_" + PoppersWebBridge.class.getSimpleName();
    private static final String ATTR_ERROR = "error";
    private static final String ATTR_SIZE = "size";
    private static final String ATTR_TARGET = "target";
    private static final String ATTR_USER_ID = "user_id";
    private static final String ATTR_CREATOR_ID = "creator_id";
    private static final String ATTR_CONVERSATION_ID = "conversation_id";

  /**
   * Every result reaches the page through this object, keyed by request id and carrying a status
   * code.
   */
  final PoppersJsBridge jsBridge;
  /**
   * The same listener object is registered on each load and removed using the id PoppersManager
   * returns.
   */
  private PoppersListener responseCallback;

  @Nullable
  PoppersHost host;
  VideoEnabledWebView webView;
  @Nullable
  public PoppersAppDescriptor descriptor;
  public boolean isReady;
  /**
   * When this is non-empty, the next successful type 1 response is treated as a createInstance
   * result: it clears this field and copies the new instance id into descriptor.
   */
  String pendingInstanceId;
  /**
   * Request ids whose instance-info responses are cut down to the run state alone. An id is
   * removed when its valid response is handled.
   */
  HashSet<String> pendingRequestIds;
  @Nullable PoppersDrawerCallbacks listener;

  /**
   * Holds the id returned by PoppersManager.addListener, or null when nothing is registered;
   * unload checks it before removing the listener.
   */
  String bridgeId;

    PoppersWebBridge(@NonNull VideoEnabledWebView webView) {
    this.webView = webView;
    pendingRequestIds = new HashSet<>();

        PoppersUtils.configureWebView(webView);

    jsBridge = new PoppersJsBridge(this, webView);

    // Passes request results back to the JavaScript side.
    responseCallback = new PoppersListener() {
      @Override
      public final void onResponse(@NonNull PoppersRequest request, @NonNull PoppersResponse response) {
        if (response.isSuccess()) {
          switch (request.reqType) {
            // Type 1 covers init and createInstance, and the page gets the raw response data in
            // both cases.
            case 1:

              if (!TextUtils.isEmpty(pendingInstanceId)) {
                // If _pendingInstanceId is non-empty, this response is for a createInstance call,
                // otherwise this was a request for initialization.
                // update the descriptor with the instanceId.
                pendingInstanceId = null;
                PoppersInstanceInfo info =
                        PoppersUtils.fromJson(response.jsonData, PoppersInstanceInfo.class);
                if (info != null) {
                  descriptor.id = info.id;
                }
              }

              //Called in createInstance and init responses
              new StringBuilder("handleInitAndCreateInstanceResponses(), resp.jsonData=").append(response.jsonData);
              jsBridge.handleResult(request.requestId, response.jsonData, response.statusCode);
              break;
            case 13:
              PoppersInstanceInfo info = PoppersUtils.fromJson(response.jsonData, PoppersInstanceInfo.class);
              if (info == null) {
                // Instance info that cannot be parsed is reported with status 604 and a plain
                // string rather than JSON.
                jsBridge.handleResult(request.requestId, "Client received invalid data", 604);
                break;
              }

              // remove both tests for the id and clears it, so each registration gets the short
              // reply only once. Example: a registered id gets only {"state": value}, and any
              // other id gets the full instance JSON.
              if (pendingRequestIds.remove(request.requestId)) {
                // A pending request only gets the run state of the instance
                JsonObject state = new JsonObject();
                state.addProperty("state", info.state.getValue());
                String jsonData = state.toString();
                jsBridge.handleResult(request.requestId, jsonData, response.statusCode);
              } else {
                new StringBuilder("handleInstanceInfoAndRunStateResponses(), instance info response: resp.jsonData=")
                        .append(response.jsonData);
                String jsonData = buildInstanceJson(info);
                jsBridge.handleResult(request.requestId, jsonData, response.statusCode);
              }
              break;
            default:
              jsBridge.handleResult(request.requestId, response.jsonData, response.statusCode);
          }
        } else {
          // Failures of any request type reach the page as {"error": message} with the response's
          // status code.
          JsonObject jsonObject = new JsonObject();
          jsonObject.addProperty(ATTR_ERROR, response.errorMsg);
          jsBridge.handleResult(request.requestId, jsonObject.toString(), response.statusCode);
        }
      }

      @Override
      public final void onResponse(@NonNull String requestId, @NonNull PoppersResponse response) {
        if (response.isSuccess()) {
          jsBridge.handleResult(requestId, response.jsonData, response.statusCode);
        } else {
          JsonObject jsonObject = new JsonObject();
          jsonObject.addProperty(ATTR_ERROR, response.errorMsg);
          jsBridge.handleResult(requestId, jsonObject.toString(), response.statusCode);
        }
      }
    };
  }

  //region bridge functions

    /**
   * Sets the host and the web chrome client it provides, if any.
   */
    @UiThread
  public final void setHost(@Nullable PoppersHost host) {
    this.host =  host;
    // Without a holder the chrome client is cleared, so a client from an earlier host is not kept.
    if (host != null && host.getChromeClientHolder() != null) {
      WebChromeClientHolder chClientHolder = host.getChromeClientHolder();
      this.webView.setWebChromeClient(chClientHolder.chromeClient);
    } else {
      this.webView.setWebChromeClient(null);
    }
  }


  /**
   * Loading the Poppers app will unload an existing webpage and its associated request handlers.
   *
   * @param descriptor the descriptor of the app to load.
   */
  @UiThread
  final void load(@NonNull PoppersAppDescriptor descriptor) {
    // unload runs before validation, so a rejected descriptor still leaves the bridge unloaded
    // with a blank page.
    unload();

        if (descriptor == null) {
            throw new IllegalArgumentException("AppDescriptor cannot be null");
        }
        if (TextUtils.isEmpty(descriptor.conversationId)) {
            throw new IllegalArgumentException("conversatonId in app descriptor cannot be empty or null");
        }
        if (TextUtils.isEmpty(descriptor.userId)) {
            throw new IllegalArgumentException("userId in app descriptor cannot be empty or null");
        }

    this.descriptor = descriptor;

        // Vertical scrolling depends on the target and size of the app.
        boolean scrollEnabled = false;
        switch (descriptor.target) {
            case DRAWER:
                switch (descriptor.size) {
                    case FULLSCREEN:
                    case LARGE:
                        scrollEnabled = true;
                        break;
                    default:
                        break;
                }
                break;
            case WINDOW:
                switch (descriptor.size) {
                    case LARGE:
                        scrollEnabled = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        webView.setVerticalScrollBarEnabled(scrollEnabled);

        // The listener is registered before the page loads so responses to the page's first
        // requests can be routed.
        bridgeId = PoppersManager.getInstance().addListener(responseCallback);

        // The page reaches jsBridge as the global object app_bridge.
        webView.addJavascriptInterface(jsBridge, "app_bridge");

    // Load our javascript web page
    webView.loadUrl(descriptor.url);
  }

  /**
   * Unregisters the response listener and clears the page and descriptor.
   */
  @UiThread
  final void unload() {
    // Unregister listeners
    if (!TextUtils.isEmpty(bridgeId)) {
      PoppersManager.getInstance().removeListener(bridgeId);
    }

    // Loading about:blank stops the current page. Clearing bridgeId keeps a later unload from
    // removing the same listener twice.
    webView.loadUrl("about:blank");
    bridgeId = null;
    descriptor = null;
    isReady = false;
  }

  //endregion

  //region capture Bitmap

  @UiThread
  final Bitmap captureBitmap(int left, int top, int right, int bottom) {
    Bitmap bitmap = null;
    int webViewWidth = webView.getWidth();

    // check params
    if (top < 0 || bottom > webView.getHeight() || left > webViewWidth) {
      return null;
    }
    if (left < 0) {
      left = 0;
    }
    if (left > webViewWidth - 1) {
      left = webViewWidth - 1;
    }
    int width = (right > webViewWidth ? webViewWidth : right) - left;
    int height = bottom - top;

    if (width <= 0 || height <= 0) {
      return null;
    }

    // The full drawing cache is copied and then cropped, and the full copy is recycled. If memory
    // runs out, the cache is disabled again and null is returned.
    try {
      webView.setDrawingCacheEnabled(true);
      Bitmap fullBitmap = Bitmap.createBitmap(webView.getDrawingCache());
      webView.setDrawingCacheEnabled(false);

      bitmap = Bitmap.createBitmap(fullBitmap, left, top, width, height);
      fullBitmap.recycle();

    } catch (OutOfMemoryError e) {
      webView.setDrawingCacheEnabled(false);
    }

    return bitmap;
  }

  //endregion

  //region JS Interactions

  final void sendError(@NonNull String requestId, @NonNull String error) {
    // Generic errors always use code 600.
    sendErrorWithCode(requestId, error, 600);
  }

  final void sendErrorWithCode(@NonNull String requestId, @NonNull String error, int errorCode) {
    JsonObject jsonObject = new JsonObject();

    jsonObject.addProperty(ATTR_ERROR, error);
    jsBridge.handleResult(requestId, jsonObject.toString(), errorCode);
  }

  final void sendResult(@NonNull String requestId) {
    // Success with no payload: null data and status 200.
    jsBridge.handleResult(requestId, null, 200);
  }

    @NonNull
    final String buildInstanceJson(@Nullable PoppersInstanceInfo instanceInfo) {
        JsonObject jsonObject;
        if (instanceInfo != null) {
            // A round trip through JSON turns the info into an editable JsonObject; a null or
            // unparseable info starts from an empty object.
            jsonObject = PoppersUtils.fromJson(PoppersUtils.toJson(instanceInfo), JsonObject.class);
        } else {
            jsonObject = null;
        }
        if (jsonObject == null) {
            jsonObject = new JsonObject();
        }

        // size and target always come from the descriptor and overwrite fields of the same name.
        // The user, creator and conversation ids are filled in only when the info lacks them.
        jsonObject.addProperty(ATTR_SIZE, descriptor.size.getValue());
        jsonObject.addProperty(ATTR_TARGET, descriptor.target.getValue());
        if (!jsonObject.has(ATTR_USER_ID)) {
            jsonObject.addProperty(ATTR_USER_ID, descriptor.userId);
        }
        if (!jsonObject.has(ATTR_CREATOR_ID)) {
            jsonObject.addProperty(ATTR_CREATOR_ID, descriptor.creatorId);
        }
        if (!jsonObject.has(ATTR_CONVERSATION_ID)) {
            jsonObject.addProperty(ATTR_CONVERSATION_ID, descriptor.conversationId);
        }
        return jsonObject.toString();
    }

  //endregion
}
