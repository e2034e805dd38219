package com.lanrodex.bobsled.sdk.model;

import com.lanrodex.service.vx_evt_session_added_t;

import java.util.Date;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * What a call report needs of the last call: who called whom, its call id, the network it ran on,
 * when it was connected and how long it lasted. Made when the call's session is added; the session
 * uri is the other side, and the first other participant that joins is this side.
 */
@ThreadSafe
public class SDKCallSummary {
    private final boolean incoming;
    private String fromUri;
    private String toUri;
    private String callId;
    private String networkType;
    private Date start;
    private Date end;

    public SDKCallSummary(vx_evt_session_added_t event) {
        incoming = event.getIncoming() > 0;
        if (incoming) {
            fromUri = event.getUri();
        } else {
            toUri = event.getUri();
        }
    }

    /**
     * Fills the side of the call that the session did not name with the first participant that
     * is not the other side.
     */
    public synchronized void participantAddedWithUri(String uri) {
        if (uri == null) {
            return;
        }
        if (incoming) {
            if (toUri == null && !uri.equals(fromUri)) {
                toUri = uri;
            }
        } else {
            if (fromUri == null && !uri.equals(toUri)) {
                fromUri = uri;
            }
        }
    }

    /**
     * The media stream connected: the call starts now.
     */
    public synchronized void callBeganWithCallId(@Nullable String callId, String networkType) {
        this.callId = callId;
        this.networkType = networkType;
        start = new Date();
        end = null;
    }

    public synchronized void callEnded() {
        end = new Date();
    }

    @Nullable
    public synchronized String getCallId() {
        return callId;
    }

    @Nullable
    public synchronized String getFromUri() {
        return fromUri;
    }

    @Nullable
    public synchronized String getToUri() {
        return toUri;
    }

    @Nullable
    public synchronized String getNetworkType() {
        return networkType;
    }

    /**
     * When the call connected; null if it never did.
     */
    @Nullable
    public synchronized Date getStart() {
        return start;
    }

    /**
     * Connected time in ms, up to now while the call lasts; 0 if it never connected.
     */
    public synchronized long getDurationMS() {
        if (start == null) {
            return 0;
        }
        Date endDate = (end != null) ? end : new Date();
        return endDate.getTime() - start.getTime();
    }
}
