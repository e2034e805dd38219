// Stand-in for the native voice SDK: the session_added event.
package com.lanrodex.service;

public class vx_evt_session_added_t {
    private final vx_evt_base_t base = new vx_evt_base_t(vx_event_type.evt_session_added, this);
    String session_handle;
    String sessiongroup_handle;
    int incoming;
    int is_channel;
    String uri;
    String alias_username;

    public vx_evt_base_t getBase() {
        return base;
    }

    public String getSession_handle() {
        return session_handle;
    }

    public String getSessiongroup_handle() {
        return sessiongroup_handle;
    }

    public int getIncoming() {
        return incoming;
    }

    public int getIs_channel() {
        return is_channel;
    }

    public String getUri() {
        return uri;
    }

    public String getAlias_username() {
        return alias_username;
    }
}
