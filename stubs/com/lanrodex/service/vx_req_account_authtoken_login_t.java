// Stand-in for the native voice SDK: the account_authtoken_login request.
package com.lanrodex.service;

public class vx_req_account_authtoken_login_t {
    private final vx_req_base_t base = new vx_req_base_t(this);
    String authtoken;
    String connector_handle;
    int participant_property_frequency;
    int enable_buddies_and_presence;
    vx_text_mode enable_text;
    vx_buddy_management_mode buddy_management_mode;

    public vx_req_base_t getBase() {
        return base;
    }

    public void setAuthtoken(String value) {
        authtoken = value;
    }

    public void setConnector_handle(String value) {
        connector_handle = value;
    }

    public void setParticipant_property_frequency(int value) {
        participant_property_frequency = value;
    }

    public void setEnable_buddies_and_presence(int value) {
        enable_buddies_and_presence = value;
    }

    public void setEnable_text(vx_text_mode value) {
        enable_text = value;
    }

    public void setBuddy_management_mode(vx_buddy_management_mode value) {
        buddy_management_mode = value;
    }
}
