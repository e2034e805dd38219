// Stand-in for the native voice SDK: account login states.
package com.lanrodex.service;

public enum vx_login_state_change_state {
    login_state_logged_out(0),
    login_state_logged_in(1);

    private final int value;

    vx_login_state_change_state(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
