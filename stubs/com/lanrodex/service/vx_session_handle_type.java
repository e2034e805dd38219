// Stand-in for the native voice SDK: session handle formats.
package com.lanrodex.service;

public enum vx_session_handle_type {
    session_handle_type_legacy(0);

    private final int value;

    vx_session_handle_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
