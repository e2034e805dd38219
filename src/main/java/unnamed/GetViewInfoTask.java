/*
 * Replies at once with the current descriptor's target, size and source values as JSON. A missing
 * source becomes JSON null, as in {"target":…,"size":…,"source":null}.
 */
package unnamed;

import com.google.gson.JsonObject;

final class GetViewInfoTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;

    GetViewInfoTask(PoppersJsBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        JsonObject object = new JsonObject();
        object.addProperty("target", handler.descriptor.target.getValue());
        object.addProperty("size", handler.descriptor.size.getValue());
        object.addProperty("source", handler.descriptor.source == null ? null : handler.descriptor.source.getValue());
        handler.jsBridge.handleResult(this.requestId, object.toString(), 200);
    }
}
