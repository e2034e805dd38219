// Stand-in for the native voice SDK: the account_logout response.
package com.lanrodex.service;

public class vx_resp_account_logout_t {
    private final vx_resp_base_t base = new vx_resp_base_t(vx_response_type.resp_account_logout, this);

    public vx_resp_base_t getBase() {
        return base;
    }
}
