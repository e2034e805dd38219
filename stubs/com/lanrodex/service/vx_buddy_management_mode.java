// Stand-in for the native voice SDK: buddy management modes.
package com.lanrodex.service;

public enum vx_buddy_management_mode {
    mode_auto_accept(0);

    private final int value;

    vx_buddy_management_mode(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
