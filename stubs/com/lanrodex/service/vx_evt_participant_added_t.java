// Stand-in for the native voice SDK: the participant_added event.
package com.lanrodex.service;

public class vx_evt_participant_added_t {
    private final vx_evt_base_t base = new vx_evt_base_t(vx_event_type.evt_participant_added, this);
    String session_handle;
    String sessiongroup_handle;
    String participant_uri;
    String account_name;
    String display_name;
    int participant_type;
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

    public String getParticipant_uri() {
        return participant_uri;
    }

    public String getAccount_name() {
        return account_name;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public int getParticipant_type() {
        return participant_type;
    }

    public String getAlias_username() {
        return alias_username;
    }
}
