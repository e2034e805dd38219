/*
 * If the Google API client fails to connect, this disconnects the client and reports the fixed
 * error text for the stored request id. It does so through the bridge's sendError, which uses code
 * 600.
 */
package unnamed;

import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

final class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

    private PoppersWebBridge webBridge;
    private GoogleApiClient client;
    private String requestId;

    ConnectionFailedListener(PoppersWebBridge webBridge,
                                    GoogleApiClient client,
                                    String requestId) {
        this.webBridge = webBridge;
        this.client = client;
        this.requestId = requestId;
    }

    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        client.disconnect();
        webBridge.sendError(requestId, "No location available");
    }
}
