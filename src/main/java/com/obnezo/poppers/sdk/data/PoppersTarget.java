/*
 * Lists four targets, each pairing a constant with the string Gson uses for it, and maps such a
 * string back to its constant.
 */
package com.obnezo.poppers.sdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.EnumSet;

public enum PoppersTarget {
    @SerializedName("conversation")
    CONVERSATION("conversation"),
    @SerializedName("drawer")
    DRAWER("drawer"),
    @SerializedName("hidden")
    HIDDEN("hidden"),
    @SerializedName("window")
    WINDOW("window");

    private String value;

    private PoppersTarget(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * The first constant in declaration order whose value equals the argument wins. So "window"
     * gives WINDOW, and anything unknown or null gives null.
     */
    public static PoppersTarget getTarget(String value) {
        for (PoppersTarget target : EnumSet.allOf(PoppersTarget.class)) {
            if (target.getValue().equals(value)) {
                return target;
            }
        }

        return null;
    }
}
