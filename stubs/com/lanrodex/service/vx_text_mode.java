// Stand-in for the native voice SDK: text modes.
package com.lanrodex.service;

public enum vx_text_mode {
    text_mode_disabled(0);

    private final int value;

    vx_text_mode(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
