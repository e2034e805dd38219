/*
 * Names three kinds of content, each tied to a wire string that matches its Gson name. It offers a
 * lookup from that string and a content-type string for each kind.
 */
package com.obnezo.poppers.sdk.data;

import com.google.gson.annotations.SerializedName;

import java.util.EnumSet;

public enum PoppersMessagePlaceholderType {
	//User text 
    @SerializedName("message")
    MESSAGE("message"),
    //Poppers App.
    @SerializedName("popper")
    POPPER("popper"),
    //Message attachment
    @SerializedName("attachment")
    ATTACHMENT("attachment");
    
    private String value;

    private PoppersMessagePlaceholderType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * Scans in declaration order. An unknown string or null returns null.
     */
    public static PoppersMessagePlaceholderType getType(String value) {
        for (PoppersMessagePlaceholderType type : EnumSet.allOf(PoppersMessagePlaceholderType.class)) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }

        return null;
    }

    /**
     * ATTACHMENT maps to image/jpg and POPPER to its own JSON type string.
     */
    public final String getContentType() {
        String contentType;
        switch (this) {
            case ATTACHMENT:
                contentType = "image/jpg";
                break;
            case POPPER:
                contentType = "x-idtm/json;type=popper";
                break;
            // Only MESSAGE reaches this default, which gives text/plain.
            default:
                contentType = "text/plain";
                break;
        }

        return contentType;
    }
}
