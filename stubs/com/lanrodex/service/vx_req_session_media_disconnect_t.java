// Stand-in for the native voice SDK: the session_media_disconnect request.
package com.lanrodex.service;

public class vx_req_session_media_disconnect_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    String session_handle;
    String sessiongroup_handle;
    vx_termination_status termination_status;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setSession_handle(String value) {
        session_handle = value;
    }

    public String getSession_handle() {
        return session_handle;
    }

    public void setSessiongroup_handle(String value) {
        sessiongroup_handle = value;
    }

    public String getSessiongroup_handle() {
        return sessiongroup_handle;
    }

    public void setTermination_status(vx_termination_status value) {
        termination_status = value;
    }
}
