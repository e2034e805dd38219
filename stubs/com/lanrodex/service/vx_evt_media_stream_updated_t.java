// Stand-in for the native voice SDK: the media_stream_updated event.
package com.lanrodex.service;

public class vx_evt_media_stream_updated_t {
    private final vx_evt_base_t base = new vx_evt_base_t(vx_event_type.evt_media_stream_updated, this);
    String session_handle;
    String sessiongroup_handle;
    vx_session_media_state state;
    int status_code;
    String status_string;
    String durable_media_id;
    int incoming;

    public vx_evt_base_t getBase() {
        return base;
    }

    public String getSession_handle() {
        return session_handle;
    }

    public String getSessiongroup_handle() {
        return sessiongroup_handle;
    }

    public vx_session_media_state getState() {
        return state;
    }

    public int getStatus_code() {
        return status_code;
    }

    public String getStatus_string() {
        return status_string;
    }

    public String getDurable_media_id() {
        return durable_media_id;
    }

    public int getIncoming() {
        return incoming;
    }
}
