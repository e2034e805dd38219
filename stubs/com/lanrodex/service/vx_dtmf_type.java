// Stand-in for the native voice SDK: DTMF digits.
package com.lanrodex.service;

public enum vx_dtmf_type {
    dtmf_0(0),
    dtmf_1(1),
    dtmf_2(2),
    dtmf_3(3),
    dtmf_4(4),
    dtmf_5(5),
    dtmf_6(6),
    dtmf_7(7),
    dtmf_8(8),
    dtmf_9(9),
    dtmf_pound(10),
    dtmf_star(11);

    private final int value;

    vx_dtmf_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
