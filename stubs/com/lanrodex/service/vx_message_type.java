// Stand-in for the native voice SDK: the kind of a message.
package com.lanrodex.service;

public enum vx_message_type {
    msg_none(0),
    msg_request(1),
    msg_response(2),
    msg_event(3);

    private final int value;

    vx_message_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
