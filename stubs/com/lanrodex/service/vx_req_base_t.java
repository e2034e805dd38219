// Stand-in for the native voice SDK: the common part of a request.
package com.lanrodex.service;

public class vx_req_base_t extends vx_message_base_t {
    String cookie;

    vx_req_base_t(Object body) {
        super(vx_message_type.msg_request, body);
    }
}
