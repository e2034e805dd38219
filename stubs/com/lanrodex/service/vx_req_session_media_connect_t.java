// Stand-in for the native voice SDK: the session_media_connect request.
package com.lanrodex.service;

public class vx_req_session_media_connect_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    String session_handle;
    String sessiongroup_handle;
    int session_font_id;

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

    public void setSession_font_id(int value) {
        session_font_id = value;
    }
}
