package unnamed;

/**
 * Replies with the user info from the messaging integration, serialized as JSON.
 */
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
        MessagingIntegration messaging;
        if (handler.integration == null) {
            messaging = null;
        } else {
            messaging = handler.integration.getMessagingIntegration();
        }
        // A missing display integration, messaging integration or user info is each answered with
        // 604.
        if (messaging == null) {
            handler.sendError(this.requestId, "Messaging integration hasn't been provided/set", 604);
            return;
        }
        UserInfo userInfo = messaging.getUserInfo();
        if (userInfo == null) {
            handler.sendError(this.requestId, "No user info available", 604);
            return;
        }
        String json = PoppersUtils.toJson(userInfo);
        handler.jsBridge.handleResult(this.requestId, json, 200);
    }
}
