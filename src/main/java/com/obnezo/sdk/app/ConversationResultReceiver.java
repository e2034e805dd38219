package com.obnezo.sdk.app;

import android.os.Bundle;

import unnamed.ConversationService;

/**
 * Forwards every result, whatever its code, unchanged to the service given at construction.
 */
public class ConversationResultReceiver extends AppResultReceiver {
    private ConversationService service;

    public ConversationResultReceiver(ConversationService service) {
        super();
        this.service = service;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        service.onResponse(resultCode, resultData);
    }
}
