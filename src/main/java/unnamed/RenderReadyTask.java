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
        // Set before the listener is told, so the listener already sees the view as ready. The
        // success reply to the page comes last.
        handler.renderReady = true;
        if (handler.uiListener != null) {
            handler.uiListener.onRenderReady();
        }
        handler.sendSuccess(this.requestId);
    }
}
