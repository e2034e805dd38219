// Stand-in for the native voice SDK: media stream states.
package com.lanrodex.service;

public enum vx_session_media_state {
    session_media_none(0),
    session_media_disconnected(1),
    session_media_connected(2),
    session_media_ringing(3),
    session_media_hold(4),
    session_media_refer(5),
    session_media_connecting(6),
    session_media_disconnecting(7);

    private final int value;

    vx_session_media_state(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
