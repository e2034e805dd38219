// Stand-in for the native voice SDK: the account_logout request.
package com.lanrodex.service;

public class vx_req_account_logout_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    String account_handle;
    String logout_reason;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setAccount_handle(String value) {
        account_handle = value;
    }

    public void setLogout_reason(String value) {
        logout_reason = value;
    }
}
