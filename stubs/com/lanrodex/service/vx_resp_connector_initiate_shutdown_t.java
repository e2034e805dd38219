// Stand-in for the native voice SDK: the connector_initiate_shutdown response.
package com.lanrodex.service;

public class vx_resp_connector_initiate_shutdown_t {
    private final vx_resp_base_t base = new vx_resp_base_t(vx_response_type.resp_connector_initiate_shutdown, this);

    public vx_resp_base_t getBase() {
        return base;
    }
}
