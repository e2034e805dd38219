/*
 * Holds the client-side view of one session's media stream: its connection state, its durable
 * media id and the call id taken from that id. Request and response handlers set the state
 * directly through setState, while updateWithEvent copies a whole media-stream-updated event into
 * the object, including the status fields and incoming flag inherited from SDKBaseStream. The
 * in-call and disconnect checks read only the stored state.
 */
package com.lanrodex.bobsled.sdk.model;

import com.lanrodex.service.vx_evt_media_stream_updated_t;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class SDKMediaStream extends SDKBaseStream {

    /**
     * Starts as NONE, so isInCall is false until a handler or event sets a state.
     */
    private MediaStreamState state = MediaStreamState.NONE;
    private String durableMediaId;
    private String callId;

    public SDKMediaStream() {
    }

    public MediaStreamState getState() {
        return state;
    }

    public void setState(MediaStreamState state) {
        this.state = state;
    }

    @Nullable
    public String getDurableMediaId() {
        return durableMediaId;
    }

    public void setDurableMediaId(@Nullable String durableMediaId) {
        this.durableMediaId = durableMediaId;
    }

    @Nullable
    public String getCallId() {
        return callId;
    }

    public void setCallId(@Nullable String callId) {
        this.callId = callId;
    }

    /**
     * True for every state other than NONE, DISCONNECTED and DISCONNECTING, so a stream still in
     * CONNECTING already counts as in a call.
     */
    public boolean isInCall() {
        return state != MediaStreamState.NONE &&
               state != MediaStreamState.DISCONNECTED &&
               state != MediaStreamState.DISCONNECTING;
    }

    public boolean isDisconnecting() {
        return state != null && state == MediaStreamState.DISCONNECTING;
    }

    public boolean isDisconnected() {
        return state != null && state == MediaStreamState.DISCONNECTED;
    }

    /**
     * Overwrites the durable media id, status code, state, status string and incoming flag from
     * the event.
     */
    public void updateWithEvent(@Nonnull vx_evt_media_stream_updated_t event) {
        durableMediaId = event.getDurable_media_id();

        if (durableMediaId != null) {
            // Splits at the first dot only, e.g. "sip.abc.42" gives callId "abc.42"; with no dot,
            // or a null id, callId keeps whatever it held before.
            int idx = durableMediaId.indexOf('.');
            if (idx > -1) {
                // assumes naming convention of durableMediaId == <proto:type>.<callId>
                callId = durableMediaId.substring(idx+1);
            }
        }
        statusCode = event.getStatus_code();
        // The event's enum is converted through its numeric SWIG value, so
        // MediaStreamState.fromInt must map the same numbers the SDK uses.
        state = MediaStreamState.fromInt(event.getState().swigValue());
        statusString = event.getStatus_string();
        incoming = (event.getIncoming() > 0);
        // alienStream is only ever set here, never cleared, so once a stream has been seen as
        // incoming it stays marked.
        if (incoming) {
            alienStream = true;
        }
    }

    @Override
    public void toStringBuffer(StringBuffer buf) {
        buf.append("SDKMEDIASTREAM").append('\n');
        super.toStringBuffer(buf);
        buf.append("callId: ").append(callId).append('\n');
        buf.append("durableMId: ").append(durableMediaId).append('\n');
        buf.append("state: ").append(state.toString()).append('\n');
    }
}
