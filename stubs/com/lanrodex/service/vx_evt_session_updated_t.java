// Stand-in for the native voice SDK: the session_updated event.
package com.lanrodex.service;

public class vx_evt_session_updated_t {
    private final vx_evt_base_t base = new vx_evt_base_t(vx_event_type.evt_session_updated, this);
    String session_handle;
    String sessiongroup_handle;
    int is_muted;
    int is_text_muted;
    int transmit_enabled;
    String uri;
    int volume;

    public vx_evt_base_t getBase() {
        return base;
    }

    public String getSession_handle() {
        return session_handle;
    }

    public String getSessiongroup_handle() {
        return sessiongroup_handle;
    }

    public int getIs_muted() {
        return is_muted;
    }

    public int getIs_text_muted() {
        return is_text_muted;
    }

    public int getTransmit_enabled() {
        return transmit_enabled;
    }

    public String getUri() {
        return uri;
    }

    public int getVolume() {
        return volume;
    }
}
