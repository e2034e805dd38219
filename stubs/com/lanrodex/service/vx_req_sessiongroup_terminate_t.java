// Stand-in for the native voice SDK: the sessiongroup_terminate request.
package com.lanrodex.service;

public class vx_req_sessiongroup_terminate_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    String sessiongroup_handle;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setSessiongroup_handle(String value) {
        sessiongroup_handle = value;
    }
}
