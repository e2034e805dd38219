// Stand-in for the native voice SDK: the session_removed event.
package com.lanrodex.service;

public class vx_evt_session_removed_t {
    private final vx_evt_base_t base = new vx_evt_base_t(vx_event_type.evt_session_removed, this);
    String session_handle;
    String sessiongroup_handle;

    public vx_evt_base_t getBase() {
        return base;
    }

    public String getSession_handle() {
        return session_handle;
    }

    public String getSessiongroup_handle() {
        return sessiongroup_handle;
    }
}
