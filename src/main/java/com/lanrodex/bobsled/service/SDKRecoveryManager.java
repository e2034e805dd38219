/*
 * Decides how to bring the SDK connector back. Both methods read shared state from the SDKDelegate
 * singleton and issue requests through its api object. initiateConnectorIfPossible creates a
 * connector only when a token and connectivity are present. attemptReconnectSDK tries a sequence
 * of steps and stops at the first one that applies. Each outcome is logged under one tag.
 */
package com.lanrodex.bobsled.service;

import android.content.Context;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.NetworkUtil;

public class SDKRecoveryManager
{
    private static final String TAG = "SDKRecovery";
    
    /**
     * Creates a connector only when a Facebook or Lanrodex token exists and the device is connected;
     * otherwise it logs which condition failed.
     */
    public void initiateConnectorIfPossible(Context ctx)
    {
    	String fbToken = null;
		FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        if (account != null)
        {
        	fbToken = account.getToken();
        }
        // The Lanrodex token is read from SDK state, while the Facebook token comes from the
        // primary account, so either one alone is enough to proceed.
        String vxToken = SDKDelegate.getInstance().state.getLanrodexToken();
        boolean hasConnectivity = NetworkUtil.hasConnectivity();
        
        // if there is a fbToken or a vxToken and we're connected, create the connector.
        if((fbToken != null || vxToken != null) && hasConnectivity)
        {
            // A negative return means the create request could not be issued; zero or more means
            // it was issued.
            int ret = SDKDelegate.getInstance().api.createConnector("https://sdk.connector.example/api2");
            if(ret >= 0)
            {
                Log.i(TAG, "Recreating connector after shutdown");
            }
            else
            {
                Log.i(TAG, "Error issuing connector create request: " + ret);
            }
        }
        else
        {
            // Each token is shown only as "set" or null, so the token values never reach the log.
            Log.i(TAG, "Not recreating connector " +
                       "fbToken: " + (fbToken != null ? "set" : null) + " " +
                       "vxToken: " + (vxToken != null ? "set" : null) + " " +
                       "connected: " + hasConnectivity);
        }
    	
    }
    
	/**
	 * Escalates through three steps: a VoIP logout, then a connector shutdown, then a fresh
	 * connector create. Only the first step that succeeds runs.
	 */
	public void attemptReconnectSDK() {

		SDKDelegate.getInstance().state.LogState();
		// A non-negative result means logout was started. The later branches are skipped in that
		// case.
		if (SDKDelegate.getInstance().api.tryVoipLogout() >= 0) {
			Log.i(TAG, "logout initiated to reconnect SDK");
		} else if (SDKDelegate.getInstance().api.shutDownConnector()) {
			Log.i(TAG, "connector shutdown initiated to reconnect SDK");
		} else if (SDKDelegate.getInstance().state.mSdkModel
				.findConnectorShuttingDown() == null
				&& SDKDelegate.getInstance().state.mSdkModel.pendingConnectorHandle == null
				&& !SDKDelegate.getInstance().state.mSdkModel.connectorRequestUnanswered) {
			// This is reached only when no connector is shutting down, none is pending and no
			// create request is awaiting an answer. That avoids issuing a second create on top of
			// one in flight.
			SDKDelegate.getInstance().api.createConnector("https://sdk.connector.example/api2");
			Log.i(TAG, "creating new conenctor to reconnect SDK");
		} else {
			Log.i(TAG,
					"Not attempting new connector create since there is pending connector activity. pending connector ("
							+ SDKDelegate.getInstance().state.mSdkModel.pendingConnectorHandle
							+ ") awaiting connector response("
							+ SDKDelegate.getInstance().state.mSdkModel.connectorRequestUnanswered
							+ ")");
		}
	}

}
