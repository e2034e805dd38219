/*
 * Drives a native voice SDK through VxClientProxy for Android calling. Each operation builds a
 * vx_req_* struct, sets a cookie on its base and issues it with vx_issue_request, where 0 means
 * the request was issued; results arrive later through the VoipSDKMessageDelegate callbacks
 * implemented here. Shared state is split between SDKDelegate.getInstance().state (handles, token,
 * active session, call flags) and this object's fields (callee data, UI delegates, voicemail ids).
 * Login runs createConnector, then the connectorCreated callback, then loginWithAuthToken directly
 * or after ReloginTask fetches a fresh token. A call runs initiateCall, which creates a session
 * group, then nowReadyToMakeCall, which adds a session; setData must come first because both read
 * the callee through getData().
 */
package com.lanrodex.bobsled.sdk;

import android.app.Activity;
import android.os.AsyncTask;

import com.facebook.android.fbutil.VmailUrlGeneratorCallBack;
import com.facebook.chat.XMPPManager;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.sdk.model.SDKObjectModel;
import com.lanrodex.bobsled.sdk.model.SDKSession;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.Utils;
import com.lanrodex.service.SWIGTYPE_p_sdk_string;
import com.lanrodex.service.VxClientProxy;
import com.lanrodex.service.vx_buddy_management_mode;
import com.lanrodex.service.vx_connector_mode;
import com.lanrodex.service.vx_dtmf_type;
import com.lanrodex.service.vx_password_hash_algorithm_t;
import com.lanrodex.service.vx_req_account_authtoken_login_t;
import com.lanrodex.service.vx_req_account_logout_t;
import com.lanrodex.service.vx_req_base_t;
import com.lanrodex.service.vx_req_connector_create_t;
import com.lanrodex.service.vx_req_connector_initiate_shutdown_t;
import com.lanrodex.service.vx_req_connector_mute_local_mic_t;
import com.lanrodex.service.vx_req_session_media_connect_t;
import com.lanrodex.service.vx_req_session_media_disconnect_t;
import com.lanrodex.service.vx_req_session_send_dtmf_t;
import com.lanrodex.service.vx_req_sessiongroup_add_session_t;
import com.lanrodex.service.vx_req_sessiongroup_create_t;
import com.lanrodex.service.vx_req_sessiongroup_set_tx_session_t;
import com.lanrodex.service.vx_req_sessiongroup_terminate_t;
import com.lanrodex.service.vx_session_handle_type;
import com.lanrodex.service.vx_termination_status;
import com.lanrodex.service.vx_text_mode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.IllegalFormatException;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives SDK events as a VoipSDKMessageDelegate and issues requests for login, calls, voicemail,
 * mute and DTMF; many of the event callbacks below only log or do nothing.
 */
public class VoipSDKManager implements VoipSDKMessageDelegate {
	/** Class Tag */
	private static final String TAG = VoipSDKManager.class.getSimpleName();
	
	/**
	 * This member stores the latest request id value. It's value will increase
	 * as the requests are made. Make sure to use generateRequestID() to get the
	 * id for the new requests.
	 */
	private int mIdCounter = 1000;
	/**
	 * Set only by callFailOverToVoicemail and read only by getVmailURI, so a voicemail URI
	 * includes the id from the most recent failover.
	 */
	private String mDurableMediaId;

	/** The ui delegate for callers */
	private UIUpdateDelegate mIUIUpadteDelegate = null;
	/**
	 * Set only by recevingCall and released only by closeCallDialogInCalleeSide.
	 */
	private UIUpdateDelegate mIUIReceiverDelegate = null;

	/** Current friend data */
	private FriendsData mFriendsData;

	public FriendsData getData() {
		return mFriendsData;
	}

	public void setData(FriendsData data) {
		mFriendsData = data;
	}

	/**
	 * Both fields are written only by getVmailURI. endVmailProcessing uses the name as the
	 * filename parameter and skips the recording lookup while it is still null.
	 */
	public String mReturnedRecorderurl;
	public String mReturnedRecorderName;

	
	/** The ui delegate for callees */
	private UIUpdateDelegate muiDelegate = null;

	/**
	 * Assigned from outside this class. ring and mediaStreamUpdated call it without a null check,
	 * so it must be set before they run; startRinging and stopRinging check it first.
	 */
	public VoipRinger voip_ringer;

	/**
	 * Use this method to join the request_id's param to login and to access the
	 * session from the events.
	 * 
	 * @return A unique request/session id value
	 */
	private String generateRequestID() {
		// The counter is incremented before it is converted, so the first id is "1001", the next
		// is "1002", and so on. Only login and tryVoipLogout use these ids; the other requests use
		// UUID cookies.
		mIdCounter++;

		return Integer.toString(mIdCounter);
	}

	/**
	 * Generates a unique ID
	 * 
	 * @return A unique id value
	 */
	public String generateUniqueID() {
		// Returns the 36-character random UUID text, dashes included, that most requests here use
		// as their cookie.
		return UUID.randomUUID().toString();
	}

	/**
	 * Joins the lines with no separators, so newline characters are dropped; for example, lines
	 * "{" and "}" become "{}". The 1000-character buffer only sets the read size. The stream is
	 * not closed here, so callers close it.
	 */
	private String read(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
		for (String line = r.readLine(); line != null; line = r.readLine()) {
			sb.append(line);
		}
		return sb.toString();
	}

