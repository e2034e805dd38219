package com.obnezo.sdk.app;

import android.os.Bundle;

import unnamed.ContactService;

/**
 * Forwards every result, whatever its code, to the service given at construction.
 */
public class ContactResultReceiver extends AppResultReceiver {
    private ContactService service;

    public ContactResultReceiver(ContactService service) {
        super();
        this.service = service;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        service.onResponse(resultCode, resultData);
    }
}
