package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.poppers.sdk.data.PoppersRunState;

/**
 * Marks this display's instance as completed through the manager. It needs an instance id (600 if
 * missing) and a registration (604).
 */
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
        if (TextUtils.isEmpty(handler.appDescriptor.id)) {
            handler.sendError(this.requestId, "No instance info available", 600);
        } else if (handler.registrationId == null) {
            handler.sendError(this.requestId, "Not registered to the PoppersManager", 604);
        } else {
            PoppersManagerClient client = PoppersManagerClient.getInstance();
            String instanceId = handler.appDescriptor.id;
            PoppersRequest request = new PoppersRequest(12, handler.registrationId);
            request.requestId = this.requestId;
            Bundle bundle = new Bundle();
            bundle.putString("instanceid", instanceId);
            // The run state sent is always COMPLETED; the page cannot choose another one here.
            bundle.putString("run_state", PoppersRunState.COMPLETED.getValue());
            client.sendRequest(request, bundle);
        }
    }
}
