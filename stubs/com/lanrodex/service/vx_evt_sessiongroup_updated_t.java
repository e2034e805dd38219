// Stand-in for the native voice SDK: the sessiongroup_updated event.
package com.lanrodex.service;

public class vx_evt_sessiongroup_updated_t {
    private final vx_evt_base_t base = new vx_evt_base_t(vx_event_type.evt_sessiongroup_updated, this);
    String sessiongroup_handle;

    public vx_evt_base_t getBase() {
        return base;
    }

    public String getSessiongroup_handle() {
        return sessiongroup_handle;
    }
}
