// Stand-in for the native voice SDK: the participant_updated event.
package com.lanrodex.service;

public class vx_evt_participant_updated_t {
    private final vx_evt_base_t base = new vx_evt_base_t(vx_event_type.evt_participant_updated, this);
    String session_handle;
    String sessiongroup_handle;
    String participant_uri;
    int active_media;
    double energy;
    int is_moderator_muted;
    int is_moderator_text_muted;
    int is_muted_for_me;
    int is_speaking;
    int is_text_muted_for_me;
    int volume;
    vx_participant_type type;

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

    public int getActive_media() {
        return active_media;
    }

    public double getEnergy() {
        return energy;
    }

    public int getIs_moderator_muted() {
        return is_moderator_muted;
    }

    public int getIs_moderator_text_muted() {
        return is_moderator_text_muted;
    }

    public int getIs_muted_for_me() {
        return is_muted_for_me;
    }

    public int getIs_speaking() {
        return is_speaking;
    }

    public int getIs_text_muted_for_me() {
        return is_text_muted_for_me;
    }

    public int getVolume() {
        return volume;
    }

    public vx_participant_type getType() {
        return type;
    }
}
