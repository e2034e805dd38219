// Stand-in for the native voice SDK: the connector_create response.
package com.lanrodex.service;

public class vx_resp_connector_create_t {
    private final vx_resp_base_t base = new vx_resp_base_t(vx_response_type.resp_connector_create, this);
    String connector_handle;
    String version_id;

    public vx_resp_base_t getBase() {
        return base;
    }

    public String getConnector_handle() {
        return connector_handle;
    }

    public String getVersion_id() {
        return version_id;
    }
}