	/**
     * Issues an account logout request for the given account handle.
     * @return true if the request was issued successfully
     */
    @Override
    public boolean tryAnonymousLogout(String accounthandler) {
   
    	Log.i(TAG,"REQ: anonymous logout");
       
		// Uses a UUID cookie, whereas tryVoipLogout uses a counter id. No logout reason is set,
		// and the handle passed in is used as is, without checking the state's active account.
		String cookie = generateUniqueID();
		vx_req_account_logout_t reqStruct = new vx_req_account_logout_t();
		reqStruct.setAccount_handle(accounthandler);
        vx_req_base_t base_req = reqStruct.getBase();
        VxClientProxy.set_request_cookie(base_req, cookie);

        // A return of 0 only means the SDK accepted the request; the outcome of the logout comes
        // later through the callbacks.
        int ret = VxClientProxy.vx_issue_request(base_req);
        return (ret == 0);

        
    }
	
	/**
	 * Helper method that implements and issues the actual request to the
	 * connector_create API.
	 * 
	 * Note: if the connector is created, connectorCreated() proceeds with
	 * loginWithAuthToken.
	 */
	public int createConnector(String severuri) {
		// A null URI returns -1 without touching the native layer, which is the same code returned
		// when the native library is missing.
		if (severuri == null) {
			return -1;
		}
		int ret = -1;
		try {
			String uuid = generateUniqueID();
			Log.i(TAG, uuid);
			vx_req_connector_create_t reqStruct = new vx_req_connector_create_t();
			reqStruct.setMode(vx_connector_mode.connector_mode_normal);
			reqStruct.setAcct_mgmt_server(severuri);
			// Gives the SDK the local port range 12000 to 65000 to use for the connector.
			reqStruct.setMinimum_port(12000);
			reqStruct.setMaximum_port(65000);
			reqStruct.setClient_name("BobsledAndroidClient");
			vx_req_base_t base = reqStruct.getBase();
			VxClientProxy.set_request_cookie(base, uuid);
			reqStruct.setSession_handle_type(vx_session_handle_type.session_handle_type_legacy);
			reqStruct.setApplication("Bobsled");

			Log.i(TAG, "REQ: connector_create");
			ret = VxClientProxy.vx_issue_request(base);
			if (ret != 0) {
				Log.w(TAG, "REQ: connector_create abnormal return code " + ret);
			}
			// The model updater is told about the request after it is issued and even when ret is
			// nonzero, so the model tracks a pending connector whatever the code.
			SDKDelegate.getInstance().state.mModelUpdater.connectorCreating(reqStruct); 

		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			return -1;
		}
		return ret;
	}

	/**
	 * Holds the most recent ReloginTask. It is assigned only in connectorCreated when the stored
	 * token is not valid.
	 */
	private AsyncTask<Void, Integer, String> mReloginTask;

	/**
	 * Logs in using the given lanrodex auth token.
	 * 
	 * A null token invalidates the stored token and returns false without
	 * attempting the login.
	 * 
	 * @return true if the login request was issued successfully
	 */
	private boolean loginWithAuthToken(String returnedLanrodexID) {
		boolean success = false;
		if (returnedLanrodexID == null) {
			// Marking the token invalid makes a later connectorCreated take the relogin route
			// instead of retrying the same null token.
			SDKDelegate.getInstance().state.invalidateLanrodexToken();
			Log.i(TAG, "Attempted to login with null token, aborting login attempt");
		} else {
			// trim removes surrounding whitespace, then replace strips inner newlines; for
			// example, " ab\ncd\n" becomes "ab\ncd" and then "abcd".
			returnedLanrodexID = returnedLanrodexID.trim();
			returnedLanrodexID = returnedLanrodexID.replace("\n", "");
			Log.i(TAG, "Logging in with auth token");

			int ret = -1;
			// Uses the pending connector handle rather than the active connection handle, because
			// this login follows directly from connector creation.
			String conn = SDKDelegate.getInstance().state.mSdkModel.pendingConnectorHandle;
			// A property frequency of 0, with buddies, presence and text all disabled, gives an
			// audio-only login; auto-accept only governs buddy requests if buddies are enabled.
			int participantPropertyFrequency = 0;
			String cookie = generateRequestID();

			vx_req_account_authtoken_login_t loginreq = new vx_req_account_authtoken_login_t();
			loginreq.setAuthtoken(returnedLanrodexID);
			loginreq.setConnector_handle(conn);
			loginreq.setParticipant_property_frequency(participantPropertyFrequency);
			loginreq.setEnable_buddies_and_presence(0);
			loginreq.setEnable_text(vx_text_mode.text_mode_disabled);
			vx_req_base_t base_req = loginreq.getBase();
			VxClientProxy.set_request_cookie(base_req, cookie);
			loginreq.setBuddy_management_mode(vx_buddy_management_mode.mode_auto_accept);

			Log.i(TAG, "REQ: account_authtoken_login " + ret);
			ret = VxClientProxy.vx_issue_request(base_req);
			if (ret != 0) {
				Log.w(TAG, "REQ: account_authtoken_login abnormal return code " + ret);
			}
			// true means only that the login request was issued; whether the login succeeded
			// arrives later through accountLoginStateChange and accountAuthTokenLoggedIn.
			success = ret == 0;
		}
		return success;
	}

