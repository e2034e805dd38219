package com.lanrodex.bobsled.sdk.model;

/**
 * State of an SDK connector: READY once the SDK has created it, SHUTTING_DOWN from the shutdown
 * request until the response removes it from the model.
 */
public enum ConnectorState {
    READY(0, "Ready"),
    SHUTTING_DOWN(1, "Shutting down");

    private final int type;
    public int toInt() {
        return type;
    }
    private final String strType;
    @Override
    public String toString() {
        return strType;
    }

    ConnectorState(int type, String strType) {
        this.type = type;
        this.strType = strType;
    }
}
