package unnamed;

import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.data.PoppersSize;
import com.obnezo.poppers.sdk.data.PoppersTarget;

/**
 * Opens a new display through the display integration, based on this display's descriptor.
 */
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
        if (handler.registrationId == null) {
            handler.sendError(this.requestId, "Not registered to the PoppersManager", 604);
        } else if (handler.appDescriptor.target == PoppersTarget.WINDOW) {
            // A display whose own target is WINDOW may not open another display.
            handler.sendError(this.requestId, "Operation not allowed by specification");
        } else if (handler.integration == null) {
            handler.sendError(this.requestId, "Display integration hasn't been provided/set", 600);
        } else {
            // the new display is opened from the current one
            PoppersAppDescriptor descriptor = handler.appDescriptor.copy();
            // The copy leaves this display's descriptor unchanged. For a DRAWER display asking for
            // WINDOW and LARGE, the copy has source DRAWER, target WINDOW and size LARGE.
            descriptor.source = descriptor.target;
            descriptor.target = this.target;
            descriptor.size = this.size;
            if (handler.integration.createDisplay(descriptor)) {
                handler.sendSuccess(this.requestId);
            } else {
                handler.sendError(this.requestId, "Failed to create display", 604);
            }
        }
    }
}
