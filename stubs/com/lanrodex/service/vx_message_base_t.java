// Stand-in for the native voice SDK: the header every request, response and event carries.
package com.lanrodex.service;

public class vx_message_base_t {
    private final vx_message_type type;
    /** The whole request, response or event this header belongs to (what the converters return). */
    final Object body;

    vx_message_base_t(vx_message_type type, Object body) {
        this.type = type;
        this.body = body;
    }

    public vx_message_type getType() {
        return type;
    }
}
