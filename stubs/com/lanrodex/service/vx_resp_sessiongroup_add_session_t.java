// Stand-in for the native voice SDK: the sessiongroup_add_session response.
package com.lanrodex.service;

public class vx_resp_sessiongroup_add_session_t {
    private final vx_resp_base_t base = new vx_resp_base_t(vx_response_type.resp_sessiongroup_add_session, this);
    String session_handle;

    public vx_resp_base_t getBase() {
        return base;
    }

    public String getSession_handle() {
        return session_handle;
    }
}
