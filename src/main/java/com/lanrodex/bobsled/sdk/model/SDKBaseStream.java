package com.lanrodex.bobsled.sdk.model;

import javax.annotation.concurrent.ThreadSafe;

/**
 * What media and text streams share: the last status the SDK reported for the stream and which way
 * it goes. A stream that once came in from the other side stays marked alien.
 */
@ThreadSafe
public abstract class SDKBaseStream {
    protected int statusCode;
    protected String statusString;
    protected boolean incoming;
    protected boolean alienStream;

    public boolean isIncoming() {
        return incoming;
    }

    /**
     * True once the stream has come in from the other side (an incoming call).
     */
    public boolean isAlienStream() {
        return alienStream;
    }

    public void toStringBuffer(StringBuffer buf) {
        buf.append("statusCode: ").append(statusCode).append('\n');
        buf.append("statusString: ").append(statusString).append('\n');
        buf.append("incoming: ").append(incoming).append('\n');
        buf.append("alienStream: ").append(alienStream).append('\n');
    }
}
