/*
 * Answers the page with the user info that the host's messaging integration supplies, serialized
 * to JSON with PoppersUtils. It needs neither an instance nor registration. It fails with 604 when
 * there is no host, no result handler or no placeholder source.
 */
package unnamed;

final class GetUserInfoTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;

    GetUserInfoTask(PoppersJsBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        PlaceholderManager messaging;
        // A missing host is folded into the same null check as a missing result handler, so both
        // give one error.
        if (handler.host == null) {
            messaging = null;
        } else {
            messaging = handler.host.getResultHandler();
        }
        if (messaging == null) {
            handler.sendErrorWithCode(this.requestId, "Messaging integration hasn't been provided/set", 604);
            return;
        }
        PlaceholderSource userInfo = messaging.getPlaceholderSource();
        if (userInfo == null) {
            handler.sendErrorWithCode(this.requestId, "No user info available", 604);
            return;
        }
        String json = PoppersUtils.toJson(userInfo);
        handler.jsBridge.handleResult(this.requestId, json, 200);
    }
}
