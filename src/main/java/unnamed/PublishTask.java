/*
 * Publishes the current instance to a target and size by sending request code 2 to PoppersManager.
 * The bundle holds the instance id, the target and size values and, when present, the client
 * reference. The bridge has already checked that target and size form an allowed pair. An instance
 * and registration are required, and once the request is sent no reply comes from this task.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.poppers.sdk.data.PoppersSize;
import com.obnezo.poppers.sdk.data.PoppersTarget;

// 600 - client error
final class PublishTask implements Runnable {
    private PoppersJsBridge bridge;
    private String clientReference;
    private String requestId;
    private PoppersSize size;
    private PoppersTarget target;

    PublishTask(PoppersJsBridge bridge, String requestId, PoppersTarget target, PoppersSize size, String clientReference) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.target = target;
        this.size = size;
        this.clientReference = clientReference;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        String reference = PoppersJsBridge.filterEmptyOrUndefined(this.clientReference);
        if (TextUtils.isEmpty(handler.descriptor.id)) {
            handler.sendErrorWithCode(this.requestId, "No instance info available", 600);
        } else if (handler.bridgeId == null) {
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else {
            PoppersManager client = PoppersManager.getInstance();
            String instanceId = handler.descriptor.id;
            PoppersRequest request = new PoppersRequest(2, handler.bridgeId);
            request.requestId = this.requestId;
            Bundle bundle = new Bundle();
            bundle.putString("instanceid", instanceId);
            bundle.putString("target", this.target.getValue());
            bundle.putString("size", this.size.getValue());
            // For an empty reference the key is left out altogether rather than stored as null or
            // empty; "undefined" was already turned into null above.
            if (!TextUtils.isEmpty(reference)) {
                bundle.putString("clientreference", reference);
            }
            client.sendRequest(request, bundle);
        }
    }
}
