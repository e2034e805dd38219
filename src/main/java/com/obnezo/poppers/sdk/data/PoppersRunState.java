/*
 * Lists four run states, each holding a wire string equal to its Gson serialized name, and turns
 * such a string back into a constant.
 */
package com.obnezo.poppers.sdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.EnumSet;

public enum PoppersRunState {
    @SerializedName("init")
    INIT("init"),
    @SerializedName("run")
    RUN("run"),
    @SerializedName("completed")
    COMPLETED("completed"),
    @SerializedName("expired")
    EXPIRED("expired");

    private String value;

    private PoppersRunState(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * "expired" gives EXPIRED. An unknown string or null returns null.
     */
    public static PoppersRunState getPoppersRunState(String value) {
        for (PoppersRunState state : EnumSet.allOf(PoppersRunState.class)) {
            if (state.getValue().equals(value)) {
                return state;
            }
        }

        return null;
    }
}
