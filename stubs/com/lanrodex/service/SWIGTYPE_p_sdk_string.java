// Stand-in for the native voice SDK: an opaque SDK string (read with VxClientProxy.sdk_string_to_string).
package com.lanrodex.service;

public class SWIGTYPE_p_sdk_string {
    final String text;

    SWIGTYPE_p_sdk_string(String text) {
        this.text = text;
    }
}
