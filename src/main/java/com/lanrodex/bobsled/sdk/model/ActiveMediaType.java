package com.lanrodex.bobsled.sdk.model;

/**
 * Which media a participant has active, by the SDK's bit mask: 1 audio, 2 text.
 */
public enum ActiveMediaType {
    NONE(0, "None"),
    AUDIO(1, "Audio"),
    TEXT(2, "Text"),
    AUDIO_TEXT(3, "Audio and text");

    private final int type;
    public int toInt() {
        return type;
    }
    private final String strType;
    @Override
    public String toString() {
        return strType;
    }

    ActiveMediaType(int type, String strType) {
        this.type = type;
        this.strType = strType;
    }
    /**
     * Any code outside 0 to 3 throws IllegalArgumentException.
     */
    public static ActiveMediaType fromInt(int type) {
        for (ActiveMediaType enumType : ActiveMediaType.values()) {
            if (enumType.toInt() == type) {
                return enumType;
            }
        }
        throw new IllegalArgumentException("Unknown ActiveMediaType type: " + type);
    }
}
