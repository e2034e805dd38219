/*
 * Closes the current display through the UI listener and answers the page with the outcome: 600
 * when no listener is set, a plain result when closeDisplay() returns true, and 604 when it
 * returns false.
 */
package unnamed;

final class CloseDisplayTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;

    CloseDisplayTask(PoppersJsBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        if (handler.listener == null) {
            handler.sendErrorWithCode(this.requestId, "Ui listener hasn't been provided/set", 600);
        } else if (handler.listener.closeDisplay()) {
            handler.sendResult(this.requestId);
        } else {
            handler.sendErrorWithCode(this.requestId, "failed to close display", 604);
        }
    }
}
