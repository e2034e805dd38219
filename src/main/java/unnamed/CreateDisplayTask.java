/*
 * Opens a new display from the current app by asking the host to start a descriptor taken from
 * copy(), with the page's new target and size. The checks run in the order registration, current
 * target, host, and the first one that fails answers the page and stops the task.
 */
package unnamed;

import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.data.PoppersSize;
import com.obnezo.poppers.sdk.data.PoppersTarget;

final class CreateDisplayTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;
    private PoppersSize size;
    private PoppersTarget target;

    CreateDisplayTask(PoppersJsBridge bridge, String requestId, PoppersTarget target, PoppersSize size) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.target = target;
        this.size = size;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        if (handler.bridgeId == null) {
            handler.sendErrorWithCode(this.requestId, "Not registered to the PoppersManager", 604);
        } else if (handler.descriptor.target == PoppersTarget.WINDOW) {
            handler.sendError(this.requestId, "Operation not allowed by specification");
        } else if (handler.host == null) {
            handler.sendErrorWithCode(this.requestId, "Display integration hasn't been provided/set", 600);
        } else {
            // the new display is opened from the current one
            PoppersAppDescriptor descriptor = handler.descriptor.copy();
            // source takes the old target before target is overwritten. Swapping these two
            // assignments would make source equal to the new target. The fields are set on the
            // object copy() returned, not on handler.descriptor.
            descriptor.source = descriptor.target;
            descriptor.target = this.target;
            descriptor.size = this.size;
            if (handler.host.startApp(descriptor)) {
                handler.sendResult(this.requestId);
            } else {
                handler.sendErrorWithCode(this.requestId, "Failed to create display", 604);
            }
        }
    }
}
