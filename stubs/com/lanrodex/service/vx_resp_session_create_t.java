// Stand-in for the native voice SDK: the session_create response.
package com.lanrodex.service;

public class vx_resp_session_create_t {
    private final vx_resp_base_t base = new vx_resp_base_t(vx_response_type.resp_session_create, this);

    public vx_resp_base_t getBase() {
        return base;
    }
}
