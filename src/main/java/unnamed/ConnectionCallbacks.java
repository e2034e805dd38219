/*
 * Answers one location request from the web page once a Google API client connects. It checks
 * location permission and reads the fused provider's last known location. It then sends either
 * that location as JSON with status 200 or an error through the bridge, keyed by the stored
 * request id. Each path here, including suspension, disconnects the client, so an instance serves
 * a single request.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.obnezo.poppers.sdk.data.PoppersLocation;

final class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

    private PoppersWebBridge webBridge;
    private String requestId;
    private GoogleApiClient client;

    ConnectionCallbacks(PoppersWebBridge webBridge,
                               String requestId,
                               GoogleApiClient client) {
        this.webBridge = webBridge;
        this.requestId = requestId;
        this.client = client;
    }

    @Override
    public final void onConnected(@Nullable Bundle bundle) {
        // Either fine or coarse permission is enough; the request fails here only when both are
        // missing.
        if (ActivityCompat.checkSelfPermission(webBridge.webView.getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(webBridge.webView.getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            webBridge.sendError(requestId, "No location available");
            client.disconnect();
        } else {
            Location location = LocationServices.FusedLocationApi.getLastLocation(client);
            // getLastLocation can return null when no location is cached, and that is reported
            // with the same error text as missing permission.
            if (location != null) {
                PoppersLocation poppersLocation = new PoppersLocation(location);
                webBridge.jsBridge.handleResult(requestId, PoppersUtils.toJson(poppersLocation), 200);
            } else {
                webBridge.sendError(requestId, "No location available");
            }
            client.disconnect();
        }
    }

    @Override
    public final void onConnectionSuspended(int i) {
        client.disconnect();
        webBridge.sendError(requestId, "No location available");
    }
}