	/** Methods to begin logout process. */
	public int tryVoipLogout() {
		Log.d(TAG, "Voip Logout");

		int ret;
		String accountHandle = SDKDelegate.getInstance().state.getActiveAccountHandle();
		// Without an active account handle nothing is sent to the SDK, and -1 is returned.
		if (accountHandle == null) {
			Log.w(TAG, "No active account to logout, aborting logout request.");
			ret = -1;
		} else {
			vx_req_account_logout_t req = new vx_req_account_logout_t();
			String uuid = generateRequestID();
			vx_req_base_t base = req.getBase();
			VxClientProxy.set_request_cookie(base, uuid);

			req.setAccount_handle(accountHandle);// todo:sync this with actual
													// account
			req.setLogout_reason("");

			Log.i(TAG,"REQ: account_logout");
			ret = VxClientProxy.vx_issue_request(base);
			if (ret != 0) {
				Log.w(TAG, "REQ: account_logout abnormal return code " + ret);
			}
		}
		return ret;
	}
    public void clearCurrentCallstate(){

    }

	/**
	 * Initiates a call by creating a new session group.
	 * 
	 * @param uidelegate
	 *            : the ui delegate used for updating the UI about the call. 
	 * @param statusText
	 *            : The status text shown in the UI.
	 * @return
	 *            0: success
	 *            -2: connection/account not ready
	 *            otherwise the abnormal return code of the request
	 */
	public int initiateCall(UIUpdateDelegate uidelegate, String statusText) {
		Log.d(TAG, "Initiating call with status: " + statusText);
		int ret;
		// The delegate is stored and shown the status before the state checks, so the UI shows
		// statusText even when -2 is returned; uidelegate must not be null.
		mIUIUpadteDelegate = uidelegate;
		mIUIUpadteDelegate.updateUIOutCall(statusText);
		
		String connectionHandle = SDKDelegate.getInstance().state.getActiveConnectionHandle();
		String accountHandle = SDKDelegate.getInstance().state.getActiveAccountHandle();		
		// Returns -2 when either handle is missing, and logs the serialized model state to help
		// diagnose it.
		if ( connectionHandle == null || accountHandle == null){
			Log.e(TAG, "Unable to initiate call due to invalid connection/account state \n" + SDKDelegate.getInstance().state.getSerializedModelState());
			ret = -2;
		}		
		else { 
			AccountManager manager = BobsledApp.getAccountManager();
			Account account = null;
			Account emailAccount = manager.getPrimaryEmailAccount();
			Account facebookAccount = manager.getPrimaryFacebookAccount();
			
			// A Facebook contact always uses the primary Facebook account, even if it is null. Any
			// other contact prefers a logged-in email account, then a logged-in Facebook account.
			// For example, an email contact whose email account is logged out, while the Facebook
			// account is logged in, calls as the Facebook account.
			if( BobsledConst.CONTACT_TYPE_FACEBOOK == getData().type ){
				account = facebookAccount;
			}
			else{			
				if ( emailAccount != null && emailAccount.isLoggedIn() ){
					account =  emailAccount;
				}
				else if( facebookAccount != null && facebookAccount.isLoggedIn() ){
					account =  facebookAccount;
				}
			}
			
			// Any case that left account null falls back to the master account, whose alias is
			// then used.
			if (account == null) {
			    account = manager.getMasterAccount();				
			}
			
			// Create new sessiongroup
			
			String cookie = generateUniqueID();
			vx_req_sessiongroup_create_t reqStruct = new vx_req_sessiongroup_create_t();
			reqStruct.setAlias_username(account.getAlias());
			vx_req_base_t base = reqStruct.getBase();
	
			VxClientProxy.set_request_cookie(base, cookie);
			reqStruct.setAccount_handle(accountHandle);
	
			Log.i(TAG, "REQ: sessiongroup_create");
			// Only the issue code is returned here; the new session group handle is not part of
			// this result.
			ret = VxClientProxy.vx_issue_request(base);
			if (ret != 0) {
			    Log.w(TAG, "REQ: sessiongroup_create abnormal return code " + ret);
			}
			
		}
		return ret;
	}

	/**
	 * Sets the ui update delegate.
	 * 
	 * @param uidelegate
	 *            : The class uidelegate with has implemented UIUpdateDelagate.
	 */
	public void setUiAppDelegateForReciver(UIUpdateDelegate uidelegate) {
		// Writes the same caller field that initiateCall uses, not mIUIReceiverDelegate.
		mIUIUpadteDelegate = uidelegate;
	}

