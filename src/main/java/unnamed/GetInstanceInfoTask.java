/*
 * Answers an instance-info request. With no instance yet, it replies at once with the JSON that
 * buildInstanceJson makes from null. Otherwise it requires registration and sends PoppersManager
 * an instance signal for the current id, and on that path this task sends no reply.
 */
package unnamed;

import android.text.TextUtils;

import com.obnezo.poppers.sdk.data.PoppersInstanceInfo;

final class GetInstanceInfoTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;

    GetInstanceInfoTask(PoppersJsBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = bridge.viewHandler;
        if (TextUtils.isEmpty(handler.descriptor.id)) {
            String json = handler.buildInstanceJson((PoppersInstanceInfo) null);
            handler.jsBridge.handleResult(this.requestId, json, 200);
        } else if (handler.bridgeId == null) {
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else {
            PoppersManager.getInstance().sendInstanceSignal(handler.descriptor.id, handler.bridgeId, this.requestId);
        }
    }
}
