/*
 * Answers the page at once with a JSON object giving the OS name, SDK level, manufacturer and
 * model, for example
 * {"os":"android","os_version":28,"device_manufacturer":...,"device_model":...}. The 200 code
 * makes the reply's error code null.
 */
package unnamed;

import android.os.Build;

import com.google.gson.JsonObject;

final class GetDeviceInfoTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;

    GetDeviceInfoTask(PoppersJsBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        JsonObject object = new JsonObject();
        object.addProperty("os", "android");
        object.addProperty("os_version", Integer.valueOf(Build.VERSION.SDK_INT));
        object.addProperty("device_manufacturer", Build.MANUFACTURER);
        object.addProperty("device_model", Build.MODEL);
        handler.jsBridge.handleResult(this.requestId, object.toString(), 200);
    }
}
