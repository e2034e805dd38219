/*
 * Posts a text message for the current instance. Without a client reference, it registers a
 * MESSAGE placeholder holding the text with the host's messaging integration. With one, it asks
 * PoppersManager to send the text, the reference and the instance id. The instance check comes
 * before the registration check, so an app with neither gets 600.
 */
package unnamed;

import android.text.TextUtils;

import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderRequest;
import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderType;

// 600 - client error
final class PostMessageTask implements Runnable {
    private PoppersJsBridge bridge;
    private String clientReference;
    private String message;
    private String requestId;

    PostMessageTask(PoppersJsBridge bridge, String requestId, String message, String clientReference) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.message = message;
        this.clientReference = clientReference;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        // The reference is filtered the same way the bridge filters ids, so "" and "undefined"
        // both choose the messaging path.
        String reference = PoppersJsBridge.filterEmptyOrUndefined(this.clientReference);
        if (TextUtils.isEmpty(handler.descriptor.id)) {
            handler.sendErrorWithCode(this.requestId, "No instance info available", 600);
        } else if (handler.bridgeId == null) {
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else if (TextUtils.isEmpty(reference)) {
            // without a client reference the message goes through the messaging integration
            PlaceholderManager messaging;
            if (handler.host != null) {
                messaging = handler.host.getResultHandler();
            } else {
                messaging = null;
            }
            if (messaging == null) {
                handler.sendErrorWithCode(this.requestId, "Messaging integration hasn't been provided/set", 604);
            } else {
                // The placeholder has the message as body, no url and a true flag, whereas the
                // drag path passes false.
                messaging.registerPlaceholder(new PoppersMessagePlaceholderRequest(this.requestId, handler.bridgeId, handler.descriptor,
                        PoppersMessagePlaceholderType.MESSAGE.getContentType(), this.message, null, true));
            }
        } else {
            PoppersManager.getInstance().sendText(handler.descriptor.id, this.message, reference, handler.bridgeId, this.requestId);
        }
    }
}
