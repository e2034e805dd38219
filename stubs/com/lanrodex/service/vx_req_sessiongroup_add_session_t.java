// Stand-in for the native voice SDK: the sessiongroup_add_session request.
package com.lanrodex.service;

public class vx_req_sessiongroup_add_session_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    int connect_audio;
    String sessiongroup_handle;
    vx_password_hash_algorithm_t password_hash_algorithm;
    String uri;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setConnect_audio(int value) {
        connect_audio = value;
    }

    public void setSessiongroup_handle(String value) {
        sessiongroup_handle = value;
    }

    public void setPassword_hash_algorithm(vx_password_hash_algorithm_t value) {
        password_hash_algorithm = value;
    }

    public void setUri(String value) {
        uri = value;
    }
}
