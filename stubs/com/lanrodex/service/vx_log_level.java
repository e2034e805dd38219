// Stand-in for the native voice SDK: log levels (a handler gets the lines at its level and below).
package com.lanrodex.service;

public enum vx_log_level {
    log_warning(1),
    log_trace(4);

    private final int value;

    vx_log_level(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
