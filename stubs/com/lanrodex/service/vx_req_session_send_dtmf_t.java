// Stand-in for the native voice SDK: the session_send_dtmf request.
package com.lanrodex.service;

public class vx_req_session_send_dtmf_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    vx_dtmf_type dtmf_type;
    String session_handle;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setDtmf_type(vx_dtmf_type value) {
        dtmf_type = value;
    }

    public void setSession_handle(String value) {
        session_handle = value;
    }
}
