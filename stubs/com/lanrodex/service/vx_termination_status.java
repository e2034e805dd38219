// Stand-in for the native voice SDK: media termination statuses.
package com.lanrodex.service;

public enum vx_termination_status {
    termination_status_busy(1);

    private final int value;

    vx_termination_status(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
