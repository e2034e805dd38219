// Stand-in for the native voice SDK: the connector_create request.
package com.lanrodex.service;

public class vx_req_connector_create_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    vx_connector_mode mode;
    String acct_mgmt_server;
    int minimum_port;
    int maximum_port;
    String client_name;
    vx_session_handle_type session_handle_type;
    String application;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setMode(vx_connector_mode value) {
        mode = value;
    }

    public void setAcct_mgmt_server(String value) {
        acct_mgmt_server = value;
    }

    public void setMinimum_port(int value) {
        minimum_port = value;
    }

    public void setMaximum_port(int value) {
        maximum_port = value;
    }

    public void setClient_name(String value) {
        client_name = value;
    }

    public void setSession_handle_type(vx_session_handle_type value) {
        session_handle_type = value;
    }

    public void setApplication(String value) {
        application = value;
    }
}
