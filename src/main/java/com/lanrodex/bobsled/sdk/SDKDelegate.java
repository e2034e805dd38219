package com.lanrodex.bobsled.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanrodex.bobsled.sdk.model.SDKErrorSnapshot;
import com.lanrodex.bobsled.service.SDKRecoveryManager;
import com.lanrodex.bobsled.util.SDKErrorCodes;

/**
 * Process-wide singleton holding the VoIP state, the SDK entry points and the last error.
 * mainThreadDispatch is a no-argument Handler, so it binds to the Looper of the thread that first
 * calls getInstance().
 */
public class SDKDelegate {
    public static SDKDelegate    minstance;

    // the way that sub-components communicate with each other
    public Handler               mainThreadDispatch  = new Handler() {
                                                         @Override
                                                         public void handleMessage(Message msg) {
                                                             // messages are not processed here
                                                         }
                                                     };

    // context to our state machine for VoIP
    public SDKState              state               = new SDKState();

    // entry point for us to interact with the SDK for connector control
    public VoipSDKManager        api                 = new VoipSDKManager();

    // entry point for us to interact with the SDK for recovery management
    public SDKRecoveryManager    recoveryApi         = new SDKRecoveryManager();

    // error info from the last failed VoIP call
    private SDKErrorSnapshot     mLastError;


    private SDKDelegate() {

    }

    /**
     * Creates the instance on the first call, with no locking.
     */
    public static SDKDelegate getInstance() {
        if (minstance == null) {
            minstance = new SDKDelegate();
        }
        return (minstance);
    }

    /**
     * Replaces api.voip_ringer on every call; the ringer keeps ctx for later MediaPlayer creation.
     */
    public void initialize(Context ctx) {
        // create the ringer
        api.voip_ringer = new VoipRinger(ctx);
    }

    public SDKErrorSnapshot getLastError()
    {
        return mLastError;
    }

    public void setLastError(SDKErrorSnapshot error)
    {
        mLastError = error;
    }

    public void setLastError(SDKErrorCodes.SDKError error) {
        // A null error is ignored and keeps the previous snapshot. The snapshot records the VoIP
        // state at the time of the error.
        if(error != null)
            mLastError = new SDKErrorSnapshot(error, state.getVoipState());
    }

    public void clearLastError()
    {
        mLastError = null;
    }

    /**
     * A context message id of 0 means none, so defaultId is used; with no last error defaultId is
     * always returned.
     */
    public int getReasonTitleId(int defaultId) {
        int ret = defaultId;
        if(mLastError != null) {
            int contextMessageId = mLastError.getErrorContextMessageId();
            if(contextMessageId != 0)
                ret = contextMessageId;
        }
        return ret;
    }

    public int getReasonMessageId(int defaultId)
    {
        int ret = defaultId;
        if(mLastError != null) {
            // A message resource id of 0 falls back to defaultId.
            int resId = mLastError.getError().getMessageResourceId();
            if(resId != 0)
                ret = resId;
        }
        return ret;
    }
}
