/*
 * Holds one participant's identity and media state. The constructor copies identity fields from a
 * participant-added event, and updateWithEvent later overwrites the media fields from
 * participant-updated events. SDKObjectModel.addNewParticipant uses sessionHandle and
 * sessionGroupHandle to find the session to store the participant in, and SDKSession keys its
 * participant table by uri. toStringBuffer writes every field as a labelled line for the
 * model-state dump.
 */
package com.lanrodex.bobsled.sdk.model;

import com.lanrodex.service.vx_evt_participant_added_t;
import com.lanrodex.service.vx_evt_participant_updated_t;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class SDKParticipant {
	private String accountName;
	private String displayName;
	private ParticipantType participantType;
	private String aliasUsername;
	private String sessionHandle;
	private String sessionGroupHandle;
	private boolean isModeratorMuted;

	// media state from participant updated event
	private boolean isSpeaking;
	private int volume;
	private double energy;
	private ActiveMediaType activeMedia;
	private boolean isMutedForMe;
	private boolean isTextMutedForMe;
	private boolean isModeratorTextMuted;
	/**
	 * Starts empty with capacity 1. Neither the constructor nor updateWithEvent fills it, so it
	 * changes only through setDiagnosticStates or through edits to the set that
	 * getDiagnosticStates returns, which is the field itself.
	 */
	private Set<Integer> diagnosticStates = new HashSet<Integer>(1);
	private  String uri;

	/**
	 * Copies identity and location fields only, converting the event's int type through
	 * ParticipantType.fromInt. The media fields keep Java defaults (false, 0, 0.0 and null
	 * activeMedia) until updateWithEvent runs.
	 */
	public SDKParticipant(vx_evt_participant_added_t p_add){
		accountName = p_add.getAccount_name();
		displayName = p_add.getDisplay_name();
		participantType = ParticipantType.fromInt(p_add.getParticipant_type());
		aliasUsername = p_add.getAlias_username();
		sessionHandle = p_add.getSession_handle();
		sessionGroupHandle = p_add.getSessiongroup_handle();
		uri = p_add.getParticipant_uri();
	}

	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	public String getAccountName() {
		return accountName;
	}
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public ParticipantType getParticipantType() {
		return participantType;
	}	
	public void setParticipantType(ParticipantType participantType) {
		this.participantType = participantType;
	}
	public String getAliasUsername() {
		return aliasUsername;
	}	
	public void setAliasUsername(String aliasUsername) {
		this.aliasUsername = aliasUsername;
	}
	public boolean isModeratorMuted() {
		return isModeratorMuted;
	}
	public void setModeratorMuted(boolean isModeratorMuted) {
		this.isModeratorMuted = isModeratorMuted;
	}
	public boolean isSpeaking() {
		return isSpeaking;
	}	
	public void setSpeaking(boolean isSpeaking) {
		this.isSpeaking = isSpeaking;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
	public double getEnergy() {
		return energy;
	}

	public void setEnergy(double energy) {
		this.energy = energy;
	}
	public ActiveMediaType getActiveMedia() {
		return activeMedia;
	}
	public void setActiveMedia(ActiveMediaType activeMedia) {
		this.activeMedia = activeMedia;
	}
	public boolean isMutedForMe() {
		return isMutedForMe;
	}
	public void setMutedForMe(boolean isMutedForMe) {
		this.isMutedForMe = isMutedForMe;
	}
	public boolean isTextMutedForMe() {
		return isTextMutedForMe;
	}
	public void setTextMutedForMe(boolean isTextMutedForMe) {
		this.isTextMutedForMe = isTextMutedForMe;
	}
	public boolean isModeratorTextMuted() {
		return isModeratorTextMuted;
	}
	public void setModeratorTextMuted(boolean isModeratorTextMuted) {
		this.isModeratorTextMuted = isModeratorTextMuted;
	}
	public Set<Integer> getDiagnosticStates() {
		return diagnosticStates;
	}
	public void setDiagnosticStates(Set<Integer> diagnosticStates) {
		this.diagnosticStates = diagnosticStates;
	}
	public String getSessionHandle() {
		return sessionHandle;
	}
	public void setSessionHandle(String h) {
		sessionHandle = h;
	}
	public String getSessionGroupHandle() {
		return sessionGroupHandle;
	}	
	public void setSessionGroupHandle(String h) {
		sessionGroupHandle = h;
	}
	/**
	 * Each int flag becomes true only when it is greater than zero, so 1 gives true and 0 or -1
	 * give false. The type arrives as an object whose swigValue int is mapped through
	 * ParticipantType.fromInt. Names, alias, handles and diagnosticStates are left as they are.
	 */
	public void updateWithEvent(vx_evt_participant_updated_t p) {
		activeMedia = ActiveMediaType.fromInt(p.getActive_media());
		energy = p.getEnergy();
		isModeratorMuted = p.getIs_moderator_muted() > 0;
		isModeratorTextMuted = p.getIs_moderator_text_muted() > 0;
		isMutedForMe = p.getIs_muted_for_me() > 0;
		isSpeaking = p.getIs_speaking() > 0;
		isTextMutedForMe = p.getIs_text_muted_for_me() > 0;
		// SDKSession stores participants under their uri at the time addReplaceParticipant is
		// called, so a lookup by a new uri written here succeeds only after the participant is
		// added again.
		uri = p.getParticipant_uri();
		participantType = ParticipantType.fromInt(p.getType().swigValue());
		volume = p.getVolume();

	}
	public void toStringBuffer(StringBuffer buf) {
		buf.append("PARTICIPANT").append('\n');
		buf.append("S_Handle: ").append(sessionHandle).append('\n');
		buf.append("G_Handle: ").append(sessionGroupHandle).append('\n');
		buf.append("Uri: ").append(uri).append('\n');
		buf.append("accountName: ").append(accountName).append('\n');
		buf.append("aliasUsername: ").append(aliasUsername).append('\n');
		// activeMedia is null until updateWithEvent runs, so both enum fields print as empty text
		// when null instead of having toString called on them.
		buf.append("activeMedia: ").append((activeMedia == null) ? "" : activeMedia.toString()).append('\n');
		buf.append("displayName: ").append(displayName).append('\n');
		buf.append("energy: ").append(energy).append('\n');
		buf.append("isModeratorMuted: ").append(isModeratorMuted).append('\n');
		buf.append("isModeratorTextMuted: ").append(isModeratorTextMuted).append('\n');
		buf.append("isMutedForMe: ").append(isMutedForMe).append('\n');
		buf.append("isSpeaking: ").append(isSpeaking).append('\n');
		buf.append("isTextMutedForMe: ").append(isTextMutedForMe).append('\n');
		buf.append("volume: ").append(volume).append('\n');
		buf.append("diagnosticStates: ").append(diagnosticStates).append('\n');
		buf.append("participantType: ").append((participantType == null) ? "" : participantType.toString()).append('\n');	
	}
}
