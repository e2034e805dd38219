// Stand-in for the native voice SDK: the sessiongroup_create request.
package com.lanrodex.service;

public class vx_req_sessiongroup_create_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    String alias_username;
    String account_handle;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setAlias_username(String value) {
        alias_username = value;
    }

    public void setAccount_handle(String value) {
        account_handle = value;
    }
}
