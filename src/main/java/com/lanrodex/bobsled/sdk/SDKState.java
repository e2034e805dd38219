/*
 * Holds the app-side VoIP state: the current VoipState and when it last changed, the call type and
 * call-action flags, a token with a separate validity flag, two user id and name strings, and an
 * object model with its updater. The state setters and the state predicates lock on this instance,
 * while the other fields are plain unsynchronized fields. Each query tests the current state
 * against one or more VoipState values through a private helper. Each setter goes through one
 * private writer that also stamps the time. The model lookups return null whenever the model has
 * no active account.
 */
package com.lanrodex.bobsled.sdk;

import com.lanrodex.bobsled.sdk.VoipStateTypes.VoipState;
import com.lanrodex.bobsled.sdk.model.SDKAccount;
import com.lanrodex.bobsled.sdk.model.SDKConnector;
import com.lanrodex.bobsled.sdk.model.SDKModelUpdater;
import com.lanrodex.bobsled.sdk.model.SDKObjectModel;
import com.lanrodex.bobsled.sdk.model.SDKSession;
import com.lanrodex.bobsled.util.Log;

import javax.annotation.Nullable;

public class SDKState {
    private static final String   TAG                   = "SDKModel";

    private String                mFacebookId;
    private String                mFacebookName;

    /**
     * Wall-clock milliseconds of the last setVoIPState call. It stays 0 until the first call,
     * because the constructor assigns the initial state directly.
     */
    private long                  mVoidStateTimestamp;

    private boolean               mIsCallAction         = false;
    /**
     * Starts at -1, which is neither 2 nor 3, so isCallTypePstn and isCallTypeContact both report
     * false until a type is set.
     */
    private int                   mCallType             = -1;
    private String                mLanrodexToken;
    private boolean               mLanrodexTokenValid      = false;

    private VoipState             mVoipState;

    // a set of main objects that defines our state
    public SDKObjectModel         mSdkModel;

    // our state change controller
    public SDKModelUpdater        mModelUpdater;


    /**
     * Starts in ready_state without going through setVoIPState, so nothing is logged and the
     * timestamp is not set. The updater receives the same model instance that the lookups below
     * read.
     */
    public SDKState() {
        mIsCallAction = false;
        this.mVoipState = VoipState.ready_state;
        this.mSdkModel = new SDKObjectModel();
        this.mModelUpdater = new SDKModelUpdater(mSdkModel);
    }

    public boolean isCallAction() {
        return mIsCallAction;
    }

