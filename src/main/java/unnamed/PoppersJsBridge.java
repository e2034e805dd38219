/*
 * Exposes the JavaScript-facing methods of the web app bridge. Each @JavascriptInterface method
 * validates its arguments on the thread WebView calls it from and answers bad input with 600
 * through handleClientError; otherwise it posts a task to a handler on the main looper. Each task
 * reads the shared PoppersWebBridge state held in viewHandler and replies through it. Replies end
 * in handleResult, which evaluates poppersHandleResult(requestId, content, code) in the WebView.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonPrimitive;
import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderContent;
import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderType;
import com.obnezo.poppers.sdk.data.PoppersRunState;
import com.obnezo.poppers.sdk.data.PoppersSize;
import com.obnezo.poppers.sdk.data.PoppersTarget;

final class PoppersJsBridge {
    public static final String BRIDGE_NAME = "app_bridge";
    private static final String ERROR_MSG_CLOSE_TARGET = "close display is not supported for target type: ";
    private static final String ERROR_MSG_CONTENTTYPE_EMPTY = "contentType cannot be null or empty";
    private static final String ERROR_MSG_EMPTY_BROWSER_DEST = "parameter browser cannot be null or empty";
    private static final String ERROR_MSG_EMPTY_MESSAGEBODY = "message cannot be null or empty";
    private static final String ERROR_MSG_EMPTY_URL = "url cannot be null or empty";
    private static final String ERROR_MSG_INVALID_BROWSER_DEST = "invalid or unsupported value for browser destination: ";
    private static final String ERROR_MSG_INVALID_COORDINATES = "invalid coordinates";
    private static final String ERROR_MSG_INVALID_DATA = "data cannot be null or empty";
    private static final String ERROR_MSG_INVALID_KEYS = "keys cannot be null or empty";
    /**
     * This message is used even when the requestId itself is the bad value. The reply then carries
     * that value, so a null id reaches the page as the string "null".
     */
    private static final String ERROR_MSG_INVALID_REQUEST_ID = "requestId cannot be null or empty";
    private static final String ERROR_MSG_INVALID_SIZE = "invalid or unsupported value for size: ";
    private static final String ERROR_MSG_INVALID_STATE = "invalid or unsupported value for target: ";
    private static final String ERROR_MSG_INVALID_TARGET = "invalid or unsupported value for target: ";
    private static final String ERROR_MSG_INVALID_TYPE = "invalid or unsupported value for placeholder type: ";
    private static final String ERROR_MSG_INVALID_URL = "invalid url";
    /**
     * Text that filterEmptyOrUndefined treats as absent, the same as null or empty.
     */
    private static final String JS_UNDEFINED = "undefined";
    private static final String TAG = ("pop_" + PoppersJsBridge.class.getSimpleName());
    /**
     * Bound to the main looper. Every task and every error reply is posted here, so the tasks
     * touch viewHandler state and the WebView from the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared state for all tasks: the descriptor, bridgeId, host, listener and pending ids are
     * read and written through this field.
     */
    PoppersWebBridge viewHandler;
    /**
     * Receives handleResult's script calls; when it is null, replies are dropped.
     */
    private WebView webView;

    /**
     * Both arguments are required; the WebView passed here receives every reply.
     */
    PoppersJsBridge(@NonNull PoppersWebBridge webHandler, @NonNull WebView webView) {
        this.viewHandler = webHandler;
        this.webView = webView;
    }

    /**
     * Each method below starts the same way. A null, empty or "undefined" requestId is refused
     * with 600, and the remaining work runs later as a posted task.
     */
    @JavascriptInterface
    public final void getInstanceInfo(String requestId) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else {
            this.uiHandler.post(new GetInstanceInfoTask(this, requestId));
        }
    }

    /**
     * Checks run in the order requestId, state, target, size, then the target/size pair, and the
     * first failure is the one reported. sourceId and clientReference are not checked here;
     * CreateInstanceTask filters the reference. For example, HIDDEN with SMALL both parse but fail
     * the pair check, and the message quotes both strings as the page sent them.
     */
    @JavascriptInterface
    public final void createInstance(String requestId, String sourceId, String stateValue, String targetValue, String sizeValue, String clientReference) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
            return;
        }
        // Each lookup's null result is answered with 600, with the raw text the page sent appended
        // to the message.
        PoppersRunState state = PoppersRunState.getPoppersRunState(stateValue);
        if (state == null) {
            handleClientError(requestId, "invalid or unsupported value for target: " + stateValue);
            return;
        }
        PoppersTarget target = PoppersTarget.getTarget(targetValue);
        if (target == null) {
            handleClientError(requestId, "invalid or unsupported value for target: " + targetValue);
            return;
        }
        PoppersSize size = PoppersSize.getSize(sizeValue);
        if (size == null) {
            handleClientError(requestId, "invalid or unsupported value for size: " + sizeValue);
        } else if (!validateTargetAndSize(target, size)) {
            handleClientError(requestId, "Size " + sizeValue + " not supported with target " + targetValue);
        } else {
            this.uiHandler.post(new CreateInstanceTask(this, requestId, sourceId, state, target, size, clientReference));
        }
    }

    /**
     * Only the run state is parsed. No target or size is taken, because InitInstanceTask fixes
     * them to HIDDEN and NONE.
     */
    @JavascriptInterface
    public final void initInstance(String requestId, String sourceId, String runState) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
            return;
        }
        PoppersRunState state = PoppersRunState.getPoppersRunState(runState);
        if (state == null) {
            handleClientError(requestId, "invalid or unsupported value for target: " + runState);
        } else {
            this.uiHandler.post(new InitInstanceTask(this, requestId, sourceId, state));
        }
    }

    /**
     * Validated like createInstance without the run state. Whether the current display may open
     * another is decided later, in CreateDisplayTask.
     */
    @JavascriptInterface
    public final void createDisplay(String requestId, String targetName, String sizeName) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
            return;
        }
        PoppersTarget target = PoppersTarget.getTarget(targetName);
        if (target == null) {
            handleClientError(requestId, "invalid or unsupported value for target: " + targetName);
            return;
        }
        PoppersSize size = PoppersSize.getSize(sizeName);
        if (size == null) {
            handleClientError(requestId, "invalid or unsupported value for size: " + sizeName);
        } else if (!validateTargetAndSize(target, size)) {
            handleClientError(requestId, "Size " + sizeName + " not supported with target " + targetName);
        } else {
            this.uiHandler.post(new CreateDisplayTask(this, requestId, target, size));
        }
    }

    /**
     * Only DRAWER and WINDOW can be closed. Any other known target is answered with 600 and its
     * name, and an unknown target with 600 and the name given.
     */
    @JavascriptInterface
    public final void closeDisplay(String requestId, String targetName) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
            return;
        }
        PoppersTarget target = PoppersTarget.getTarget(targetName);
        if (target != null) {
            switch (target) {
                case DRAWER:
                case WINDOW:
                    this.uiHandler.post(new CloseDisplayTask(this, requestId));
                    return;
                default:
                    // The message ends with target's toString() rather than the text the page
                    // sent.
                    handleClientError(requestId, ERROR_MSG_CLOSE_TARGET + target);
                    return;
            }
        } else {
            handleClientError(requestId, ERROR_MSG_INVALID_TARGET + targetName);
        }
    }

    /**
     * Takes nothing beyond requestId; GetUserInfoTask reads the host's messaging integration.
     */
    @JavascriptInterface
    public final void getUserInfo(String requestId) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else {
            this.uiHandler.post(new GetUserInfoTask(this, requestId));
        }
    }

    /**
     * jsonData must be present. Its error text speaks of keys, as in getCommonData and getAppData,
     * while the set variants speak of data.
     */
    @JavascriptInterface
    public final void getUserData(String requestId, String jsonData) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else if (filterEmptyOrUndefined(jsonData) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_KEYS);
        } else {
            this.uiHandler.post(new GetUserDataTask(this, requestId, jsonData));
        }
    }

    @JavascriptInterface
    public final void setUserData(String requestId, String jsonData) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else if (filterEmptyOrUndefined(jsonData) == null) {
            handleClientError(requestId, "data cannot be null or empty");
        } else {
            this.uiHandler.post(new SetUserDataTask(this, requestId, jsonData));
        }
    }

    /**
     * Answered from android.os.Build alone; no instance or registration is needed.
     */
    @JavascriptInterface
    public final void getDeviceInfo(String requestId) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else {
            this.uiHandler.post(new GetDeviceInfoTask(this, requestId));
        }
    }

    /**
     * The lookup is asynchronous; GetLocationTask only starts a client connection.
     */
    @JavascriptInterface
    public final void getLocation(String requestId) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else {
            this.uiHandler.post(new GetLocationTask(this, requestId));
        }
    }

    /**
     * Reaches GetRunStateTask, which answers INIT at once when no instance exists.
     */
    @JavascriptInterface
    public final void getRunState(String requestId) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else {
            this.uiHandler.post(new GetRunStateTask(this, requestId));
        }
    }

    /**
     * Validated exactly like createDisplay. clientReference passes through raw, and PublishTask
     * leaves it out of the request when it is empty or "undefined".
     */
    @JavascriptInterface
    public final void publish(String requestId, String targetName, String sizeName, String clientReference) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
            return;
        }
        PoppersTarget target = PoppersTarget.getTarget(targetName);
        if (target == null) {
            handleClientError(requestId, "invalid or unsupported value for target: " + targetName);
            return;
        }
        PoppersSize size = PoppersSize.getSize(sizeName);
        if (size == null) {
            handleClientError(requestId, "invalid or unsupported value for size: " + sizeName);
        } else if (!validateTargetAndSize(target, size)) {
            handleClientError(requestId, "Size " + sizeName + " not supported with target " + targetName);
        } else {
            this.uiHandler.post(new PublishTask(this, requestId, target, size, clientReference));
        }
    }

    /**
     * jsonData must be present, but its content is not parsed or checked here.
     */
    @JavascriptInterface
    public final void sendData(String requestId, String jsonData) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else if (filterEmptyOrUndefined(jsonData) == null) {
            handleClientError(requestId, "data cannot be null or empty");
        } else {
            this.uiHandler.post(new SendDataTask(this, requestId, jsonData));
        }
    }

    /**
     * message is checked with TextUtils.isEmpty only, so, unlike requestId, the text "undefined"
     * is accepted as a message. clientReference is not checked here.
     */
    @JavascriptInterface
    public final void postMessage(String requestId, String message, String clientReference) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else if (TextUtils.isEmpty(message)) {
            handleClientError(requestId, ERROR_MSG_EMPTY_MESSAGEBODY);
        } else {
            this.uiHandler.post(new PostMessageTask(this, requestId, message, clientReference));
        }
    }

    /**
     * url must be non-empty and match Patterns.WEB_URL, and contentType must be non-empty. The
     * first check that fails names the error.
     */
    @JavascriptInterface
    public final void postAttachment(String requestId, String url, String contentType, String clientReference) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            handleClientError(requestId, ERROR_MSG_EMPTY_URL);
        } else if (!Patterns.WEB_URL.matcher(url).matches()) {
            handleClientError(requestId, ERROR_MSG_INVALID_URL);
        } else if (TextUtils.isEmpty(contentType)) {
            handleClientError(requestId, ERROR_MSG_CONTENTTYPE_EMPTY);
        } else {
            this.uiHandler.post(new PostAttachmentTask(this, requestId, url, contentType, clientReference));
        }
    }

    /**
     * Requires jsonData and refuses it as missing keys otherwise; GetCommonDataTask then needs an
     * existing instance.
     */
    @JavascriptInterface
    public final void getCommonData(String requestId, String jsonData) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else if (filterEmptyOrUndefined(jsonData) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_KEYS);
        } else {
            this.uiHandler.post(new GetCommonDataTask(this, requestId, jsonData));
        }
    }

    /**
     * Empty or "undefined" data is refused with 600 before any task is posted.
     */
    @JavascriptInterface
    public final void setCommonData(String requestId, String jsonData) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else if (filterEmptyOrUndefined(jsonData) == null) {
            handleClientError(requestId, "data cannot be null or empty");
        } else {
            this.uiHandler.post(new SetCommonDataTask(this, requestId, jsonData));
        }
    }

    @JavascriptInterface
    public final void getAppData(String requestId, String jsonData) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else if (filterEmptyOrUndefined(jsonData) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_KEYS);
        } else {
            this.uiHandler.post(new GetAppDataTask(this, requestId, jsonData));
        }
    }

    @JavascriptInterface
    public final void setAppData(String requestId, String jsonData) {
        new StringBuilder().append("setAppData(").append(requestId).append(", ").append(jsonData).append(")");
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else if (filterEmptyOrUndefined(jsonData) == null) {
            handleClientError(requestId, "data cannot be null or empty");
        } else {
            this.uiHandler.post(new SetAppDataTask(this, requestId, jsonData));
        }
    }

    /**
     * Unlike the other methods, this one parses its JSON content on the calling thread, so bad
     * content is refused with 600 before any task is posted. Only POPPER reaches DragStartedTask;
     * ATTACHMENT and MESSAGE are answered with 604 instead of 600.
     */
    @JavascriptInterface
    public final void dragStarted(String requestId, String placeholderType, String content) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
            return;
        }
        PoppersMessagePlaceholderType type = PoppersMessagePlaceholderType.getType(placeholderType);
        if (type == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_TYPE + placeholderType);
            return;
        }
        switch (type) {
            case POPPER: {
                // A null result from fromJson is reported as missing data.
                PoppersMessagePlaceholderContent data = PoppersUtils.fromJson(content, PoppersMessagePlaceholderContent.class);
                if (data == null) {
                    handleClientError(requestId, ERROR_MSG_INVALID_DATA);
                    return;
                }
                // Coordinates are checked here, so DragStartedTask captures the rectangle without
                // checking it again.
                if (!data.validateCoordinates()) {
                    handleClientError(requestId, ERROR_MSG_INVALID_COORDINATES);
                    return;
                }
                this.uiHandler.post(new DragStartedTask(this, requestId, type, data));
                return;
            }
            case ATTACHMENT:
                // handleError is called directly, so these replies carry 604 rather than the
                // client-error code 600.
                handleError(requestId, "Not supported by bridge yet, coming soon!", 604);
                return;
            case MESSAGE:
                handleError(requestId, "Not supported by bridge yet, coming soon!", 604);
                return;
            default:
                handleClientError(requestId, ERROR_MSG_INVALID_TYPE);
                return;
        }
    }

    /**
     * AppCompletedTask marks the instance COMPLETED through PoppersManager.
     */
    @JavascriptInterface
    public final void appCompleted(String requestId) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else {
            this.uiHandler.post(new AppCompletedTask(this, requestId));
        }
    }

    /**
     * Only "external" is accepted as browser; any other non-empty value is refused with 600 and
     * quoted in the message.
     */
    @JavascriptInterface
    public final void openUrl(String requestId, String url, String browser) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
            return;
        }
        if (TextUtils.isEmpty(url)) {
            handleClientError(requestId, ERROR_MSG_EMPTY_URL);
        } else if (!Patterns.WEB_URL.matcher(url).matches()) {
            handleClientError(requestId, ERROR_MSG_INVALID_URL);
        } else if (TextUtils.isEmpty(browser)) {
            handleClientError(requestId, ERROR_MSG_EMPTY_BROWSER_DEST);
        } else if (!"external".equals(browser)) {
            handleClientError(requestId, ERROR_MSG_INVALID_BROWSER_DEST + browser);
        } else {
            this.uiHandler.post(new OpenUrlTask(this, requestId, url));
        }
    }

    /**
     * Answered from the descriptor alone, with no registration check.
     */
    @JavascriptInterface
    public final void getViewInfo(String requestId) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else {
            this.uiHandler.post(new GetViewInfoTask(this, requestId));
        }
    }

    @JavascriptInterface
    public final void debug(String message) {
    }

    /**
     * RenderReadyTask sets the ready flag and answers with a result in every case.
     */
    @JavascriptInterface
    public final void renderReady(String requestId) {
        if (filterEmptyOrUndefined(requestId) == null) {
            handleClientError(requestId, ERROR_MSG_INVALID_REQUEST_ID);
        } else {
            this.uiHandler.post(new RenderReadyTask(this, requestId));
        }
    }

    /**
     * Called on the main thread by tasks, either directly or through HandleErrorTask. content is
     * inserted unquoted, so it must already be a JavaScript expression, usually JSON; requestId is
     * quoted here.
     */
    @UiThread
    public final void handleResult(String requestId, String content, int errorCode) {
        // a successful result (200) is reported to the page with a null error code
        String code = "null";
        // Any other code is written as its decimal digits, so 604 gives 604.
        if (errorCode != 200) {
            code = String.valueOf(errorCode);
        }
        new StringBuilder().append("poppersHandleResult(").append(requestId).append(", ").append(content).append(", ").append(code).append(")");
        if (this.webView != null) {
            // For example, requestId r1, content "oops" and code 600 give javascript:
            // poppersHandleResult("r1", "oops", 600);
            String expression = "javascript: poppersHandleResult(" + toJsString(requestId) + ", " + content + ", " + code + ");";
            // evaluateJavascript is available from KITKAT; earlier versions run the same text as a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.webView.evaluateJavascript(expression, null);
            } else {
                this.webView.loadUrl(expression);
            }
        }
    }

    /**
     * Validation failures in this class use code 600.
     */
    private void handleClientError(String requestId, String message) {
        handleError(requestId, message, 600);
    }

    /**
     * String.valueOf turns null into "null" before quoting, so the result is a quoted JavaScript
     * string. For example, null gives "null" and a"b gives "a\"b".
     */
    private static String toJsString(@Nullable String value) {
        return new JsonPrimitive(String.valueOf(value)).toString();
    }

    /**
     * Posting instead of calling handleResult directly keeps WebView access on the main thread,
     * since JavascriptInterface methods are called off the main thread.
     */
    private void handleError(String requestId, String message, int errorCode) {
        this.uiHandler.post(new HandleErrorTask(this, requestId, message, errorCode));
    }

    /**
     * Allowed pairs: DRAWER with FULLSCREEN, WINDOW or CONVERSATION with LARGE or SMALL, and
     * HIDDEN with NONE. Any other size for these targets is refused, so WINDOW with FULLSCREEN
     * returns false.
     */
    private boolean validateTargetAndSize(@NonNull PoppersTarget target, @NonNull PoppersSize size) {
        boolean valid = true;
        switch (target) {
            case DRAWER:
                switch (size) {
                    case FULLSCREEN:
                        break;
                    default:
                        valid = false;
                        break;
                }
                break;
            case WINDOW:
                switch (size) {
                    case LARGE:
                    case SMALL:
                        break;
                    default:
                        valid = false;
                        break;
                }
                break;
            case CONVERSATION:
                switch (size) {
                    case LARGE:
                    case SMALL:
                        break;
                    default:
                        valid = false;
                        break;
                }
                break;
            case HIDDEN:
                switch (size) {
                    case NONE:
                        break;
                    default:
                        valid = false;
                        break;
                }
                break;
            // Targets not listed above are refused whatever the size.
            default:
                valid = false;
                break;
        }
        return valid;
    }

    /**
     * Returns null for null, "" and the literal text "undefined", and returns the value itself
     * otherwise. Callers test for null to refuse absent arguments.
     */
    @Nullable
    static String filterEmptyOrUndefined(@Nullable String value) {
        return (TextUtils.isEmpty(value) || JS_UNDEFINED.equals(value)) ? null : value;
    }
}
