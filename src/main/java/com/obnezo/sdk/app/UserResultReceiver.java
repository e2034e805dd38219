package com.obnezo.sdk.app;

import android.os.Bundle;

import unnamed.UserService;

/**
 * Forwards every result, whatever its code, to the service given at construction.
 */
public class UserResultReceiver extends AppResultReceiver {
    private UserService service;

    public UserResultReceiver(UserService service) {
        super();
        this.service = service;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        service.onResponse(resultCode, resultData);
    }
}
