/*
 * Reports the page's app as completed. run() checks that an instance exists and that the bridge is
 * registered, then sends PoppersManager a request built from code 12 and the bridge id, with a
 * bundle holding the instance id and the COMPLETED run state. Once that request is sent, no reply
 * to the page comes from this task.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.poppers.sdk.data.PoppersRunState;

final class AppCompletedTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;

    AppCompletedTask(PoppersJsBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        // An empty descriptor id means there is no instance yet. This check runs before the
        // registration check, so a page that has neither gets 600.
        if (TextUtils.isEmpty(handler.descriptor.id)) {
            handler.sendErrorWithCode(this.requestId, "No instance info available", 600);
        } else if (handler.bridgeId == null) {
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else {
            PoppersManager client = PoppersManager.getInstance();
            String instanceId = handler.descriptor.id;
            PoppersRequest request = new PoppersRequest(12, handler.bridgeId);
            request.requestId = this.requestId;
            Bundle bundle = new Bundle();
            bundle.putString("instanceid", instanceId);
            bundle.putString("run_state", PoppersRunState.COMPLETED.getValue());
            client.sendRequest(request, bundle);
        }
    }
}
