// Stand-in for the native voice SDK: the connector_initiate_shutdown request.
package com.lanrodex.service;

public class vx_req_connector_initiate_shutdown_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    String client_name;
    String connector_handle;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setClient_name(String value) {
        client_name = value;
    }

    public void setConnector_handle(String value) {
        connector_handle = value;
    }

    public String getConnector_handle() {
        return connector_handle;
    }
}
