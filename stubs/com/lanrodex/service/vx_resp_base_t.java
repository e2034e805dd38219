// Stand-in for the native voice SDK: the common part of a response; getMessage() is the request answered.
package com.lanrodex.service;

public class vx_resp_base_t extends vx_message_base_t {
    final vx_response_type subtype;
    int status_code;
    String status_string = "";
    String extended_status_info = "";
    private vx_message_base_t message;

    public vx_resp_base_t() {
        this(vx_response_type.resp_none, null);
    }

    vx_resp_base_t(vx_response_type subtype, Object body) {
        super(vx_message_type.msg_response, body);
        this.subtype = subtype;
    }

    public void setMessage(vx_message_base_t value) {
        message = value;
    }

    public vx_message_base_t getMessage() {
        return message;
    }

    public int getStatus_code() {
        return status_code;
    }

    /** Always 0: the request itself was well formed. */
    public int getReturn_code() {
        return 0;
    }

    public String getStatus_string() {
        return status_string;
    }

    public String getExtended_status_info() {
        return extended_status_info;
    }
}
