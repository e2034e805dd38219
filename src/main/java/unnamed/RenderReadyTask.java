/*
 * When the page says it has rendered, marks the web view ready, resets the UI listener if one is
 * set, then acknowledges the page.
 */
package unnamed;

final class RenderReadyTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;

    RenderReadyTask(PoppersJsBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        handler.isReady = true;
        if (handler.listener != null) {
            handler.listener.reset();
        }
        handler.sendResult(this.requestId);
    }
}
