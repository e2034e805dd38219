/*
 * Asks PoppersManager to run a new instance of the current application in the current
 * conversation, with the source, run state, target and size the page chose. The page hears from
 * this task only when a check fails; no reply is sent here after sendRun.
 */
package unnamed;

import android.text.TextUtils;

import com.obnezo.poppers.sdk.data.PoppersRunState;
import com.obnezo.poppers.sdk.data.PoppersSize;
import com.obnezo.poppers.sdk.data.PoppersTarget;

final class CreateInstanceTask implements Runnable {
    private PoppersJsBridge bridge;
    private String clientReference;
    private String requestId;
    private PoppersRunState runState;
    private PoppersSize size;
    private String sourceId;
    private PoppersTarget target;

    CreateInstanceTask(PoppersJsBridge bridge, String requestId, String sourceId, PoppersRunState state, PoppersTarget target, PoppersSize size, String clientReference) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.sourceId = sourceId;
        this.runState = state;
        this.target = target;
        this.size = size;
        this.clientReference = clientReference;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        // An empty or "undefined" client reference becomes null before it is passed on.
        String reference = PoppersJsBridge.filterEmptyOrUndefined(this.clientReference);
        // Refuses while pendingInstanceId holds an id; InitInstanceTask stores its request id
        // there, and this task reads the field without changing it. There is no instance-id check,
        // so this runs whether or not an instance exists.
        if (!TextUtils.isEmpty(handler.pendingInstanceId)) {
            handler.sendErrorWithCode(this.requestId, "Wait until previous request of this type is processed", 604);
        } else if (handler.bridgeId == null) {
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else {
            PoppersManager.getInstance().sendRun(handler.descriptor.applicationId, handler.descriptor.conversationId,
                    this.sourceId, this.runState, this.target, this.size, reference, handler.bridgeId, this.requestId);
        }
    }
}