	public boolean nowReadyToMakeCall(String sessionGroupHandle) {
		
		// A null group closes the call UI and clears the call-action flag, so the attempt ends
		// cleanly; the delegate must be set at this point.
		if (sessionGroupHandle == null){
			mIUIUpadteDelegate.finishActivity();
			SDKDelegate.getInstance().state.setCallAction(false);
			return false;
		}
		
		String msipURI = null;
		
		Log.i(TAG, "ready to make call for session group " + sessionGroupHandle);
		
		// Pick the call or voice mail URI for the new session
        if (SDKDelegate.getInstance().state.isAttemptingCall())
		    try {
		    	
		    	// A missing callee id returns false without finishing the UI or clearing the call
		    	// action, unlike the null-group path above.
		    	if(getData()._id == null)
		    		return false;
		    	
				// The callee id becomes the user part; for example, _id "42" gives "sip:42@"
				// followed by the fixed voice host.
				msipURI = String.format("sip:%s@sip.voice.example", getData()._id);
				Log.i(TAG, "URI : " + msipURI);
			} catch (IllegalFormatException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		else if (SDKDelegate.getInstance().state.isAttemptingVoiceMail()) {
			msipURI = getVmailURI();
		}
		Log.i(TAG, "msipURI = " + msipURI);
		

		vx_req_sessiongroup_add_session_t obj = new vx_req_sessiongroup_add_session_t();
		// connect_audio 1 asks the SDK to connect audio as part of adding the session, so no
		// separate media connect request is made for outgoing calls.
		obj.setConnect_audio(1);
		obj.setSessiongroup_handle(sessionGroupHandle);
		obj.setPassword_hash_algorithm(vx_password_hash_algorithm_t.password_hash_algorithm_cleartext);
		vx_req_base_t base_req = obj.getBase();
		VxClientProxy.set_request_cookie(base_req, generateUniqueID());
		obj.setUri(msipURI);
		Log.i(TAG, "REQ: sessiongroup_add_session");
		
		int ret = VxClientProxy.vx_issue_request(base_req);
		if (ret != 0) {
		    Log.w(TAG, "REQ: sessiongroup_add_session abnormal return code " + ret);
		}
		return ret != 0 ? false : true;
	}

	/**
	 * Ends the current call. This simply wraps endCall() so that the session
	 * group being passed in comes from the current call session.
	 * 
	 * @return Returns if call termination succeded. False indicates error. True
	 *         indicates call termination messages sent to the server
	 */
	public boolean endCurrentCall() {
		SDKSession session = SDKDelegate.getInstance().state.getSessionForActiveCall();
		// A null session is logged with the model state and reported as false without sending
		// anything.
		if (SDKObjectModel.ifNullLogState(session, "Unable to terminate call - no current call to terminate"))
			return false;
		else
			return endCall(session.getSessionGroupHandle());
	}

	/**
	 * Ends the call of the given session group by issuing a
	 * sessiongroup_terminate request.
	 * 
	 * @return Returns if call termination succeded. False indicates error.
	 *         True indicates call termination messages sent to the server
	 */
	public boolean endCall(String sessionGroupHandle) {
	    // Stays -1 when the handle is null, so that case returns false.
	    int ret = -1;
	    if ( SDKObjectModel.ifNullLogState(sessionGroupHandle, "Unable to end call - null session group") ) {
	    } else {
            String cookie = generateUniqueID();

            vx_req_sessiongroup_terminate_t reqStruct = new vx_req_sessiongroup_terminate_t();
            reqStruct.setSessiongroup_handle(sessionGroupHandle);
            vx_req_base_t reqBase = reqStruct.getBase();

            VxClientProxy.set_request_cookie(reqBase, cookie);
            Log.i(TAG, "REQ: sessiongroup_terminate");
            ret = VxClientProxy.vx_issue_request(reqBase);
            
            if (ret != 0) {
                Log.w(TAG, "REQ: sessiongroup_terminate abnormal return code " + ret);
            }
	    }
		return (ret == 0 ? true : false);
	}

	/**
	 * Connector created callback. Proceed with logging in if connector
	 * successfully created.
	 */
	@Override
	public void connectorCreated(boolean succesful) throws IOException, AuthException {
		// Three outcomes: a failed connector is only logged; a valid token leads straight to a
		// login; an invalid token starts ReloginTask, which logs in later after it fetches a new
		// token.
		if (succesful) {
		    if ( !SDKDelegate.getInstance().state.isLanrodexTokenValid()) {
                // Go to the relogin route when Lanrodex token is expired.
                Log.e(TAG, "Lanrodex Token is invalid! New token is required. Updating...");
                
                mReloginTask = new ReloginTask();
                mReloginTask.execute();
		    } else {
		        if ( !loginWithAuthToken(SDKDelegate.getInstance().state.getLanrodexToken())) {
		            Log.e(TAG, "loginWithToken failed");
		            
		            // Recovery only runs when the login request could not be issued; a login that
		            // is issued but later rejected does not reach this point.
		            SDKDelegate.getInstance().recoveryApi.attemptReconnectSDK();
		        }
		    }
		} else {
            Log.e(TAG, "Failed to create connector.");
		}
	}

	/**
	 * Account login state change callback.
	 */
	@Override
	public void accountLoginStateChange(boolean isLoggedin) {
		if (isLoggedin) {
			Log.i(TAG, "successfully logged in");
		}
	}

	@Override
	public void accountAuthTokenLoggedIn() {
		Log.d(TAG, "accountAuthTokenLoggedIn");
	}

	@Override
	public void userAppDataSuccess() {
		Log.d(TAG, "userAppDataSuccess");
	}

	@Override
	public void sessionCreate() {
		Log.d(TAG, "sessionCreate");
	}

	@Override
	public void sessionGroupTerminate() {
		Log.d(TAG, "sessionGroupTerminate");
	}

	@Override
	public void channelCreate(String channelURI) {
		Log.d(TAG, "channelCreate " + channelURI);
	}

	@Override
	public void channelInvite() {

	}

	@Override
	public void channelKickUser() {

	}

	@Override
	public void sessionGroupAdded() {

	}

	@Override
	public void sessionAdded() {
		Log.d(TAG, "sessionAdded");
	}

	/**
	 * Sets the current voicemail recording session's sessiongroup as the
	 * "transmitting" sessiongroup.
	 * 
	 * This is done with a call to sessiongroup_set_tx_session.
	 * 
	 * @return true if the request was issued successfully
	 */
	public boolean ensureVMailTransmitting() {
		boolean success = false;

		vx_req_sessiongroup_set_tx_session_t req = new vx_req_sessiongroup_set_tx_session_t();
		SDKSession session = SDKDelegate.getInstance().state.getSessionForActiveCall();
		if (SDKObjectModel.ifNullLogState(session, "Unable to ensure voice mail transmitting because there is no current call session"))
			return false;

		// Both the session handle and its session group handle come from the same active-call
		// session, so the transmit target always matches the group.
		req.setSession_handle(session.getHandle());
		req.setSessiongroup_handle(session.getSessionGroupHandle());
		vx_req_base_t obBase_t = req.getBase();

		VxClientProxy.set_request_cookie(obBase_t, generateUniqueID());
		int ret = VxClientProxy.vx_issue_request(obBase_t);
		Log.i(TAG, "REQ: sessiongroup_set_tx_session");
		if (ret != 0) {
		    Log.w(TAG, "REQ: sessiongroup_set_tx_session abnormal return code " + ret);
		}
		success = ret == 0;
		return success;
	}

	/**
	 * Ensures that the the micrphone of the active connection is not muted.
	 * 
	 * This is done with a call to connector_mute_local_mic.
	 * 
	 * @return true if there is no error as passed to VxClientProxy
	 */
	public boolean ensureMicnotmuted() {
		boolean success = false;
		Log.d(TAG, "ensureMicnotmuted");
		// Without an active connection, false is returned and no request is sent.
		String connectionHandle = SDKDelegate.getInstance().state.getActiveConnectionHandle();
		if (SDKObjectModel.ifNullLogState(connectionHandle,"Unable to ensure mic not muted because there is no active connection"))
			return false;

		vx_req_connector_mute_local_mic_t obj = new vx_req_connector_mute_local_mic_t();
		obj.setConnector_handle(connectionHandle);
		// Mute level 0 means unmuted, matching unmuteMic; muteMic sends 1.
		obj.setMute_level(0);

		String cookie = generateUniqueID();
		vx_req_base_t req_base = obj.getBase();
		VxClientProxy.set_request_cookie(req_base, cookie);

		Log.i(TAG, "REQ: connector_mute_local_mic abnormal");
		int ret = VxClientProxy.vx_issue_request(req_base);
		if (ret != 0) {
		    Log.w(TAG, "REQ: connector_mute_local_mic abnormal return code " + ret);
		}
		success = ret == 0;
		return success;
	}

	/**
	 * Media stream updated callback. Switches the UI to the in-call state and
	 * stops ringing.
	 */
	@Override
	public void mediaStreamUpdated() {
		Log.d(TAG, "mediaStreamUpdated");
		// The UI switches to in-call before the analytics check and before the ringer stops; both
		// mIUIUpadteDelegate and voip_ringer must be set.
		mIUIUpadteDelegate.updateUIInCall();
		if (SDKDelegate.getInstance().state.isInCall()) {
			// The in-call report is sent only when the state confirms an active call, so media
			// updates outside a call report nothing.
			BobsledApp.getAnalyticsReporter().reportInCall(AnalyticsReportHelper.getAnalyticsUID());
		}
		voip_ringer.stopRinging();
	}


	private String getVmailURI() {
		// Builds the caller id, a dot, the callee id, a dash, the durable id and "-2-msg". For
		// example, ids 11 and 22 with durable id "a.b" give "sip:11.22-a.b-2-msg@" plus the voice
		// host, and the recorder name "11.22-a.b-2-msg".
		String vmailurl = "sip:" + SDKDelegate.getInstance().state.getFacebookId() + "." + getData()._id + "-" + mDurableMediaId + "-2-msg@sip.voice.example";
		mReturnedRecorderurl = vmailurl;
		mReturnedRecorderName = SDKDelegate.getInstance().state.getFacebookId() + "." + getData()._id + "-" + mDurableMediaId + "-2-msg";
		Log.i(TAG, mReturnedRecorderurl);
		Log.i(TAG, mReturnedRecorderName);
		return vmailurl;
	}

	@Override
	public void textStreamUpdated() {

	}

	@Override
	public void sessionGroupRemoved() {

	}

	@Override
	public void sessionRemoved() {
		Log.d(TAG, "sessionRemoved");
	}

	@Override
	public void participantAdded(String participant, boolean isCurrentForSession) {
		Log.d(TAG, "participantAdded: " + participant + " ,current for session: " + isCurrentForSession);
	}

	@Override
	public void participantRemoved(String participant) {
		Log.d(TAG, "participantRemoved: " + participant);
	}

	@Override
	public void participantUpdated(String participantURI, int userVolume, double userEnergy) {

	}

	@Override
	public void userAppDataReceived(String content, String from) {

	}
	
	@Override
	public void userAppDataFailure() {
		Log.d(TAG, "userAppDataFailure");
		// The report runs on a new thread so the callback returns at once; getData() is read when
		// the thread runs, not when the callback fires.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "userAppDataFailure: sending missing call");
				BobsledApp.sendmissedcall(getData()._id, SDKDelegate.getInstance().state.getFacebookId(), 
						SDKDelegate.getInstance().state.getFacebookName());
			}
		}).start();
	}

	/**
	 * End vmail processing
	 * 
	 * @param context
	 *            The context of message
	 * @param friendId
	 *            id of friend getting the message.
	 */
	public void endVmailProcessing(String friendId, final Activity context, final VmailUrlGeneratorCallBack listener) {

		// Without an active session nothing is terminated and no recording lookup is made.
		SDKSession session = SDKDelegate.getInstance().state.getSessionForActiveCall();
		if (session == null) {
			Log.e(TAG, "Unable to end vmail processing because there is no active call session to terminate");
		} else {
			// The terminate result is ignored, so the recording lookup goes ahead even if the
			// request was not issued.
			endCall(session.getSessionGroupHandle());

			if (null != mReturnedRecorderName) {
				// The values are inserted without URL encoding. With name n, sender s and
				// recipient r, the path is
				// "/common/getRecordingUrl.php?filename=n&sender=s&recipient=r&private=0".
				String madeRequestString = String.format("/common/getRecordingUrl.php?filename=%s" + "&sender=%s" + "&recipient=%s" + "&private=0",	mReturnedRecorderName, SDKDelegate.getInstance().state.getFacebookId(), friendId);
				String urlstring = "https://recordings.example/app" + madeRequestString;

				// The HTTP request blocks whichever thread calls this method. Each failure is
				// printed and the later steps are skipped.
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(urlstring);
				HttpResponse res = null;
				try {
					res = client.execute(get);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// res stays null when execute threw, and in that case only the connection shutdown
				// below still runs.
				if (res != null) {
					HttpEntity response = res.getEntity();

					InputStream inputStream = null;
					try {
						inputStream = response.getContent();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					String jsonString = null;
					if (inputStream != null) {
						try {
							jsonString = read(inputStream);
							System.out.println("" + jsonString);
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// The stream is closed in finally, so it is released even when reading
							// fails.
							try {
								inputStream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					// The listener is handed only to createFBRedirectLink, so any failure before
					// this point never reaches it.
					if (jsonString != null) {
						try {
							JSONObject object = new JSONObject(jsonString);

							Utils.createFBRedirectLink(context, object, friendId, false, listener);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Shuts the client down on every path inside the recorder-name branch, whether or
				// not the request succeeded.
				client.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Shutdown the connector
	 * 
	 * @return
	 *         True if success
	 */
	public boolean shutDownConnector() {
		boolean success = false;
		Log.d(TAG, "shutDownConnector");
		String connectionHandle = SDKDelegate.getInstance().state.getActiveConnectionHandle();
		if (connectionHandle == null) {
			Log.e(TAG, "Unable to shutdown connector as there isno active connector instance");
		} else {
    		String cookie = generateUniqueID();
    		vx_req_connector_initiate_shutdown_t reqStruct = new vx_req_connector_initiate_shutdown_t();
    		reqStruct.setClient_name("");
    		reqStruct.setConnector_handle(connectionHandle);
    		vx_req_base_t req_base = reqStruct.getBase();
    		VxClientProxy.set_request_cookie(req_base, cookie);
    
    		// Unlike createConnector, the model is told about the shutdown before the request is
    		// issued.
    		SDKDelegate.getInstance().state.mModelUpdater.connectorShuttingDown(reqStruct);
    
    		Log.w(TAG, "REQ: connector_initiate_shutdown");
    		int ret = VxClientProxy.vx_issue_request(req_base);
    		if (ret != 0) {
    		    Log.w(TAG, "REQ: connector_initiate_shutdown abnormal return code " + ret);
    		}
    		success = ret == 0;
		}
		
		return success;
	}

	/**
	 * Makes a blocking HTTP call through makeXmppPostForm and returns null whenever the short link
	 * cannot be obtained.
	 */
	public String createMsg() {
		String fbid = SDKDelegate.getInstance().state.getFacebookId();
		String calleId = getData()._id;
		String message = makeXmppPostForm(fbid, calleId);
		return message;
	}

	public String getDefaultMsg() {
		// The callee's name fills the first placeholder and the caller's name fills the second.
		return String.format(
				"%s, you've missed a call from %s!  Click this link to call them back using Bobsled: ",
			    getData().name,
				SDKDelegate.getInstance().state.getFacebookName());
	}

	public String getCalleeId() {
		return getData()._id;
	}

	public void invite(String message) {
		String calleId = getData()._id;
		String sendId = "-{0}@chat.facebook.com";
		if (calleId != null ) {
			// MessageFormat replaces {0} with the callee id; for example, "42" gives "-42@"
			// followed by the chat domain. With a null id, no message is sent.
			sendId = MessageFormat.format(sendId, calleId);
			XMPPManager.getInstance().sendSystemChatMessage(sendId, message);
		}
	}

	/**
	 * Sets the UIUpdateDelegate for the reciever context and updates its UI
	 * to the in-call state.
	 * 
	 * @param uiUpdateDelegate
	 */
	public void recevingCall(UIUpdateDelegate uiUpdateDelegate) {
		Log.d(TAG, "receiving call");
		mIUIReceiverDelegate = uiUpdateDelegate;
		mIUIReceiverDelegate.updateUIInCall();
	}

	private String makeXmppPostForm(String fbid, String calleId) {
		String xmppShortLink = null;
		// The callback link carries the caller id as t and the callee id as r; it is URL-encoded
		// as UTF-8 before it is passed to the shortener as u.
		String compString = String.format("?callback=1&t=%s&r=%s", fbid, calleId);
		String baseURL = "https://app.example/start" + compString;
		DefaultHttpClient client = new DefaultHttpClient();
		try {

			String shortBaseURL = String.format("https://links.example/shorturl_ajax.php?u=%s", URLEncoder.encode(baseURL,"utf-8"));

			HttpGet get = new HttpGet(shortBaseURL);
			HttpResponse res = client.execute(get);
			if (null == res)
				return null;
			{

				// The response body must be JSON with an "output_url" string. If the key is
				// missing, getString throws, and the catch below turns that into null.
				InputStream content = res.getEntity().getContent();
				JSONObject object;
				try {
					object = new JSONObject(read(content));
				} finally {
					content.close();
				}
				xmppShortLink = object.getString("output_url");
				if (xmppShortLink == null)
					return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return xmppShortLink;
	}

	/**
	 * Callee clicks answer button to join the call ( i.e. use those IDs stored)
	 */
	public void answerCall(String sessionhandler, String handler) {
		// The first parameter is used as the session group handle and the second as the session
		// handle.
		Log.i(TAG, "callee answering call");
		vx_req_session_media_connect_t req = new vx_req_session_media_connect_t();

		String cookiString = generateUniqueID();
		req.setSession_handle(handler);
		req.setSessiongroup_handle(sessionhandler);
		req.setSession_font_id(0);
		vx_req_base_t req_base = req.getBase();
		VxClientProxy.set_request_cookie(req_base, cookiString);
		
        // The model updater records the media connect before the request is issued, so the model
        // reflects the answer even if the code is nonzero.
        SDKDelegate.getInstance().state.mModelUpdater.sessionMediaConnect(req);
		Log.i(TAG, "REQ: session_media_connect");
		int ret = VxClientProxy.vx_issue_request(req_base);
		if (ret != 0) {
		    Log.w(TAG, "REQ: session_media_connect abnormal return code " + ret);
		}
	}

	/**
	 * Caller calls this to end a call if previously initiated.
	 * 
	 * @param sessiongroup
	 *            the session group name
	 * @param sessionhandler
	 *            the session handler.
	 */
	public void refuseCall(String sessiongroup, String sessionhandler) {
		Log.i(TAG, "caller refusing call");
		vx_req_session_media_disconnect_t req = new vx_req_session_media_disconnect_t();

		String cookiString = generateUniqueID();
		req.setSession_handle(sessionhandler);
		req.setSessiongroup_handle(sessiongroup);
		// Uses the busy termination status so the other side sees the call declined as busy; the
		// model is updated before the request is issued.
		req.setTermination_status(vx_termination_status.termination_status_busy);
		vx_req_base_t req_base = req.getBase();
		VxClientProxy.set_request_cookie(req_base, cookiString);
		SDKDelegate.getInstance().state.mModelUpdater.sessionMediaDisconnect(req);
		Log.i(TAG, "REQ: session_media_disconnect");
		int ret = VxClientProxy.vx_issue_request(req_base);
		if (ret != 0) {
		    Log.w(TAG, "REQ: session_media_disconnect abnormal return code " + ret);
		}
	}

	public void callFailOverToVoicemail() {

		// A fresh UUID with dashes turned into dots, for example "1b2c-3d" becoming "1b2c.3d",
		// becomes the id that getVmailURI puts into the voicemail URI and recorder name.
		mDurableMediaId = generateUniqueID().replace("-", ".");

		// Reuses the current caller delegate, which must not be null. Whether the new session uses
		// the voicemail URI is decided by the state flags in nowReadyToMakeCall, not here.
		initiateCall(mIUIUpadteDelegate, "Voice Message");
	}

	public void ring() {
		Log.d(TAG, "start ringing");
		mIUIUpadteDelegate.updateUIOutCall("Ringing");
		voip_ringer.startRinging();
	}

	public void setCallAlertContext(UIUpdateDelegate uiUpdateDelegate) {
		muiDelegate = uiUpdateDelegate;
	}

	public void closeCallDialogInCalleeSide() {
		// Each delegate is finished and then cleared, so repeated calls are harmless and an
		// activity that was already closed is not finished twice.
		if (muiDelegate != null) {
			muiDelegate.finishActivity();
			muiDelegate = null;
		}
		if (mIUIUpadteDelegate != null) {
			mIUIUpadteDelegate.finishActivity();
			mIUIUpadteDelegate = null;
		}
		if (mIUIReceiverDelegate != null) {
			mIUIReceiverDelegate.finishActivity();
			mIUIReceiverDelegate = null;
		}
	}

	public void vmailCompleted() {
		// The delegate is cleared after posting, so a second completion does nothing until
		// initiateCall or setUiAppDelegateForReciver sets a new one.
		if (mIUIUpadteDelegate != null) {
			mIUIUpadteDelegate.postTofacebookWall();
			mIUIUpadteDelegate = null;
		}
	}

	public void muteMic() {
		Log.d(TAG,"muting mic request");
		vx_req_connector_mute_local_mic_t reqStruct = new vx_req_connector_mute_local_mic_t();
		String connectionHandle = SDKDelegate.getInstance().state.getActiveConnectionHandle();
		if (connectionHandle == null) {
			Log.e(TAG, "Unable to muteMic because there is no active connection to the sdk");
		} else {
			reqStruct.setConnector_handle(connectionHandle);
			// Mute level 1 mutes the local mic; without an active connection, the method only
			// logs.
			reqStruct.setMute_level(1);

			String cookie = generateUniqueID();
			vx_req_base_t req_base = reqStruct.getBase();
			VxClientProxy.set_request_cookie(req_base, cookie);

			Log.i(TAG, "REQ: connector_mute_local_mic");
			int ret = VxClientProxy.vx_issue_request(req_base);
			if (ret != 0) {
			    Log.w(TAG, "REQ: connector_mute_local_mic abnormal return code " + ret);
			}
		}
	}

	public void unmuteMic() {
		Log.d(TAG,"unmuting mic request");

		vx_req_connector_mute_local_mic_t reqStruct = new vx_req_connector_mute_local_mic_t();
		String connectionHandle = SDKDelegate.getInstance().state.getActiveConnectionHandle();
		if (connectionHandle ==  null) {
			Log.e(TAG, "Unable to unmuteMic because there is no active connection to the sdk");
		} else {
			reqStruct.setConnector_handle(connectionHandle);
			reqStruct.setMute_level(0);

			String cookie = generateUniqueID();
			vx_req_base_t req_base = reqStruct.getBase();
			VxClientProxy.set_request_cookie(req_base, cookie);

			Log.i(TAG, "REQ: connector_mute_local_mic");
			int ret = VxClientProxy.vx_issue_request(req_base);
			if (ret != 0) {
			    Log.w(TAG, "REQ: connector_mute_local_mic abnormal return code " + ret);
			}
		}
	}

	public void sendDtmfRequest(vx_dtmf_type type) {
		vx_req_session_send_dtmf_t dtmf = new vx_req_session_send_dtmf_t();
		dtmf.setDtmf_type(type);

		String cookie = generateUniqueID();
		vx_req_base_t req_base = dtmf.getBase();
		
		// A missing session returns quietly after the log; the cookie made above is then unused
		// and nothing is issued.
		SDKSession session = SDKDelegate.getInstance().state.getSessionForActiveCall();
		if ( SDKObjectModel.ifNullLogState(session, "No session for DTMF") )
		    return;
		dtmf.setSession_handle(session.getHandle());
		
		VxClientProxy.set_request_cookie(req_base, cookie);

		Log.i(TAG, "REQ: session_send_dtmf");
		int ret = VxClientProxy.vx_issue_request(req_base);
		if (ret != 0) {
		    Log.w(TAG, "REQ: session_send_dtmf abnormal return code " + ret);
		}
	}

	public void logStats() {
		SWIGTYPE_p_sdk_string sdkstr = VxClientProxy.get_stats();
		String s = VxClientProxy.sdk_string_to_string(sdkstr);
		// The native string is converted before it is freed, so the logged text stays valid after
		// the free.
		VxClientProxy.free_sdk_string(sdkstr);
		Log.d(TAG, "Call stats: " + s);
	}

	public void clearStats() {
		VxClientProxy.clear_stats();
	}

	public void stopRinging() {
		// These helpers check the ringer first, unlike ring and mediaStreamUpdated, which call it
		// directly.
		if (voip_ringer != null)
			voip_ringer.stopRinging();
	}

	public void startRinging() {
		if (voip_ringer != null)
			voip_ringer.startRinging();
	}

	/**
	 * Gets the lanrodex token from server again and starts the login process
	 * again in case the lanrodex token expires.
	 */
	private class ReloginTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			Log.i(TAG, "Retreiving accounts from server");
			
            // Runs off the UI thread. The token stays null when the account refresh fails, when
            // there is no master account, or when that account has no voice token.
            boolean success = AccountManager.updateAccountsFromIdentityServer();
            String token = null;
            if (success) {
                Account account = BobsledApp.getAccountManager().getMasterAccount();
                if (account != null && account.getVoiceToken() != null) {
                    token = account.getVoiceToken();
                    
                }
            }

			return token;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(final String result) {
			// Work is posted to mainThreadDispatch. A null result is still stored;
			// loginWithAuthToken then invalidates it and returns false, which triggers
			// attemptReconnectSDK.
			SDKDelegate.getInstance().mainThreadDispatch.post(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG, "Setting lanrodex token result and attempting login");
					SDKDelegate.getInstance().state.setLanrodexToken(result);
					if ( !loginWithAuthToken(SDKDelegate.getInstance().state.getLanrodexToken())) {
						SDKDelegate.getInstance().recoveryApi.attemptReconnectSDK();
					}
					
				}
			});
		}
	}
}
