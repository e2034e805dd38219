/*
 * Reports the app's run state. With no instance, it replies at once with the INIT state. Otherwise
 * it requires registration, records the request id in pendingRequestIds and sends an instance
 * signal, and on that path it sends no reply from here.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.obnezo.poppers.sdk.data.PoppersRunState;

final class GetRunStateTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;

    GetRunStateTask(PoppersJsBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        if (TextUtils.isEmpty(handler.descriptor.id)) {
            // no instance yet: the app is still in its initial state
            JsonObject object = new JsonObject();
            object.addProperty("state", PoppersRunState.INIT.getValue());
            handler.jsBridge.handleResult(this.requestId, object.toString(), 200);
        } else if (handler.bridgeId == null) {
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else {
            // On this path, recording the id before the signal is the only step that differs from
            // GetInstanceInfoTask, which sends the same signal.
            handler.pendingRequestIds.add(this.requestId);
            PoppersManager.getInstance().sendInstanceSignal(handler.descriptor.id, handler.bridgeId, this.requestId);
        }
    }
}
