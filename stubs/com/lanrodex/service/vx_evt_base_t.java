// Stand-in for the native voice SDK: the common part of an event.
package com.lanrodex.service;

public class vx_evt_base_t extends vx_message_base_t {
    final vx_event_type subtype;

    vx_evt_base_t(vx_event_type subtype, Object body) {
        super(vx_message_type.msg_event, body);
        this.subtype = subtype;
    }

    public String getExtended_status_info() {
        return "";
    }
}
