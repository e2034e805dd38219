/*
 * Posts an attachment URL for the current instance. With no client reference, it registers a
 * placeholder request with the host's messaging integration; the request carries the content type
 * and URL, no body, and a true flag. With a reference, it asks PoppersManager to send the
 * attachment directly. Both paths need an existing instance and registration first, and neither
 * replies from here once the work is handed off.
 */
package unnamed;

import android.text.TextUtils;

import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderRequest;

final class PostAttachmentTask implements Runnable {
    private PoppersJsBridge bridge;
    private String clientReference;
    private String contentType;
    private String requestId;
    private String url;

    PostAttachmentTask(PoppersJsBridge bridge, String requestId, String url, String contentType, String clientReference) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.url = url;
        this.contentType = contentType;
        this.clientReference = clientReference;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        // Filtering first sends empty or "undefined" references down the messaging path;
        // clientReference "undefined", for example, gives null.
        String reference = PoppersJsBridge.filterEmptyOrUndefined(this.clientReference);
        if (TextUtils.isEmpty(handler.descriptor.id)) {
            handler.sendErrorWithCode(this.requestId, "No instance info available", 600);
        } else if (handler.bridgeId == null) {
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else if (TextUtils.isEmpty(reference)) {
            // without a client reference the attachment goes through the messaging integration
            PlaceholderManager messaging;
            // A missing host is treated like a host without a result handler.
            if (handler.host != null) {
                messaging = handler.host.getResultHandler();
            } else {
                messaging = null;
            }
            if (messaging == null) {
                handler.sendErrorWithCode(this.requestId, "Messaging integration hasn't been provided/set", 604);
            } else {
                messaging.registerPlaceholder(new PoppersMessagePlaceholderRequest(this.requestId, handler.bridgeId, handler.descriptor,
                        this.contentType, null, this.url, true));
            }
        } else {
            PoppersManager.getInstance().sendAttachment(handler.descriptor.id, this.url, this.contentType, reference, handler.bridgeId, this.requestId);
        }
    }
}
