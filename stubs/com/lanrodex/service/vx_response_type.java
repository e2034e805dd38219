// Stand-in for the native voice SDK: response subtypes (numbers as in util/SDKConstants).
package com.lanrodex.service;

public enum vx_response_type {
    resp_none(0),
    resp_connector_create(1),
    resp_connector_initiate_shutdown(2),
    resp_account_logout(4),
    resp_sessiongroup_create(6),
    resp_sessiongroup_terminate(7),
    resp_sessiongroup_add_session(8),
    resp_sessiongroup_set_tx_session(13),
    resp_session_create(16),
    resp_session_media_connect(18),
    resp_session_media_disconnect(19),
    resp_connector_mute_local_mic(61),
    resp_session_send_dtmf(118),
    resp_account_authtoken_login(132);

    private final int value;

    vx_response_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
