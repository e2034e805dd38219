/*
 * Stores common data for the current instance by sending PoppersManager request code 9, tagged
 * with the bridge id and the page's request id, plus a bundle holding the instance id and the
 * page's JSON. No instance gives 600, and no registration gives 604.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import com.obnezo.poppers.sdk.app.PoppersRequest;

final class SetCommonDataTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;
    private String jsonData;

    SetCommonDataTask(PoppersJsBridge bridge, String requestId, String jsonData) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.jsonData = jsonData;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        if (TextUtils.isEmpty(handler.descriptor.id)) {
            handler.sendErrorWithCode(this.requestId, "No instance info available", 600);
        } else if (handler.bridgeId == null) {
            // Reached only once an instance exists, so a page with neither an instance nor a
            // registration sees 600, not 604.
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else {
            PoppersManager client = PoppersManager.getInstance();
            String instanceId = handler.descriptor.id;
            PoppersRequest request = new PoppersRequest(9, handler.bridgeId);
            request.requestId = this.requestId;
            Bundle bundle = new Bundle();
            bundle.putString("instanceid", instanceId);
            bundle.putString("jsondata", this.jsonData);
            client.sendRequest(request, bundle);
        }
    }
}
