/*
 * Holds one session group's handle and alias username, both copied from the added-event at
 * construction, plus a table of the group's sessions keyed by each session's own handle. Sessions
 * are added, replaced and removed by handle. The find methods scan that table for the first
 * session whose media stream is in a given state. Hashtable locks each single call, but a scan
 * over elements() is not atomic with later puts or removes.
 */
package com.lanrodex.bobsled.sdk.model;

import com.lanrodex.service.vx_evt_sessiongroup_added_t;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class SDKSessionGroup {
    private String handle;
    private String aliasUsername;
    /**
     * Keyed by SDKSession.getHandle(). Hashtable rejects null keys and values, which is why the
     * add and remove methods reject nulls before touching it.
     */
    private Hashtable<String, SDKSession> sessions = new  Hashtable<String, SDKSession>(1);

    /**
     * Public SDKSessionGroup constructor
     */

    public SDKSessionGroup(vx_evt_sessiongroup_added_t event) {
        handle = event.getSessiongroup_handle();
        aliasUsername = event.getAlias_username();
    }

    public String getHandle() {
        return handle;
    }
    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getAliasUsername() {
        return aliasUsername;
    }
    public void setAliasUsername(String aliasUsername) {
        this.aliasUsername = aliasUsername;
    }

    // a sessiongroup to multiple sessions mapping
    public SDKSession getSessionByHandle(String handle) {
        if (handle == null) {
            throw new IllegalArgumentException("Invalid session group handle");
        }

        return sessions.get(handle);
    }
    /**
     * Stores the session under its own handle, so a second session with the same handle replaces
     * the first instead of adding a duplicate.
     */
    public void addReplaceSession(SDKSession session) {
        if (session == null || session.getHandle() == null) {
            throw new IllegalArgumentException("Invalid session");
        }

        sessions.put(session.getHandle(), session);
    }
    /**
     * Removes whatever entry sits under this session's handle, even if it is a different
     * SDKSession object with that handle; an absent handle changes nothing.
     */
    public void removeSession(SDKSession session) {
        if (session == null || session.getHandle() == null) {
            throw new IllegalArgumentException("Invalid session");
        }
        sessions.remove(session.getHandle());
    }
    public void removeSessionByHandle(String sessionHandle) {
        if (sessionHandle == null) {
            throw new IllegalArgumentException("Invalid session group handle");
        }
        sessions.remove(sessionHandle);
    }
    public boolean hasSessions() {
        return (sessions != null && !sessions.isEmpty());
    }

    /**
     * Returns the first session, in Hashtable enumeration order (not insertion order), whose media
     * stream reports isInCall. Sessions without a media stream are skipped, and null means none
     * matched. The next three finders use the same scan with a different stream test.
     */
    public SDKSession findSessionWithActiveMediaStream() {
        Enumeration<SDKSession> e = sessions.elements();
        while (e.hasMoreElements()) {
            SDKSession session = e.nextElement();
            if (session == null) {
                break;
            }
            SDKMediaStream stream = session.getMediaStream();
            if (stream == null) {
                continue;
            }
            if (stream.isInCall()) {
                return session;
            }
        }

        return null;
    }

    public SDKSession findSessionWithDisconnectedMediaStream() {
        Enumeration<SDKSession> e = sessions.elements();
        while (e.hasMoreElements()) {
            SDKSession session = e.nextElement();
            if (session == null) {
                break;
            }
            SDKMediaStream stream = session.getMediaStream();
            if (stream == null) {
                continue;
            }
            if (stream.isDisconnected()) {
                return session;
            }
        }

        return null;
    }
    public SDKSession findSessionWithIncomingMediaStream() {
        Enumeration<SDKSession> e = sessions.elements();
        while (e.hasMoreElements()) {
            SDKSession session = e.nextElement();
            if (session == null) {
                break;
            }
            SDKMediaStream stream = session.getMediaStream();
            if (stream == null) {
                continue;
            }
            if (stream.isIncoming()) {
                return session;
            }
        }

        return null;
    }
    public SDKSession findSessionWithAlienMediaStream() {
        Enumeration<SDKSession> e = sessions.elements();
        while (e.hasMoreElements()) {
            SDKSession session = e.nextElement();
            if (session == null) {
                break;
            }
            SDKMediaStream stream = session.getMediaStream();
            if (stream == null) {
                continue;
            }
            if (stream.isAlienStream()) {
                return session;
            }
        }

        return null;
    }

    /**
     * Unlike the session finders above, this returns the matching media stream itself, not the
     * session that owns it.
     */
    public SDKMediaStream findDisconnectingMediaStream() {
        Enumeration<SDKSession> e = sessions.elements();
        while (e.hasMoreElements()) {
            SDKSession session = e.nextElement();
            if (session == null) {
                break;
            }
            SDKMediaStream mediaStream = session.getMediaStream();
            if (mediaStream == null) {
                continue;
            }
            if (mediaStream.isDisconnecting()) {
                return mediaStream;
            }
        }

        return null;
    }


    /**
     * A null handle or alias is appended as the text "null"; each session's own dump is followed
     * by two newlines.
     */
    public void toStringBuffer(StringBuffer buf) {
        buf.append("SESSIONGROUP").append('\n');
        buf.append("Handle: ").append(handle).append('\n');
        buf.append("AliasUsername: ").append(aliasUsername).append('\n');

        Enumeration<SDKSession> e = sessions.elements();
        buf.append("\n\n");
        while (e.hasMoreElements()) {
            SDKSession session = e.nextElement();
            if (session != null) {
                session.toStringBuffer(buf);
                buf.append("\n\n");
            } else {
                break;
            }
        }
    }
}
