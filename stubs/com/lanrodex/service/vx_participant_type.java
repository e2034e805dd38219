// Stand-in for the native voice SDK: participant types.
package com.lanrodex.service;

public enum vx_participant_type {
    participant_user(0);

    private final int value;

    vx_participant_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
