// Stand-in for the native voice SDK: the sessiongroup_added event.
package com.lanrodex.service;

public class vx_evt_sessiongroup_added_t {
    private final vx_evt_base_t base = new vx_evt_base_t(vx_event_type.evt_sessiongroup_added, this);
    String account_handle;
    String sessiongroup_handle;
    String alias_username;

    public vx_evt_base_t getBase() {
        return base;
    }

    public String getAccount_handle() {
        return account_handle;
    }

    public String getSessiongroup_handle() {
        return sessiongroup_handle;
    }

    public String getAlias_username() {
        return alias_username;
    }
}
