/*
 * Takes results delivered through a main-thread ResultReceiver and, for result code 1 only, passes
 * the stored manager and the result bundle to PoppersManager.handleResponse. All other codes are
 * ignored.
 */
package com.obnezo.poppers.sdk.app;

import android.os.Bundle;

import unnamed.PoppersManager;

public class ManagerResultReceiver extends PoppersResultReceiver {
    private PoppersManager manager;

    public ManagerResultReceiver(PoppersManager manager) {
        this.manager = manager;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
        switch (resultCode) {
            case 1:
                PoppersManager.handleResponse(this.manager, data);
                return;
            default:
                return;
        }
    }
}
