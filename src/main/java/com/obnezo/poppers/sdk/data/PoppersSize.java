/*
 * Lists five sizes, each holding the same string Gson uses as its name, so getValue output and the
 * JSON form agree.
 */
package com.obnezo.poppers.sdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.EnumSet;

public enum PoppersSize {
    @SerializedName("small")
    SMALL("small"),
    @SerializedName("large")
    LARGE("large"),
    @SerializedName("full_screen")
    FULLSCREEN("full_screen"),
    @SerializedName("full_screen_landscape")
    FULLSCREEN_LANDSCAPE("full_screen_landscape"),
    @SerializedName("none")
    NONE("none");

    private String value;

    private PoppersSize(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * Compares against each constant's value, not its Java name. So "full_screen" gives
     * FULLSCREEN, while "FULLSCREEN" gives null.
     */
    public static PoppersSize getSize(String value) {
        for (PoppersSize size : EnumSet.allOf(PoppersSize.class)) {
            if (size.getValue().equals(value)) {
                return size;
            }
        }

        return null;
    }
}
