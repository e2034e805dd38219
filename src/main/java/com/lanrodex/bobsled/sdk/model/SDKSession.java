/*
 * Models one session built from a session-added event. The constructor fixes the handle,
 * direction, channel flag, URI and alias, derives a caller id from them, and records the creation
 * time as the start. updateWithEvent later refreshes the handle, mute flags, transmit flag, URI
 * and volume from session-updated events. Participants live in a table keyed by URI that
 * SDKObjectModel.addNewParticipant fills through addReplaceParticipant. toStringBuffer dumps the
 * session, its attached media and text streams, and then every participant.
 */
package com.lanrodex.bobsled.sdk.model;

import android.text.TextUtils;

import com.lanrodex.service.vx_evt_session_added_t;
import com.lanrodex.service.vx_evt_session_updated_t;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class SDKSession {

	private String handle;
	private boolean incoming;
	private String uri;
	private String callerId;
	private boolean isChannel;
	private String aliasUsername;
	private String sessionGroupHandle;
	private boolean isMuted;
	private boolean isTextMuted;
	private int volume;
	private boolean transmitEnabled;
	private Date start;
	private Date end;
	private Hashtable<String, SDKParticipant> participants; // Key is URI
	private SDKMediaStream mediaStream;
	private SDKTextStream textStream;

	public SDKSession(vx_evt_session_added_t event) {
		if(event == null){
			throw new IllegalArgumentException("Invalid session added event, unable to create sdk session object");
		}
		handle = event.getSession_handle();
		incoming = event.getIncoming() > 0;
		isChannel = event.getIs_channel() > 0;
		// Start is the local time at which the object is built, not a time taken from the event;
		// getDuration measures from it.
		start = new Date();
		uri = event.getUri();
		aliasUsername = event.getAlias_username();
		sessionGroupHandle = event.getSessiongroup_handle();
		participants = new Hashtable<String, SDKParticipant>(2);
		// TextUtils.isEmpty treats both null and "" as empty, so only a non-empty alias takes the
		// underscore branch.
		if(TextUtils.isEmpty(aliasUsername)){
			if(uri != null){
				// strip the 4 character scheme prefix and the host part
				String[] s = uri.split("@");
				// Example: "sip:alice@host" splits to "sip:alice", and dropping four characters
				// leaves "alice". A URI without '@' keeps the whole string, and fewer than four
				// characters before '@' make substring throw StringIndexOutOfBoundsException.
				callerId = s[0].substring(4);
			}
		} else {
			// if the alias name has an underscore in it, use what follows as
			// the caller id. otherwise use the whole thing as the caller id
			int idx = aliasUsername.indexOf('_');
			// indexOf finds the first underscore, so "team_bob" gives "bob" and "a_b_c" gives
			// "b_c"; an alias ending in '_' gives an empty caller id.
			if(idx > -1){
				callerId = aliasUsername.substring(idx + 1);
			} else {
				callerId = aliasUsername;
			}
		}
	}
	public String getHandle() {
		return handle;
	}
	public void setHandle(String handle) {
		this.handle = handle;
	}
	public boolean isIncoming() {
		return incoming;
	}
	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getCallerId() {
		return callerId;
	}
	public void setCallerId(String callerId) {
		this.callerId = callerId;
	}
	public boolean isChannel() {
		return isChannel;
	}
	public void setChannel(boolean isChannel) {
		this.isChannel = isChannel;
	}
	public String getAliasUsername() {
		return aliasUsername;
	}
	public void setAliasUsername(String aliasUsername) {
		this.aliasUsername = aliasUsername;
	}
	public boolean isMuted() {
		return isMuted;
	}
	public void setMuted(boolean isMuted) {
		this.isMuted = isMuted;
	}
	public boolean isTextMuted() {
		return isTextMuted;
	}

	public void setTextMuted(boolean isTextMuted) {
		this.isTextMuted = isTextMuted;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
	public boolean isTransmitEnabled() {
		return transmitEnabled;
	}
	public void setTransmitEnabled(boolean transmitEnabled) {
		this.transmitEnabled = transmitEnabled;
	}
	public Date getStart() {
		return start;
	}
	public void setStart(Date start) {
		this.start = start;
	}
	public Date getEnd() {
		return end;
	}
	public void setEnd(Date end) {
		this.end = end;
	}
	public SDKMediaStream getMediaStream() {
		return mediaStream;
	}
	public void setMediaStream(SDKMediaStream mediaStream) {
		this.mediaStream = mediaStream;
	}
	public SDKTextStream getTextStream() {
		return textStream;
	}
	public void setTextStream(SDKTextStream textStream) {
		this.textStream = textStream;
	}
	public String getSessionGroupHandle() {
		return sessionGroupHandle;
	}
	public void setSessionGroupHandle(String sessionGroupHandle) {
		this.sessionGroupHandle = sessionGroupHandle;
	}
	/**
	 * Also overwrites the handle from the event. Flags follow the greater-than-zero rule, so 1
	 * gives true and 0 gives false. Caller id, alias, direction, channel flag, participants and
	 * start time are kept.
	 */
	public void updateWithEvent(vx_evt_session_updated_t p) {
		handle = p.getSession_handle();
		isMuted = p.getIs_muted() > 0;
		isTextMuted = p.getIs_text_muted() > 0;
		transmitEnabled = p.getTransmit_enabled() > 0;
		uri = p.getUri();
		volume = p.getVolume();
	}
	/**
	 * Returns milliseconds from start to end, or to now while end is unset: a start at 1,000 ms
	 * and an end at 4,500 ms give 3,500. Returns 0 when start has been set to null.
	 */
	public long getDuration() {
		long d = 0l;
		if(start != null){
			Date endD = end == null ? new Date() : end;
			d = endD.getTime() - start.getTime();
		}	
		return d;
	}

	/**
	 * A null uri throws IllegalArgumentException here instead of the NullPointerException that
	 * Hashtable.get would raise; an unknown uri returns null.
	 */
	public SDKParticipant getParticipantByUri(String uri) {
		if((uri == null)){
			throw new IllegalArgumentException("Invalid uri");
		}
		return participants.get(uri);
	}

	/**
	 * Stores the participant under its current uri, replacing any participant already held for
	 * that uri.
	 */
	public void addReplaceParticipant(SDKParticipant participant) {
		if(participant == null || (participant.getUri() == null)){
			throw new IllegalArgumentException("Invalid particpant object");
		}	
		participants.put(participant.getUri(), participant);
	}

	/**
	 * Removes whatever is stored under the participant's uri, even a different object that has the
	 * same uri.
	 */
	public void removeParticipant(SDKParticipant participant) {
		if((participant == null) || (participant.getUri() == null)){
			throw new IllegalArgumentException("Invalid particpant object");
		}	
		participants.remove(participant.getUri());
	}

	public void removeParticipantByUri(String uri) {
		if((uri == null)){
			throw new IllegalArgumentException("Invalid uri");
		}
		participants.remove(uri);
	}

	public void toStringBuffer(StringBuffer buf) {
		buf.append("SESSION").append('\n');
		buf.append("Handle: ").append(handle).append('\n');
		buf.append("G_Handle: ").append(sessionGroupHandle).append('\n');
		buf.append("Uri: ").append(uri).append('\n');
		buf.append("incoming: ").append(incoming).append('\n');
		buf.append("isChannel: ").append(isChannel).append('\n');
		buf.append("isMuted: ").append(isMuted).append('\n');
		buf.append("isTextMuted: ").append(isTextMuted).append('\n');
		buf.append("transmitEnabled: ").append(transmitEnabled).append('\n');
		buf.append("AliasUsername: ").append(aliasUsername).append('\n');
		buf.append("volume: ").append(volume).append('\n');
		buf.append("start: ").append(start).append('\n');
		buf.append("end: ").append(end).append('\n');
		buf.append("duration: ").append(getDuration()).append('\n');
		buf.append('\n');
		if(mediaStream != null){
			mediaStream.toStringBuffer(buf);
		}
		buf.append('\n');
		if(textStream != null){
			textStream.toStringBuffer(buf);
		}
		SDKParticipant g;
		buf.append("\n\n");
		// Participants come out in Hashtable enumeration order, each followed by a blank line.
		for(Enumeration<SDKParticipant> e = participants.elements() ; e.hasMoreElements() ;) { 
			g = e.nextElement();
			if(g != null){
				g.toStringBuffer(buf);
				buf.append("\n\n");
			} else break;
		}	
	}
}
