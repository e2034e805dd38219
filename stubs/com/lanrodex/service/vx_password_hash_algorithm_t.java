// Stand-in for the native voice SDK: password hash algorithms.
package com.lanrodex.service;

public enum vx_password_hash_algorithm_t {
    password_hash_algorithm_cleartext(0);

    private final int value;

    vx_password_hash_algorithm_t(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
