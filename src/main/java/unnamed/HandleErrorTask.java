/*
 * Delivers an error reply on the main thread. The message is turned into a quoted, escaped JSON
 * string and passed with its code to handleResult. A null message becomes the text "null".
 */
package unnamed;

import com.google.gson.JsonPrimitive;

final class HandleErrorTask implements Runnable {
    private PoppersJsBridge bridge;
    private int code;
    private String message;
    private String requestId;

    HandleErrorTask(PoppersJsBridge bridge, String requestId, String message, int code) {
        this.bridge = bridge;
        this.requestId = requestId;
        this.message = message;
        this.code = code;
    }

    @Override
    public final void run() {
        this.bridge.handleResult(this.requestId, new JsonPrimitive(String.valueOf(this.message)).toString(), this.code);
    }
}
