package com.lanrodex.bobsled.sdk.model;

import com.lanrodex.service.vx_evt_account_login_state_change_t;
import com.lanrodex.service.vx_resp_account_authtoken_login_t;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * An account logged in on a connector, with its session groups keyed by group handle. It counts as
 * logged in from the login state event that says so until one that says otherwise.
 */
@ThreadSafe
public class SDKAccount {
    /**
     * Value of the login state event's state for a logged in account.
     */
    private static final int LOGIN_STATE_LOGGED_IN = 1;

    private String handle;
    private String connectorHandle;
    private boolean loggedIn;
    private Hashtable<String, SDKSessionGroup> sessionGroups = new Hashtable<String, SDKSessionGroup>(1);

    public SDKAccount() {
    }

    public String getHandle() {
        return handle;
    }

    public void setConnectorHandle(String connectorHandle) {
        this.connectorHandle = connectorHandle;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Takes the handle from a login response.
     */
    public void updateWithResponse(vx_resp_account_authtoken_login_t response) {
        handle = response.getAccount_handle();
    }

    public void updateWithEvent(vx_evt_account_login_state_change_t event) {
        loggedIn = event.getState().swigValue() == LOGIN_STATE_LOGGED_IN;
    }

    /**
     * A group already stored under the same handle is replaced.
     */
    public void addReplaceSessionGroup(SDKSessionGroup group) {
        if (group == null || group.getHandle() == null) {
            throw new IllegalArgumentException("Invalid session group");
        }
        sessionGroups.put(group.getHandle(), group);
    }

    /**
     * Removes the session group with this handle.
     */
    public void removeSessionByHandle(String groupHandle) {
        if (groupHandle == null) {
            throw new IllegalArgumentException("Invalid session group handle");
        }
        sessionGroups.remove(groupHandle);
    }

    @Nullable
    public SDKSessionGroup getSessionGroupByHandle(String groupHandle) {
        if (groupHandle == null) {
            throw new IllegalArgumentException("Invalid session group handle");
        }
        return sessionGroups.get(groupHandle);
    }

    /**
     * The first session, in any group, whose media stream is in a call.
     */
    @Nullable
    public SDKSession findActiveCallSession() {
        for (Enumeration<SDKSessionGroup> e = sessionGroups.elements(); e.hasMoreElements();) {
            SDKSession session = e.nextElement().findSessionWithActiveMediaStream();
            if (session != null) {
                return session;
            }
        }
        return null;
    }

    /**
     * The first session, in any group, whose media stream came in from the other side.
     */
    @Nullable
    public SDKSession findAlienCallSession() {
        for (Enumeration<SDKSessionGroup> e = sessionGroups.elements(); e.hasMoreElements();) {
            SDKSession session = e.nextElement().findSessionWithAlienMediaStream();
            if (session != null) {
                return session;
            }
        }
        return null;
    }

    @Nullable
    public SDKSession findSessionWithDisconnectedMediaStream() {
        for (Enumeration<SDKSessionGroup> e = sessionGroups.elements(); e.hasMoreElements();) {
            SDKSession session = e.nextElement().findSessionWithDisconnectedMediaStream();
            if (session != null) {
                return session;
            }
        }
        return null;
    }

    @Nullable
    public SDKMediaStream findDisconnectingMediaStream() {
        for (Enumeration<SDKSessionGroup> e = sessionGroups.elements(); e.hasMoreElements();) {
            SDKMediaStream stream = e.nextElement().findDisconnectingMediaStream();
            if (stream != null) {
                return stream;
            }
        }
        return null;
    }

    public void toStringBuffer(StringBuffer buf) {
        buf.append("ACCOUNT").append('\n');
        buf.append("Handle: ").append(handle).append('\n');
        buf.append("C_Handle: ").append(connectorHandle).append('\n');
        buf.append("loggedIn: ").append(loggedIn).append('\n');
        buf.append("\n\n");
        for (Enumeration<SDKSessionGroup> e = sessionGroups.elements(); e.hasMoreElements();) {
            e.nextElement().toStringBuffer(buf);
            buf.append("\n\n");
        }
    }
}
