package com.lanrodex.bobsled.sdk.model;

import com.lanrodex.bobsled.sdk.VoipStateTypes.VoipState;
import com.lanrodex.bobsled.util.SDKErrorCodes;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * An SDK error as it happened: the error and the VoIP state at that moment. An error dialog takes
 * its title from the error's class (connection, call, account or authentication issue) and its
 * message from the error itself.
 */
@Immutable
public class SDKErrorSnapshot {
    private final SDKErrorCodes.SDKError error;
    private final VoipState voipState;
    private final long timestamp;

    public SDKErrorSnapshot(@Nonnull SDKErrorCodes.SDKError error, VoipState voipState) {
        this.error = error;
        this.voipState = voipState;
        this.timestamp = System.currentTimeMillis();
    }

    public SDKErrorCodes.SDKError getError() {
        return error;
    }

    /**
     * String resource naming the kind of issue, or 0 when the error has no class.
     */
    public int getErrorContextMessageId() {
        SDKErrorCodes.SDKErrorClass errorClass = error.getErrorClass();
        return (errorClass != null) ? errorClass.getMessageResourceId() : 0;
    }

    @Override
    public String toString() {
        return "SDKErrorSnapshot: " + error + " in " + voipState + " at " + timestamp;
    }
}
