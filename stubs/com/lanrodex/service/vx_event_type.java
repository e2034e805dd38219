// Stand-in for the native voice SDK: event subtypes (numbers as in util/SDKConstants).
package com.lanrodex.service;

public enum vx_event_type {
    evt_none(0),
    evt_account_login_state_change(2),
    evt_media_stream_updated(20),
    evt_sessiongroup_added(22),
    evt_sessiongroup_removed(23),
    evt_session_added(24),
    evt_session_removed(25),
    evt_participant_added(26),
    evt_participant_removed(27),
    evt_participant_updated(28),
    evt_session_updated(31),
    evt_sessiongroup_updated(32);

    private final int value;

    vx_event_type(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
