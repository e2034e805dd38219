// Stand-in for the native voice SDK: the connector_mute_local_mic request.
package com.lanrodex.service;

public class vx_req_connector_mute_local_mic_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    String connector_handle;
    int mute_level;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setConnector_handle(String value) {
        connector_handle = value;
    }

    public void setMute_level(int value) {
        mute_level = value;
    }
}
