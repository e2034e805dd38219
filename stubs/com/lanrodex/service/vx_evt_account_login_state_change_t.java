// Stand-in for the native voice SDK: the account_login_state_change event.
package com.lanrodex.service;

public class vx_evt_account_login_state_change_t {
    private final vx_evt_base_t base = new vx_evt_base_t(vx_event_type.evt_account_login_state_change, this);
    vx_login_state_change_state state;
    String account_handle;

    public vx_evt_base_t getBase() {
        return base;
    }

    public vx_login_state_change_state getState() {
        return state;
    }

    public String getAccount_handle() {
        return account_handle;
    }
}
