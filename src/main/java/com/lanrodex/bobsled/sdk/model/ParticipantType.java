package com.lanrodex.bobsled.sdk.model;

/**
 * Kind of a session participant, by the SDK's participant type code.
 */
public enum ParticipantType {
    USER(0, "User"),
    MODERATOR(1, "Moderator"),
    OWNER(2, "Owner");

    private final int type;
    public int toInt() {
        return type;
    }
    private final String strType;
    @Override
    public String toString() {
        return strType;
    }

    ParticipantType(int type, String strType) {
        this.type = type;
        this.strType = strType;
    }
    /**
     * Any code outside 0 to 2 throws IllegalArgumentException.
     */
    public static ParticipantType fromInt(int type) {
        for (ParticipantType enumType : ParticipantType.values()) {
            if (enumType.toInt() == type) {
                return enumType;
            }
        }
        throw new IllegalArgumentException("Unknown ParticipantType type: " + type);
    }
}
