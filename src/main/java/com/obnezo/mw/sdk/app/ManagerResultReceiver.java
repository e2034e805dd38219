/*
 * Receives results on the main thread and passes each code and Bundle, together with the manager
 * given at construction, to RequestManager.deliverResult.
 */
package com.obnezo.mw.sdk.app;

import android.os.Bundle;

import unnamed.RequestManager;

public class ManagerResultReceiver extends MWResultReceiver {

    private RequestManager requestManager;
    public ManagerResultReceiver(RequestManager requestManager) {
        super();
        this.requestManager = requestManager;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        RequestManager.deliverResult(requestManager, resultCode, resultData);
    }
}
