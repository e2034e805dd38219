/*
 * Starts an asynchronous location lookup by connecting a Play services client built with the
 * LocationServices API from the WebView's context. run() itself answers nothing; the two listeners
 * are given the handler, the request id and the client.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

final class GetLocationTask implements Runnable {
    private PoppersJsBridge bridge;
    private String requestId;

    GetLocationTask(PoppersJsBridge bridge, String requestId) {
        this.bridge = bridge;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        PoppersWebBridge handler = this.bridge.viewHandler;
        GoogleApiClient client = new GoogleApiClient.Builder(handler.webView.getContext()).addApi(LocationServices.API).build();
        // Both listeners are registered before connect(), so whatever outcome the connection
        // reports has a receiver.
        client.registerConnectionCallbacks(new ConnectionCallbacks(handler, this.requestId, client));
        client.registerConnectionFailedListener(new ConnectionFailedListener(handler, client, this.requestId));
        client.connect();
    }
}
