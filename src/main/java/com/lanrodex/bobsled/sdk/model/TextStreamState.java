/*
 * Four text stream states, each paired with an integer code and a display name returned by
 * toString. fromInt maps a code back by linear search over values(), so 2 gives CONNECTING and any
 * code outside 0–3 throws IllegalArgumentException.
 */
package com.lanrodex.bobsled.sdk.model;

public enum TextStreamState {
    DISCONNECTED(0, "Disconnected"),
    CONNECTED(1, "Connected"),
    CONNECTING(2, "Connecting"),
    DISCONNECTING(3, "Disconnecting");

    private final int type;
    public int toInt() {
        return type;
    }
    private final String strType;
    @Override
    public String toString() {
        return strType;
    }

    TextStreamState(int type, String strType) {
        this.type = type;
        this.strType = strType;
    }
    public static TextStreamState fromInt(int type) {
        for (TextStreamState enumType : TextStreamState.values()) {
            if (enumType.toInt() == type) {
                return enumType;
            }
        }
        throw new IllegalArgumentException("Unknown TextStreamState type: " + type);
    }
}
