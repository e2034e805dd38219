// Stand-in for the native voice SDK: connector modes.
package com.lanrodex.service;

public enum vx_connector_mode {
    connector_mode_normal(0);

    private final int value;

    vx_connector_mode(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