    public void setCallAction(boolean isCallAction) {
        Log.d(TAG, "setting call action " + isCallAction);
        mIsCallAction = isCallAction;
    }

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int mCallType) {
        this.mCallType = mCallType;
    }

    public String getLanrodexToken() {
        return mLanrodexToken;
    }

    public boolean isLanrodexTokenValid() {
        return mLanrodexTokenValid;
    }

    public void setLanrodexToken(String token) {
        // Marks the token valid whatever value is passed, null included.
        mLanrodexTokenValid = true;
        mLanrodexToken = token;
    }

    /**
     * Keeps the stored token, so getLanrodexToken() still returns it after invalidation.
     */
    public void invalidateLanrodexToken() {
        mLanrodexTokenValid = false;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public void setFacebookId(String facebookId) {
        mFacebookId = facebookId;
    }

    public String getFacebookName() {
        return mFacebookName;
    }

    public void setFacebookName(String aFacebookName) {
        mFacebookName = aFacebookName;
    }

    public VoipState getVoipState() {
        // The state getter and the timestamp getter each take the lock separately, so reading one
        // and then the other can straddle a change.
        synchronized (this) {
            return mVoipState;
        }
    }

    public long getVoidStateTimestamp() {
        synchronized (this) {
            return mVoidStateTimestamp;
        }
    }

    // call types 2 and 3 are PSTN calls
    public boolean isCallTypePstn() {
        return mCallType == 2 || mCallType == 3;
    }

    public boolean isCallTypeContact() {
        // Type 3 counts as both a contact call and a PSTN call.
        return mCallType == 3;
    }

    public boolean isAttemptingCallOrVoiceMail() {
        return isVoipState(VoipState.trying_call, VoipState.trying_vmail);
    }

    public boolean isAttemptingCall() {
        return isVoipState(VoipState.trying_call);
    }
    
    public boolean isNotReceivingCall(){
      // True in answering_call or getting_call.
      return isVoipState(VoipState.answering_call,VoipState.getting_call);
    }

    public boolean isAttemptingCallButNotGiving() {
        return isAttemptingCallOrVoiceMail() && !isGivingCall();
    }
    
    public boolean isGivingCall(){
      return isVoipState(VoipState.giving_call);
    }
    
    public boolean isAttemptingVoiceMail(){
      return isVoipState(VoipState.trying_vmail);
    }
    
    public boolean isAttemptingNonPSTNCall(){
      // The call-action flag and the call type are read without the lock. Example: with the flag
      // true, type -1 and state giving_call, this returns true; with type 2 in the same state, it
      // returns false.
      return mIsCallAction && !isCallTypePstn() && isVoipState(VoipState.trying_call,VoipState.giving_call);
    }

    public boolean isConnectingCall() {
        return isVoipState(VoipState.connecting_call);
    }

    public boolean isInCall() {
        return isVoipState(VoipState.in_call);
    }

    public boolean isVoipReadyState() {
        return isVoipState(VoipState.ready_state);
    }
    public boolean isGettingCall(){
      return isVoipState(VoipState.getting_call);
    }
    
    public boolean isAnsweringCall(){
      return isVoipState(VoipState.answering_call);
    } 
    public boolean isInVoicemailCall(){
      return isVoipState(VoipState.in_vmail_call);
    }

    public boolean isCallEnded(){
        return isVoipState(VoipState.call_ended);
    }


    public void setVoipReady() {
        setVoIPState(VoipState.ready_state);
    }

    public void setVoipInCall() {
        setVoIPState(VoipState.in_call);
    }

    public void setVoipCallEnded() {
        setVoIPState(VoipState.call_ended);
    }
    public void setVoipTryingCall() {
        setVoIPState(VoipState.trying_call);

    }
    public void setVoipGivingCall() {
        setVoIPState(VoipState.giving_call);

    }

    public void setVoipTryingVMail() {
        setVoIPState(VoipState.trying_vmail);

    }

    public void setVoipEndingCall() {
        setVoIPState(VoipState.ending_call);
    }

    public void setVoipInVmailCall() {
        setVoIPState(VoipState.in_vmail_call);
    }

    public void setVoipConnectingCall() {
        setVoIPState(VoipState.connecting_call);
    }
    
    public void setVoipGettingCall(){
      setVoIPState(VoipState.getting_call);
    }

    public void setVoipAnsweringCall() {
      setVoIPState(VoipState.answering_call);
    }
    
    
    /// private helpers
    private boolean isVoipState(VoipState state) {
        // Java picks this fixed-arity overload for one-argument calls; the varargs form below
        // handles two or more.
        synchronized (this) {
            return mVoipState == state;
        }
    }

    private boolean isVoipState(VoipState... states) {
        // Scans all given states under a single lock; an empty argument list returns false.
        synchronized (this) {
            for (VoipState state : states) {
                if (state == mVoipState) {
                    return true;
                }
            }
            return false;
        }
    }

    private void setVoIPState(VoipState state) {
        // The state and the timestamp change together under the lock, and the log line runs after
        // the lock is released.
        synchronized (this) {
            mVoipState = state;
            this.mVoidStateTimestamp = System.currentTimeMillis();
        }
        Log.d(TAG, "VoipState set to: " + state);
    }

    @Nullable
    public String getActiveAccountHandle() {
        // Null when the model has no active account.
        SDKAccount account = mSdkModel.getActiveAccount();
        return account != null ? account.getHandle() : null;
    }
    
    @Nullable
    public String getActiveConnectionHandle() {
        SDKConnector connector = mSdkModel.getActiveSDKConnection();
        return connector != null ? connector.getHandle() : null;
    }

    @Nullable
    public SDKSession getSessionForActiveCall() {
        SDKAccount account = mSdkModel.getActiveAccount();
        return account != null ? account.findActiveCallSession() : null;
    }

    @Nullable
    public SDKSession getSessionForIncomingCall() {
        SDKAccount account = mSdkModel.getActiveAccount();
        return account != null ? account.findAlienCallSession() : null;
    }
    
    @Nullable
    public SDKSession getSessionForDisconnectedMediaStream() {
        SDKAccount account = mSdkModel.getActiveAccount();
        return account != null ? account.findSessionWithDisconnectedMediaStream()  : null;
    }

    public boolean isLoggedIn(){
     return mSdkModel.getActiveAccount() != null;
    }
    
    public boolean hasActiveVoIPCall() {
        // Asks the singleton delegate's state, not this instance, whether the active account has a
        // call session.
        return SDKDelegate.getInstance().state.getSessionForActiveCall() != null;
    }

    public void logVoIPState() {
        Log.d(TAG, "VoipState : " + mVoipState);
    }

    public String getSerializedModelState() {
        // Returns the model's toString text; LogState logs the same text at info level.
        return mSdkModel.toString();
    }

    public void LogState() {
        Log.i(TAG, "dumping sdk state: \n" + mSdkModel.toString());
    }

}
