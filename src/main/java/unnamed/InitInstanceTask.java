/*
 * Creates the first, hidden instance of the current app. It refuses while another init is pending,
 * when an instance already exists, or when the bridge is unregistered. Otherwise it sends a run
 * with target HIDDEN, size NONE and no client reference, then stores the request id as
 * pendingInstanceId.
 */
package unnamed;

import android.text.TextUtils;

import com.obnezo.poppers.sdk.data.PoppersRunState;
import com.obnezo.poppers.sdk.data.PoppersSize;
import com.obnezo.poppers.sdk.data.PoppersTarget;

// 600 - client error
final class InitInstanceTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;
    private PoppersRunState runState;
    private String sourceId;

    InitInstanceTask(PoppersJsBridge bridge, String requestId, String sourceId, PoppersRunState state) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.sourceId = sourceId;
        this.runState = state;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        if (!TextUtils.isEmpty(handler.pendingInstanceId)) {
            handler.sendErrorWithCode(this.requestId, "Wait until previous request of this type is processed", 604);
        } else if (!TextUtils.isEmpty(handler.descriptor.id)) {
            handler.sendErrorWithCode(this.requestId, "App state must be init, it must not have instance", 600);
        } else if (handler.bridgeId == null) {
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else {
            PoppersManager.getInstance().sendRun(handler.descriptor.applicationId, handler.descriptor.conversationId,
                    this.sourceId, this.runState, PoppersTarget.HIDDEN, PoppersSize.NONE, null, handler.bridgeId, this.requestId);
            // Stored after sendRun. While this field is non-empty, later init and create-instance
            // requests get the 604 wait error.
            handler.pendingInstanceId = this.requestId;
        }
    }
}
