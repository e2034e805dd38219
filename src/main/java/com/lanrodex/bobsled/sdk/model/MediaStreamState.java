package com.lanrodex.bobsled.sdk.model;

/**
 * Media state of a session's stream. The int codes are the SDK's session media states (0 to 7,
 * the SESSION_ values of SDKConstants), so fromInt takes the value of a media stream event.
 */
public enum MediaStreamState {
    NONE(0, "None"),
    DISCONNECTED(1, "Disconnected"),
    CONNECTED(2, "Connected"),
    RINGING(3, "Ringing"),
    HOLD(4, "Hold"),
    REFER(5, "Refer"),
    CONNECTING(6, "Connecting"),
    DISCONNECTING(7, "Disconnecting");

    private final int type;
    public int toInt() {
        return type;
    }
    private final String strType;
    @Override
    public String toString() {
        return strType;
    }

    MediaStreamState(int type, String strType) {
        this.type = type;
        this.strType = strType;
    }
    /**
     * Any code outside 0 to 7 throws IllegalArgumentException.
     */
    public static MediaStreamState fromInt(int type) {
        for (MediaStreamState enumType : MediaStreamState.values()) {
            if (enumType.toInt() == type) {
                return enumType;
            }
        }
        throw new IllegalArgumentException("Unknown MediaStreamState type: " + type);
    }
}
