// Stand-in for the native voice SDK: the account_authtoken_login response.
package com.lanrodex.service;

public class vx_resp_account_authtoken_login_t {
    private final vx_resp_base_t base = new vx_resp_base_t(vx_response_type.resp_account_authtoken_login, this);
    String account_handle;

    public vx_resp_base_t getBase() {
        return base;
    }

    public String getAccount_handle() {
        return account_handle;
    }
}
