// Stand-in for the native voice SDK: the sessiongroup_set_tx_session request.
package com.lanrodex.service;

public class vx_req_sessiongroup_set_tx_session_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    String session_handle;
    String sessiongroup_handle;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setSession_handle(String value) {
        session_handle = value;
    }

    public void setSessiongroup_handle(String value) {
        sessiongroup_handle = value;
    }
}
