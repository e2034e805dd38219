/*
 * Keeps a voice SDK connection and a chat listener running as an Android service, and turns the
 * SDK's asynchronous responses and events into call-state changes, notifications and client
 * callbacks. onCreate registers native notification and logging handlers and starts two listener
 * threads before it issues the connector request. The event thread takes each message from
 * MessageQueue and posts it through SDKDelegate's mainThreadDispatch to dispatchQueue, which
 * routes it by response or event subtype to a handler and then frees it. Login and connector
 * failures lead to logout, connector shutdown or recovery through SDKDelegate's recoveryApi; the
 * shuttingDown flag set in onDestroy turns the shutdown path into thread teardown instead. One
 * bound client at a time receives login and network status through IRemoteServiceCallback, and
 * incoming calls and chat messages are written as conversation rows through the content resolver
 * before an alert activity or a notification is shown.
 */
package com.lanrodex.bobsled.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.facebook.chat.XMPPManager;
import com.fiksu.asotracking.FiksuTrackingManager;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.auth.AuthException;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.sdk.log.SDKLogMessageProcessor;
import com.lanrodex.bobsled.sdk.log.SDKLoggingHandler;
import com.lanrodex.bobsled.sdk.model.SDKAccount;
import com.lanrodex.bobsled.sdk.model.SDKObjectModel;
import com.lanrodex.bobsled.sdk.model.SDKSession;
import com.lanrodex.bobsled.sdk.model.SDKSessionGroup;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.NetworkUtil;
import com.lanrodex.bobsled.util.SDKErrorCodes;
import com.lanrodex.bobsled.util.reporting.DeviceInfo;
import com.lanrodex.service.CABundleHelper;
import com.lanrodex.service.SWIGTYPE_p_sdk_string;
import com.lanrodex.service.VxClientProxy;
import com.lanrodex.service.vx_event_type;
import com.lanrodex.service.vx_evt_account_login_state_change_t;
import com.lanrodex.service.vx_evt_media_stream_updated_t;
import com.lanrodex.service.vx_evt_participant_added_t;
import com.lanrodex.service.vx_evt_participant_removed_t;
import com.lanrodex.service.vx_evt_participant_updated_t;
import com.lanrodex.service.vx_evt_session_added_t;
import com.lanrodex.service.vx_evt_session_removed_t;
import com.lanrodex.service.vx_evt_session_updated_t;
import com.lanrodex.service.vx_evt_sessiongroup_added_t;
import com.lanrodex.service.vx_evt_sessiongroup_removed_t;
import com.lanrodex.service.vx_evt_sessiongroup_updated_t;
import com.lanrodex.service.vx_log_level;
import com.lanrodex.service.vx_message_base_t;
import com.lanrodex.service.vx_message_type;
import com.lanrodex.service.vx_resp_account_authtoken_login_t;
import com.lanrodex.service.vx_resp_account_logout_t;
import com.lanrodex.service.vx_resp_base_t;
import com.lanrodex.service.vx_resp_connector_create_t;
import com.lanrodex.service.vx_resp_connector_initiate_shutdown_t;
import com.lanrodex.service.vx_resp_connector_mute_local_mic_t;
import com.lanrodex.service.vx_resp_session_create_t;
import com.lanrodex.service.vx_resp_session_media_connect_t;
import com.lanrodex.service.vx_resp_session_media_disconnect_t;
import com.lanrodex.service.vx_resp_sessiongroup_add_session_t;
import com.lanrodex.service.vx_resp_sessiongroup_create_t;
import com.lanrodex.service.vx_resp_sessiongroup_set_tx_session_t;
import com.lanrodex.service.vx_resp_sessiongroup_terminate_t;
import com.lanrodex.service.vx_response_type;
import com.lanrodex.service.vx_session_media_state;
import com.lanrodex.web.NetworkInfo;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class CallReceiverService extends Service {
	private static final String TAG = CallReceiverService.class.getSimpleName();
	private static final long FAILED_LOGIN_RETRY_TIMEOUT = 5*1000; // 5 seconds
	private XmppStateManager mXmppStateManager;
	/**
	 * Holds the last notification built. showNotification and showChatMessageNotification both
	 * overwrite it, and onStartCommand passes whichever one it holds to startForeground under id
	 * 100.
	 */
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private Context mContext;
	private ContentResolver mResolver = null;
	/**
	 * Created in onCreate. relogin posts its delayed recovery retries here, and onDestroy removes
	 * all of them.
	 */
	private Handler mHandler;
	/**
	 * The single bound client's callback, or null when no client is registered. Every use checks
	 * for null, and a later registerCallback replaces any earlier callback.
	 */
	private IRemoteServiceCallback mCallBack;
	/**
	 * Read by the event listener thread on each turn of its loop. shutdownListenerThread clears it
	 * so that the loop returns.
	 */
	private boolean listenForSDKMessages = false;
	/**
	 * Set only in onDestroy, before the connector shutdown request, so the shutdown response stops
	 * the listener thread instead of starting recovery.
	 */
	private boolean shuttingDown = false;
	private KeyguardManager mKeyGuardManager = null;
	/**
	 * Static, so the process creates one keyguard lock and every incoming call alert reuses it.
	 */
	public static KeyguardManager.KeyguardLock mLock = null;
	private BroadcastReceiver mReceiver;
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Stays true until NetworkChangeReceiver gets its first broadcast, which that receiver then
	 * skips.
	 */
	boolean isFirstLoad = true;

	private Thread mLoggingListener;
	private Thread mEventListener;
	protected AsyncTask<Object, Void, vx_message_base_t> task;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder. All three methods return false, so callers learn status
		// only through the callback methods.
		return new IRemoteService.Stub() {

			@Override
			public boolean registerCallback(IRemoteServiceCallback callback)
					throws RemoteException {
				// A new client gets the current status at once, in this priority: a recorded login
				// failure, then SDK logged in, then still logging in.
				mCallBack = callback;
				if(mCallBack != null) {
					if(isLoginFailed) {
						mCallBack.setLoginFailed();
					} else {
						if(SDKDelegate.getInstance().state.isLoggedIn()) {
							mCallBack.setLoginSuccess();
						}
						else {
							mCallBack.setLogging();
						}
					}
				}
				return false;
			}

			@Override
			public boolean unregisterCallback() throws RemoteException {
				mCallBack = null;				
				return false;
			}

			@Override
			public boolean isLogin() throws RemoteException {
				return false;
			}
			
			
		};
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	@TargetApi(14)
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onCreate() {
		// The order matters. mContext and mNotificationManager must be set before
		// showNotification, which builds the notification with mContext and posts it through the
		// manager.
		Log.w(TAG, "Service onCreate");
		super.onCreate();
		mHandler = new Handler();
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Set before registerCallBack starts the event thread. If it were still false, the
		// thread's loop would return on its first turn.
		listenForSDKMessages = true;
		mContext = getApplicationContext();
		mResolver = getContentResolver();
		
		// Register for facebook chat messaging
		XMPPManager.getInstance().setXMPPChatListener(this,mChatListener);
		
		// The object that manages notifications
		mXmppStateManager = new XmppStateManager(this, BobsledApp.getAccountManager());
		// Started here and stopped in onDestroy.
		mXmppStateManager.startTracking();
		
		// Builds mNotification, so it is non-null when onStartCommand, which runs after onCreate,
		// hands it to startForeground.
		showNotification("Connecting");
		// The notification handler and the listener threads are started before initLanrodexSDK issues
		// the connector request, so its response has a consumer.
		registerCallBack();
		initLanrodexSDK();
		// Listens for screen on and off. onDestroy unregisters both this receiver and the network
		// receiver.
		mReceiver = new ScreenLoackReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mReceiver,filter);
		registerNetworkstate();
		
	}
		
	@Override
	public void onDestroy() {
		// Cleared first, so a pending relogin retry cannot call the recovery API after teardown
		// has begun.
		mHandler.removeCallbacksAndMessages( null );
		Log.w(BobsledConst.TAG, "Service onDestroy");
		// Set before shutDownConnector, so the shutdown response handled in dispatchQueue case 2
		// stops the listener thread rather than reconnecting.
		shuttingDown = true;
		SDKDelegate.getInstance().api.shutDownConnector();

		mXmppStateManager.stopTracking();		
		
		unregisterReceiver(mReceiver);
		unregisterReceiver(mBroadcastReceiver);
		stopForeground(true);
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes this app's notifications, including the status notification under id 100 and the
		// chat notification under id 102.
		mNotificationManager.cancelAll();
		XMPPManager.getInstance().disconnect();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Uses the same id 100 as showNotification, so later status texts replace the foreground
		// notification. START_STICKY asks the system to recreate the service after it kills it.
		startForeground(100, mNotification);
		return Service.START_STICKY;
	}
	
	private void shutdownListenerThread(){
		try{
			// The flag is cleared before the interrupt so that the loop sees false on its next
			// turn and returns. On a second call mEventListener is already null; the resulting
			// exception is caught and printed.
			listenForSDKMessages = false;
			mEventListener.interrupt();
			mEventListener = null;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
        	
	private void registerCallBack() {
		// The native side gets the handler class in slash-separated form (for example
		// a.b.MessageQueue becomes a/b/MessageQueue) and the name of the static method to call for
		// each notification.
		VxClientProxy.register_message_notification_handler(MessageQueue.class.getName().replace('.', '/'),"handle_notification");
		final vx_log_level log_level;
		// Debug builds ask the SDK for trace-level logs. Other builds ask for warnings and above.
		if (Log.DEBUG) {
			log_level = vx_log_level.log_trace;
		} else {
			log_level = vx_log_level.log_warning;
		}
		Log.i(TAG, "enabling sdk logging at "+log_level);
		int loggerResult = VxClientProxy.register_logging_handler(SDKLoggingHandler.class.getName().replace('.', '/'),"handle_log_message", log_level);
		Log.i(TAG, String.format("register_logging_handler returned %d", loggerResult));
	    // The logging thread consumes the messages that the native side hands to
	    // SDKLoggingHandler.
	    mLoggingListener = new Thread(new SDKLogMessageProcessor());
	    mLoggingListener.setName("lanrodex_sdk_logging_thread");
	    mLoggingListener.start();

		// Started last. It pulls each message from MessageQueue and forwards it for dispatch.
		mEventListener = new Thread(new MessageProcessor());
		mEventListener.setName("lanrodex_sdk_event_thread");
		mEventListener.start();
	}
	
	
	private void showNotification(String message) {
	      // Reuses id 100, so the text replaces the ongoing status notification. The message is
	      // both the ticker text and the body.
	      mNotification = buildNotification(message);  
	      mNotificationManager.notify(100,mNotification);
	}
	
	private Notification buildNotification(String message) {
		int icon = R.drawable.taskbar_icon;
		CharSequence tickerText = message;
		long when = System.currentTimeMillis();
		CharSequence contentTitle = "Bobsled Calling";
		CharSequence contentText = message;
		
		Intent notificationIntent = new Intent();
		notificationIntent.setAction("com.lanrodex.boblsed.NOTIFICATION_ACTION");
		// The intent carries only a custom action and no component, so a tap starts whichever
		// activity declares that action. With request code 0 and flags 0, rebuilding returns the
		// same matching PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification newNotification = new Notification(icon, tickerText, when);
		newNotification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
		// FLAG_ONGOING_EVENT keeps the user from dismissing the status notification.
		newNotification.flags = Notification.FLAG_ONGOING_EVENT;
		return newNotification;
	}
		
	/*
	 * 	
	 * ############### Lanrodex Module ######################
	 * 
	 */
	private void initLanrodexSDK() {
		SDKDelegate.getInstance().initialize(this);
		String fid = null;
		String nameStr = null;
		String lanrodexToken = null;
		
		// get facebook account information from the account manager
		FacebookAccount fbAccount = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
		// With no primary account, fid and nameStr stay null and are written to the SDK state as
		// null below.
		if (fbAccount != null) {
			// set the user's info in our SDK state
			fid = fbAccount.getUserId();
			nameStr = fbAccount.getFullUserName();
		}
		
		// get lanrodex alias credentials
		Account masterAccount = BobsledApp.getAccountManager().getMasterAccount();
		// Without a master account, lanrodexToken stays null, and the connector is still
		// requested.
		if (masterAccount!=null) {
			lanrodexToken = masterAccount.getVoiceToken();
		} else {
			Log.w(TAG, "no master account alias available when initializing lanrodex sdk");
		}
		
		// set the user's chosen lanrodex token and facebook information on our SDK state
		SDKDelegate.getInstance().state.setLanrodexToken(lanrodexToken);
		SDKDelegate.getInstance().state.setFacebookId(fid);
		SDKDelegate.getInstance().state.setFacebookName(nameStr);

		// have the SDK load in the client library ca bundle from its resources in the assets dir
		CABundleHelper.useCABundleFromAssets(this);
		
		// give the network info helper the application context
		NetworkInfo.context = getApplicationContext();

		// This only issues the request; the returned int is just logged. The real result arrives
		// later as response subtype 1 through dispatchQueue and connectorCreated.
		int res = SDKDelegate.getInstance().api.createConnector("https://voice.example/api2");
		
		Log.d(TAG, "CONNECTOR request issued"+ res);
	}
	
	private void dispatchQueue(vx_message_base_t result) {

		// Each message is logged as XML first, and the native string from message_to_xml is freed
		// once it has been converted.
		SWIGTYPE_p_sdk_string str = VxClientProxy.message_to_xml(result);
		if(str != null) {
		  Log.d("SDKMESSAGE", VxClientProxy.sdk_string_to_string(str));
		  VxClientProxy.free_sdk_string(str);
		}
		
		// Any subtype not listed in either switch falls through, so the message is only logged and
		// freed.
		if (result.getType()==vx_message_type.msg_response) {			
			vx_resp_base_t bse_msg = new vx_resp_base_t();
			bse_msg.setMessage(result);
			vx_response_type resp_subtype = VxClientProxy.msg_resp_subtype(result);
			Log.i("LANRODEX", "message resp_subtype"+resp_subtype);
			// Read once before the switch, so every case in the response branch sees the same
			// call-action value even if a handler changes it.
			boolean isCallAction = SDKDelegate.getInstance().state.isCallAction(); 
			switch (resp_subtype.swigValue()) {
			case 1://resp_connector_create:
				try {
					// Any exception while processing the connector response, IOException and
					// AuthException included, sends the same message to relogin. The message is
					// still alive there because destroy_message runs only after the switch.
					connectorCreated(result);
				} catch (Exception e) {
					e.printStackTrace();
					relogin(result);
				}
				break;
			case 2://resp_connector_initiate_shutdown:
				vx_resp_connector_initiate_shutdown_t responseConnectorShutdown = VxClientProxy.vx_message_base_t2vx_resp_connector_initiate_shutdown_t(result);
				// The model records the shutdown before the log helper runs and before the choice
				// between stopping the thread and recovering.
				SDKDelegate.getInstance().state.mModelUpdater.connectorShutdown(responseConnectorShutdown);
				responseconnectorintiateshutdown(result);
				if (shuttingDown) {
					Log.i(TAG, "Shutting down listener thread");
					shutdownListenerThread();
				} else {
					Log.i(TAG, "Attempting sdk connection recovery");
					SDKDelegate.getInstance().recoveryApi.initiateConnectorIfPossible(this);
				}
				break;
			case 4://resp_account_logout:
				Log.i(TAG,"Anonymous account logout");
				responseAccountLogout(result);
				break;
			case 6://resp_sessiongroup_create:
				Log.i("SDKModel", "callaction "+isCallAction);
				// Session group create and add-session responses are handled only while a call
				// action is attempting a call or voicemail. Otherwise they are logged and dropped.
				if (isCallAction && SDKDelegate.getInstance().state.isAttemptingCallOrVoiceMail()) {
					sessionGroupCreate(result);
				} else {
					Log.i(TAG, "Not responding to session group create because !isAttemptingCallOrVoiceMail");
				}
				break;
			case 7://resp_sessiongroup_terminate:
				responsesessiongroupterminate(result);
				break;
			case 8://resp_sessiongroup_add_session:
				if (isCallAction && SDKDelegate.getInstance().state.isAttemptingCallOrVoiceMail()) {
					sessiongroupaddsession(result);
				} else {
					Log.i(TAG, "Not responding to session group add session because !isAttemptingCallOrVoiceMail");
				}
				break;
			case 13://resp_sessiongroup_set_tx_session:
				responsesessionsettxsession(result);
				break;
			case 16: // vx_resp_session_create:
				vx_resp_session_create_t create = VxClientProxy.vx_message_base_t2vx_resp_session_create_t(result);
				SDKDelegate.getInstance().state.mModelUpdater.sessionCreated(create);
				break;
			case 18: // resp_session_media_connect:
				vx_resp_session_media_connect_t connect = VxClientProxy.vx_message_base_t2vx_resp_session_media_connect_t(result);
				SDKDelegate.getInstance().state.mModelUpdater.sessionMediaConnected(connect);
				break;
			case 19: // vx_resp_session_media_disconnect:
				vx_resp_session_media_disconnect_t disconnect = VxClientProxy.vx_message_base_t2vx_resp_session_media_disconnect_t(result);
				SDKDelegate.getInstance().state.mModelUpdater.sessionMediaDisconnected(disconnect);
				break;

			case 61://resp_connector_mute_local_mic:
				responseconnectormutelocalmic(result);
				break;
			case 132://resp_account_authtoken_login:
				accountAuthTokenLoggedIn(result);
				break;
			}
		} else if (result.getType()==vx_message_type.msg_event) {
			vx_event_type event_subtype = VxClientProxy.msg_evt_subtype(result);
			Log.i("LANRODEX", "event  sub type "+ event_subtype);
			switch (event_subtype.swigValue()) {
			case 2:// evt_account_login_state_change:
				accountLoginStateChange(result);
				break;
			case 20: // evt_media_stream_updated:
				mediaStreamUpdated(result);
				break;
			case 22:// evt_sessiongroup_added:
				vx_evt_sessiongroup_added_t sessiongroupAddedEvent = VxClientProxy.vx_message_base_t2vx_evt_sessiongroup_added_t(result);
				SDKDelegate.getInstance().state.mModelUpdater.sessionGroupAdded(sessiongroupAddedEvent);
				// The model always records the added group. The logging helper runs only when no
				// call action is active and no call is being received.
				if (!SDKDelegate.getInstance().state.isCallAction() && SDKDelegate.getInstance().state.isNotReceivingCall()) {
					sessionGroupAdded(result);
				}
				break;
			case 23:// evt_sessiongroup_removed:
				eventSessiongroupRemoved(result);
				break;
			case 24://evt_session_added:
				vx_evt_session_added_t sessionAddedEvent = VxClientProxy.vx_message_base_t2vx_evt_session_added_t(result);
				SDKDelegate.getInstance().state.mModelUpdater.sessionAdded(sessionAddedEvent);
				if (!SDKDelegate.getInstance().state.isCallAction() && SDKDelegate.getInstance().state.isNotReceivingCall()) {
					sessionAdded(result);
				}
				break;
			case 25://evt_session_removed:
				vx_evt_session_removed_t sessionRemovedEvent = VxClientProxy.vx_message_base_t2vx_evt_session_removed_t(result);
				// The incoming call session is looked up before mModelUpdater.sessionRemoved runs,
				// so it reflects the model as it stood before this removal.
				SDKSession incomingCallSession = null;
				SDKAccount account = SDKDelegate.getInstance().state.mSdkModel.getActiveAccount();
				if (account != null) {
					incomingCallSession = account.findAlienCallSession();
				}
				SDKDelegate.getInstance().state.mModelUpdater.sessionRemoved(sessionRemovedEvent);
				// eventSessionRemoved runs when no call action is in progress or when the call is
				// PSTN. It closes the call dialog only if the removed session is the active one.
				if (!SDKDelegate.getInstance().state.isCallAction() || SDKDelegate.getInstance().state.isCallTypePstn()) {
					eventSessionRemoved(result);
				}
				// If the removed session belonged to the incoming call's group,
				// cleanupSessionGroup ends that group once it has no sessions left.
				if (incomingCallSession != null) {
					String sessionGroupHandle = sessionRemovedEvent.getSessiongroup_handle();
					if (incomingCallSession.getSessionGroupHandle().equals(sessionGroupHandle)) {
						cleanupSessionGroup(sessionGroupHandle);
					}
				}
				break;
			case 26://evt_participant_added:
				participantAdded(result);
				break;
			case 27://evt_participant_removed:
				partcipantremoved(result);
				break;
			case 28://evt_participant_updated:
				participantUpdated(result);
				break;
			case 31: // evt_session_updated:
				vx_evt_session_updated_t sessionUpdatedEvent = VxClientProxy.vx_message_base_t2vx_evt_session_updated_t(result);
				SDKDelegate.getInstance().state.mModelUpdater.sessionUpdated(sessionUpdatedEvent);
				// The model always records the update. The sessionUpdated hook runs only when no
				// call is being given.
				if (!SDKDelegate.getInstance().state.isGivingCall()) {
					sessionUpdated(result);
				}
				break;
			case 32:// evt_sessiongroup_updated:
				// A group update counts as ready to place the call only during a call action that
				// is attempting but not yet giving a call.
				if (SDKDelegate.getInstance().state.isCallAction() && SDKDelegate.getInstance().state.isAttemptingCallButNotGiving()) {
					sessionGroupUpdated(result);
				}
				break;
			}
		}
		// Every path through the switches ends here, so no handler may keep the message for later
		// use.
		VxClientProxy.destroy_message(result);
	}

	private void cleanupSessionGroup(String sessionGroupHandle) {
		// Ends the group's call only when the handle is non-null, the model still has the group
		// and the group holds no sessions. A group that still has a session keeps running.
		if (sessionGroupHandle!=null) {
			SDKSessionGroup sessionGroup = SDKDelegate.getInstance().state.mSdkModel.findSessionGroupByHandle(sessionGroupHandle);
			if (sessionGroup!=null) {
				boolean hasSessions = sessionGroup.hasSessions();
				if (!hasSessions) {
					SDKDelegate.getInstance().api.endCall(sessionGroupHandle);
				}
			}
		}
	}

	/**
	 * A login failure is always reported first. A retry is attempted only while the network is up,
	 * and each failed retry has the recovery manager ask for a new connector 5 seconds later
	 * (FAILED_LOGIN_RETRY_TIMEOUT = 5*1000 ms), whose response comes back through dispatchQueue,
	 * with no upper limit on attempts.
	 */
	private void relogin(final vx_message_base_t result) {
		loginFailed();
		if(isNetworkConnectionOn()) {
			Log.e(TAG, "Login Failed , Try ReLogin");
			try {
				// Processes the same response again. connectorCreated again updates the model and,
				// on a non-OK status, may itself start recovery or an anonymous logout without
				// throwing.
				connectorCreated(result);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to create connector.", ex);
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						SDKDelegate.getInstance().recoveryApi.initiateConnectorIfPossible(CallReceiverService.this);
					}
				}, FAILED_LOGIN_RETRY_TIMEOUT);
			}
		}
	}
	
	protected boolean isNetworkConnectionOn() {
		// relogin retries only when this returns true.
		return NetworkUtil.hasConnectivity();
	}

	/**
	 * Set by loginFailed and cleared by broadCastLoggedIn and by NetworkChangeReceiver when
	 * connectivity returns. registerCallback reports it ahead of any other status.
	 */
	private boolean isLoginFailed = false;
	private void loginFailed() {
		// The flag is set before the client is told, so a client that registers during this call
		// still sees the failure. The status notification then changes to the failure text.
		isLoginFailed = true;
		if(mCallBack != null) {
			try {
				mCallBack.setLoginFailed();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		showNotification("Login Failed");
	}

	private void handleCallEnded() {
		Log.i(TAG, "Inform ui delegates that call ended");
		// Shared end point for every path that closes the call dialog: a failed add-session, a
		// NO_EXIST group create, a terminate, removals, declines on PSTN calls, and media state 1
		// during a call.
		SDKDelegate.getInstance().api.closeCallDialogInCalleeSide();
	}
	
	private void broadCastLoggedIn() {
		// Clears the failure flag and updates the status text only. accountLoginStateChange calls
		// the client's setLoginSuccess right after this.
		isLoginFailed = false;
		showNotification("Signed in");
	}

	private void handleReadyToMakeCall(String sessionGroupHandle) {
		SDKDelegate.getInstance().api.nowReadyToMakeCall(sessionGroupHandle);
		// Runs each time a group becomes ready to call, so every ready group uploads one purchase
		// tracking event of 1.0 USD.
		FiksuTrackingManager.uploadPurchaseEvent(this, "", 1.0, "USD");
	}
	
	public void handleIncomingCall(ArrayList<String> list) {
		// The keyguard is disabled through the shared static lock so the alert activity can appear
		// over the lock screen. FLAG_ACTIVITY_NEW_TASK is required because a Service context has
		// no activity task to start into. The list travels as the serializable ALERT extra.
		if (mLock == null) {
		   mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE); 
		   mLock = mKeyGuardManager.newKeyguardLock("TEST"); 
		}
		mLock.disableKeyguard();
		Intent alertIntent = new Intent(this, IncomingCallAlert.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("ALERT", list);
		alertIntent.putExtras(bundle);
		alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(alertIntent);
	}
		
	private void handleVoiceMailCompleted() {
		SDKDelegate.getInstance().api.vmailCompleted();
	}
	
	protected void sessionUpdated(vx_message_base_t basemsg) {
	}

	private void sessiongroupaddsession(vx_message_base_t basemsg) {
		  vx_resp_sessiongroup_add_session_t obj = VxClientProxy.vx_message_base_t2vx_resp_sessiongroup_add_session_t(basemsg);
		  Log.i("LANRODEX", "session groupaddession status code"+ obj.getBase().getStatus_code());
		  Log.i("LANRODEX", "session groupaddession: status string"+obj.getBase().getStatus_string());
		  Log.i("LANRODEX", "session groupaddession: return code"+obj.getBase().getReturn_code());
		  Log.i("LANRODEX", "session groupaddession: status info"+obj.getBase().getExtended_status_info());
		  // Any status other than OK closes the call dialog through handleCallEnded; success is
		  // only logged.
		  if (SDKErrorCodes.SessionGroupError.isErrorOK(obj.getBase().getStatus_code())) {
		       Log.i(TAG, "Successfully added session group : "+obj.getSession_handle());
		  } else {
			  handleCallEnded();
		  }
	}
	
	private void sessionGroupCreate(vx_message_base_t basemsg) {
		  vx_resp_sessiongroup_create_t obj = VxClientProxy.vx_message_base_t2vx_resp_sessiongroup_create_t(basemsg);
		  Log.i("LANRODEX", "session groupcreate status code"+ obj.getBase().getStatus_code());
		  Log.i("LANRODEX", "session groupcreate: status string"+obj.getBase().getStatus_string());
		  Log.i("LANRODEX", "session groupcreate: return code"+obj.getBase().getReturn_code());
		  Log.i("LANRODEX", "session groupcreate: status info"+obj.getBase().getExtended_status_info());
		  // Only the NO_EXIST status is acted on: the SDK's status string is shown as a toast and
		  // the call dialog is closed. Every other status, success or not, is only logged.
		  if (obj.getBase().getStatus_code() == SDKErrorCodes.SessionGroupError.NO_EXIST.getCode()) {
			  Toast.makeText(this, obj.getBase().getStatus_string(), Toast.LENGTH_SHORT).show();
			  handleCallEnded();
		  }
	}
	
	private void connectorCreated(vx_message_base_t basemsg) throws IOException,
			AuthException {
		vx_resp_connector_create_t connectorObj = VxClientProxy.vx_message_base_t2vx_resp_connector_create_t(basemsg);
		Log.i("LANRODEX", "conncetor status code"+connectorObj.getBase().getStatus_code());
		Log.i("LANRODEX", "conncetor return code"+connectorObj.getBase().getReturn_code());
		Log.i("LANRODEX", "connctor status "+connectorObj.getBase().getStatus_string());
		Log.i("LANRODEX", "conncetor ext status "+connectorObj.getBase().getExtended_status_info());
		
		// The model is updated for every outcome, before the status is checked.
		SDKDelegate.getInstance().state.mModelUpdater.connectorCreated(connectorObj);
		
		int statusCode = connectorObj.getBase().getStatus_code();
		// On success the last error is cleared, the api is told, and the connector handle and SDK
		// version are saved in default shared preferences as connection_handler and sdk_version.
		// commit writes them before returning.
		if (SDKErrorCodes.ConnectorError.isErrorOK(statusCode)) {
			SDKDelegate.getInstance().clearLastError();
			String connectorHandle = connectorObj.getConnector_handle();
			Log.i(TAG, "connector handle="+connectorHandle);
			String sdk_version = connectorObj.getVersion_id();			
			SDKDelegate.getInstance().api.connectorCreated(true);
			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edit.putString("connection_handler", connectorHandle);
			edit.putString("sdk_version", sdk_version);
			edit.commit();	
			Log.i("LANRODEX", "new connector handler");
		} else {
			SDKErrorCodes.ConnectorError error = SDKErrorCodes.ConnectorError.fromInt(statusCode);
			SDKDelegate.getInstance().setLastError(error);
			// Failing to resolve the hostname or to connect to the server starts recovery. Any
			// other failure logs the state and asks for an anonymous logout.
			if (statusCode==SDKErrorCodes.ConnectorError.UNABLE_TO_RESOLVE_HOSTNAME.getCode() ||
				statusCode==SDKErrorCodes.ConnectorError.FAILED_TO_CONNECT_TO_SERVER.getCode()) {
				//recoverable networking errors try to reconnect
				Log.i(TAG, "Attempting sdk connection recovery from connectorCreated response");
				SDKDelegate.getInstance().recoveryApi.initiateConnectorIfPossible(this);
			} else {
				SDKDelegate.getInstance().state.LogState();
				// account_handler is written by accountLoginStateChange when an account comes
				// online. Without a stored non-empty value, an empty handle is passed.
				String account_handler = PreferenceManager.getDefaultSharedPreferences(this).getString("account_handler", null);
				if(account_handler!= null && account_handler.length() != 0) {
					SDKDelegate.getInstance().api.tryAnonymousLogout(account_handler);
				} else {
					SDKDelegate.getInstance().api.tryAnonymousLogout("");
				}
			}
		} 
	}
	private void accountAuthTokenLoggedIn(vx_message_base_t basemsg) {
		vx_resp_account_authtoken_login_t obj = VxClientProxy.vx_message_base_t2vx_resp_account_authtoken_login_t(basemsg);
		Log.i("LANRODEX", "authLogin: status code "+obj.getBase().getStatus_code());
		Log.i("LANRODEX", "authLogin: status string "+obj.getBase().getStatus_string());
		Log.i("LANRODEX", "authLogin: return code "+obj.getBase().getReturn_code());
		Log.i("LANRODEX", "authLogin: status info "+obj.getBase().getExtended_status_info());

		SDKDelegate.getInstance().state.mModelUpdater.accountAuthtokenLoggedIn(obj);

		int statusCode = obj.getBase().getStatus_code();
		// Any non-OK login status records the error and shuts the connector down. That shutdown
		// response (subtype 2) then starts recovery unless the service is being destroyed. A
		// missing-credentials or timeout status first invalidates the token if it was still marked
		// valid.
		if (!SDKErrorCodes.AccountError.isErrorOK(statusCode)) {
			SDKErrorCodes.AccountError error = SDKErrorCodes.AccountError.fromInt(statusCode);
			SDKDelegate.getInstance().setLastError(error);
			if (statusCode==SDKErrorCodes.AccountError.MISSING_CREDENTIALS.getCode() ||
					statusCode==SDKErrorCodes.AccountError.TIMEOUT.getCode()) {
				if (SDKDelegate.getInstance().state.isLanrodexTokenValid()) {
					// a token that was marked valid has stopped working, so drop it
					SDKDelegate.getInstance().state.invalidateLanrodexToken();
				}
			}
			//shutdown connector on any failure
			SDKDelegate.getInstance().api.shutDownConnector();
		} else {
			SDKDelegate.getInstance().clearLastError();
		}
	}
	
	private void responseAccountLogout(vx_message_base_t basemsg) {
		vx_resp_account_logout_t obj = VxClientProxy.vx_message_base_t2vx_resp_account_logout_t(basemsg);
		Log.i("LANRODEX", "Logout: status code"+ obj.getBase().getStatus_code());
		Log.i("LANRODEX", "Logout: status string"+obj.getBase().getStatus_string());
		Log.i("LANRODEX", "Logout: return code"+obj.getBase().getReturn_code());
		Log.i("LANRODEX", "Logout: status info"+obj.getBase().getExtended_status_info());
		// A failed logout also shuts the connector down. A successful one is only logged.
		if (!SDKErrorCodes.AccountError.isErrorOK(obj.getBase().getStatus_code())) {
			SDKDelegate.getInstance().api.shutDownConnector();
		}
	}
	
	private void responseconnectorintiateshutdown(vx_message_base_t basemsg){
		vx_resp_connector_initiate_shutdown_t obj = VxClientProxy.vx_message_base_t2vx_resp_connector_initiate_shutdown_t(basemsg);
        Log.i("LANRODEX", "Connector intiate shutdown: status code"+ obj.getBase().getStatus_code());
        Log.i("LANRODEX", "Connector intiate shutdown: status string"+obj.getBase().getStatus_string());
        Log.i("LANRODEX", "Connector intiate shutdown: return code"+obj.getBase().getReturn_code());
        Log.i("LANRODEX", "Connector intiate shutdown: status info"+obj.getBase().getExtended_status_info());
        
	}
	
	protected void responsesessionsettxsession(vx_message_base_t result) {
		vx_resp_sessiongroup_set_tx_session_t obj = VxClientProxy.vx_message_base_t2vx_resp_sessiongroup_set_tx_session_t(result);
        Log.i("LANRODEX", "settxsession: status code"+ obj.getBase().getStatus_code());
        Log.i("LANRODEX", "settxsession: status string"+obj.getBase().getStatus_string());
        Log.i("LANRODEX", "settxsession: return code"+obj.getBase().getReturn_code());
        Log.i("LANRODEX", "settxsession: status info"+obj.getBase().getExtended_status_info());
        
	}
	
	protected void responseconnectormutelocalmic(vx_message_base_t result) {
		vx_resp_connector_mute_local_mic_t obj = VxClientProxy.vx_message_base_t2vx_resp_connector_mute_local_mic_t(result);
        Log.i("LANRODEX", "Connector mutelocal mic: status code"+ obj.getBase().getStatus_code());
        Log.i("LANRODEX", "Connector mutelocal mic: status string"+obj.getBase().getStatus_string());
        Log.i("LANRODEX", "Connector mutelocal mic: return code"+obj.getBase().getReturn_code());
        Log.i("LANRODEX", "Connector mutelocal mic: status info"+obj.getBase().getExtended_status_info());
	}
	
	protected void responsesessiongroupterminate(vx_message_base_t result) {
			vx_resp_sessiongroup_terminate_t obj = VxClientProxy.vx_message_base_t2vx_resp_sessiongroup_terminate_t(result);
			Log.i("LANRODEX", "session group terminate: status code"+ obj.getBase().getStatus_code());
			Log.i("LANRODEX", "session group terminate: return code"+obj.getBase().getReturn_code());
			// Example: an OK terminate while isAttemptingVoiceMail is true calls
			// callFailOverToVoicemail. Any other result closes the call dialog, but only when no
			// active call session remains.
			if (SDKErrorCodes.SessionGroupError.isErrorOK(obj.getBase().getStatus_code()) && 
				SDKDelegate.getInstance().state.isAttemptingVoiceMail()) {
				Log.i("LANRODEX", "going to voicemail");
				SDKDelegate.getInstance().api.callFailOverToVoicemail();
			} else {
				if (SDKDelegate.getInstance().state.getSessionForActiveCall()==null) {
					handleCallEnded();
				}
			}
	}
	
	/*
	 * 
	 * ############### Voice Over IP Events
	 * 
	 */
	private void accountLoginStateChange(vx_message_base_t basemsg) {
		vx_evt_account_login_state_change_t obj = VxClientProxy.vx_message_base_t2vx_evt_account_login_state_change_t(basemsg);
		Log.i("LANRODEX", "Event account login state change: status info " + obj.getBase().getExtended_status_info());
		int state = obj.getState().swigValue();
		Log.i("LANRODEX", "Login " + state);
		String accountHandle = obj.getAccount_handle();
		String connectionHandle = SDKDelegate.getInstance().state.getActiveConnectionHandle();
		// The login status is set false before the switch. Every state except 1 therefore leaves
		// it false, and only state 1 sets it true at the end of its branch.
		DataMngr.getMngr().setVoipLoggingStatus(false);
		SDKDelegate.getInstance().state.mModelUpdater.accountLoginStateChange(obj);

		switch (state) {
		case 0: // OFFLINE
		{
			DataMngr.getMngr().setVoipLoggingStatus(false);
			// close connector
			SDKDelegate.getInstance().api.shutDownConnector();
		}
			break;
		case 1: // ONLINE
			// The account handle is stored for a later anonymous logout only when a connection
			// handle exists.
			if (connectionHandle!=null) {
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
				edit.putString("account_handler", accountHandle);
				Log.i(TAG, "account handler"+accountHandle);					
				edit.commit();
			}
			broadCastLoggedIn();
			if(mCallBack != null)
				try {
					mCallBack.setLoginSuccess();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			DataMngr.getMngr().setVoipLoggingStatus(true);
			break;
		default:
			break;
		}
		// Always runs after the model update, so the api receives isLoggedIn computed from the new
		// state.
		SDKDelegate.getInstance().api.accountLoginStateChange(SDKDelegate.getInstance().state.isLoggedIn());
	}
	
	private void sessionGroupUpdated(vx_message_base_t basemsg) {
		vx_evt_sessiongroup_updated_t obj = VxClientProxy.vx_message_base_t2vx_evt_sessiongroup_updated_t(basemsg);
		Log.i("LANRODEX", "Event session group updated: status info"+ obj.getBase().getExtended_status_info());
		// The group handle from the event is what the api is told is ready to call.
		handleReadyToMakeCall(obj.getSessiongroup_handle());
	}
	
	private void sessionGroupAdded(vx_message_base_t basemsg) {
		vx_evt_sessiongroup_added_t obj = VxClientProxy.vx_message_base_t2vx_evt_sessiongroup_added_t(basemsg);
		Log.i("LANRODEX", "Event session group added: status info"+ obj.getBase().getExtended_status_info());
	}
	
	private void sessionAdded(vx_message_base_t basemsg) {
		vx_evt_session_added_t obj = VxClientProxy.vx_message_base_t2vx_evt_session_added_t(basemsg);
		Log.i("LANRODEX", "Event sessionAdded: status info"+ obj.getBase().getExtended_status_info());
	}
	
	private void mediaStreamUpdated(vx_message_base_t basemsg) {
		SDKDelegate.getInstance().state.logVoIPState();
		vx_evt_media_stream_updated_t obj = VxClientProxy.vx_message_base_t2vx_evt_media_stream_updated_t(basemsg);
		vx_session_media_state state = obj.getState();
		Log.i("LANRODEX", "State code="+state.swigValue() + "status string=="+obj.getStatus_string() + "status code==" + obj.getStatus_code());
		
		// The model gets the event together with the current network type before any state branch
		// runs. State 1 sorts out declined, unanswered and ended calls, 2 moves a call into the
		// in-call or voicemail state, 3 handles ringing, and 6 handles connecting.
		SDKDelegate.getInstance().state.mModelUpdater.mediaStreamUpdated(obj,(new DeviceInfo(this)).getNetworkType());
		switch (state.swigValue()) {
		case 1:
			int code = obj.getStatus_code();
			// A non-OK status during a non-PSTN call attempt reports an app data failure. The
			// classification below still runs.
			if (!SDKErrorCodes.MediaStreamError.isErrorOK(code)){
				if (SDKDelegate.getInstance().state.isAttemptingNonPSTNCall()) {
					SDKDelegate.getInstance().api.userAppDataFailure();
				}
			}
			// A decline covers CALLEE_DECLINED in any state, but CALLEE_BUSY only during a call
			// action that is giving a call. Example: CALLEE_BUSY with no call action matches
			// neither of the first two branches and, if a call is up, reaches the
			// disconnected-session check.
			if (code==SDKErrorCodes.MediaStreamError.CALLEE_DECLINED.getCode() ||
				(code==SDKErrorCodes.MediaStreamError.CALLEE_BUSY.getCode() && 
				 SDKDelegate.getInstance().state.isCallAction() && SDKDelegate.getInstance().state.isGivingCall())) {
				handleCallDeclined(obj);
			} else if ((code==SDKErrorCodes.MediaStreamError.CALLEE_DID_NOT_ANSWER.getCode() ||
						code == SDKErrorCodes.MediaStreamError.DESTINATION_DOES_NOT_EXIST.getCode() ||
						code == SDKErrorCodes.MediaStreamError.CALLEE_OFFLINE.getCode()) &&
					   SDKDelegate.getInstance().state.isCallAction() &&
					   (SDKDelegate.getInstance().state.isGivingCall() || SDKDelegate.getInstance().state.isConnectingCall())) {
				handleCallWasNotAnswered(obj);
			} else if (SDKDelegate.getInstance().state.isInCall()) {
				SDKSession inCallSession = SDKDelegate.getInstance().state.getSessionForActiveCall();
				SDKSession disconnectedSession = SDKDelegate.getInstance().state.getSessionForDisconnectedMediaStream();
				if (disconnectedSession!=null) {
					if (disconnectedSession.getSessionGroupHandle().compareTo(obj.getSessiongroup_handle())==0 &&
							disconnectedSession.getHandle().compareTo(obj.getSession_handle())==0) {
						if (inCallSession==null) {
							handleCallEnded();
						}
					}
				} else {
					Log.w(TAG, "No active call session when call declined");
				}
			}
			// Runs for every state-1 event, whichever branch was taken.
			SDKDelegate.getInstance().api.logStats();
			break;
		case 2:
			String durable_media_id = obj.getDurable_media_id();
			Log.i("LANRODEX", "durablemedia_id"+durable_media_id);
			boolean isCallAction = SDKDelegate.getInstance().state.isCallAction();
			boolean isGivingCall = SDKDelegate.getInstance().state.isGivingCall();
			boolean isConnectingCall = SDKDelegate.getInstance().state.isConnectingCall();
			// A giving or connecting call becomes in-call. Otherwise a call action that is
			// attempting voicemail becomes a voicemail call, with transmission and an unmuted mic
			// ensured; anything else is ignored.
			if ((isCallAction && isGivingCall) || isConnectingCall) {
				SDKDelegate.getInstance().state.setVoipInCall();
				obj.getDurable_media_id();
				SDKDelegate.getInstance().api.mediaStreamUpdated();
			} else {
				boolean isAttemptingVoiceMail = SDKDelegate.getInstance().state.isAttemptingVoiceMail();
				if (isCallAction && isAttemptingVoiceMail) {
					SDKDelegate.getInstance().state.setVoipInVmailCall();
					obj.getDurable_media_id();
					SDKDelegate.getInstance().api.mediaStreamUpdated();
					SDKDelegate.getInstance().api.ensureVMailTransmitting();
					SDKDelegate.getInstance().api.ensureMicnotmuted();
				}
			}
			break;
		case 3:
			Log.i("LANRODEX", "incoming "+obj.getIncoming());
				// Incoming ringing is accepted only from the ready state. Any other busy state
				// refuses the new call. An outgoing stream that starts ringing moves the call from
				// connecting to giving, shows it ringing and starts the ringback.
				boolean incoming = (obj.getIncoming()==1)? true : false;
				// checking inbound media stream
				if(incoming && SDKDelegate.getInstance().state.isVoipReadyState()) {
					SDKSession session = SDKDelegate.getInstance().state.getSessionForIncomingCall();
					boolean noSession = SDKObjectModel.ifNullLogState(session, "Unable to locate session for call refusal");
					// Without a session the ring is only refused. With voicemail switched on,
					// incoming calls are refused at once and the state is returned to ready.
					if (noSession) {
						refuseCall(obj);
					} else if(DataMngr.getMngr().isVoiceMailOn()) {
						Log.i(TAG, "Refusing call while in voicemail");
						BobsledApp.getAnalyticsReporter().reportMakeCallCancel(AnalyticsReportHelper.getAnalyticsUID());
						SDKDelegate.getInstance().api.refuseCall(session.getSessionGroupHandle(), session.getHandle());
						SDKDelegate.getInstance().state.setCallAction(false);
						SDKDelegate.getInstance().state.setVoipReady();
					} else {
						// Both handles must match the session the state expects for the incoming
						// call. Otherwise the ring belongs to another session and is refused.
						if (session.getSessionGroupHandle().compareTo(obj.getSessiongroup_handle())==0 &&
							session.getHandle().compareTo(obj.getSession_handle())==0) {
							receivedCallfrom(session.getSessionGroupHandle(), session.getHandle());
						} else {
							Log.w(TAG, "Got obsolete session ringing event, refusing incoming call");
							refuseCall(obj);
						}
					}
				} else if(incoming && SDKDelegate.getInstance().state.isGettingCall()) {
					Log.w(TAG, "Already getting call for session ringing event, refusing incoming call");
					refuseCall(obj);
				} else if(incoming && SDKDelegate.getInstance().state.isAnsweringCall()) {
					Log.w(TAG, "Is already answering call, refusing incoming call");
					refuseCall(obj);
				} else if(incoming && SDKDelegate.getInstance().state.isInCall()) {
					Log.w(TAG, "Is already in call, refusing incoming call");
					refuseCall(obj);
				} else if(incoming && SDKDelegate.getInstance().state.isGivingCall()) {
					Log.w(TAG, "User is making call, refusing incoming call");
					refuseCall(obj);
				} else if(incoming && SDKDelegate.getInstance().state.isInVoicemailCall()) {
					Log.w(TAG, "User is in voice mail, refusing incoming call");
					refuseCall(obj);
				} else if (!incoming && SDKDelegate.getInstance().state.isConnectingCall()) {
					SDKDelegate.getInstance().state.setVoipGivingCall();
					BobsledApp.getAnalyticsReporter().reportOutboundCallRinging(AnalyticsReportHelper.getAnalyticsUID());
					SDKDelegate.getInstance().api.ring();
				}
			break;
		case 6:
			Log.v("LANRODEX", "Session Media Connecting");
			SDKDelegate.getInstance().state.logVoIPState();
			// A connecting stream moves an attempted call into the connecting state. If the call
			// has already ended, its group is ended and the state returns to ready.
			if (SDKDelegate.getInstance().state.isAttemptingCall()) {
				SDKDelegate.getInstance().state.setVoipConnectingCall();
			} else if (SDKDelegate.getInstance().state.isCallEnded()) {
				SDKDelegate.getInstance().api.endCall(obj.getSessiongroup_handle());
				SDKDelegate.getInstance().state.setVoipReady();
			}
			break;
		}
	}
	
	private void handleCallWasNotAnswered(
			vx_evt_media_stream_updated_t terminateCurrentCall) {
		// PSTN calls move to the ending state and other calls to trying voicemail. In both cases
		// the SDK is asked to end the event's session group.
		if (SDKDelegate.getInstance().state.isCallTypePstn()) {
			SDKDelegate.getInstance().state.setVoipEndingCall();
		} else {
			SDKDelegate.getInstance().state.setVoipTryingVMail();
		}
		Log.i("LANRODEX", "terminating current call");
		SDKDelegate.getInstance().api.endCall(terminateCurrentCall.getSessiongroup_handle());
	}

	private void handleCallDeclined(vx_evt_media_stream_updated_t obj) {
		// The cancellation is reported first. A PSTN call then closes the dialog at once; other
		// calls fail over to voicemail only when the disconnected-stream session matches the event
		// by group and session handle.
		BobsledApp.getAnalyticsReporter().reportCallCancelled(AnalyticsReportHelper.getAnalyticsUID());
		if (SDKDelegate.getInstance().state.isCallTypePstn()) {
			handleCallEnded();
		} else {
			SDKSession session = SDKDelegate.getInstance().state.getSessionForDisconnectedMediaStream();
			if (session!=null) {
				if (session.getSessionGroupHandle().compareTo(obj.getSessiongroup_handle())==0 &&
						session.getHandle().compareTo(obj.getSession_handle())==0) {
					gotoVoiceMail(obj);
				}
			} else {
				Log.w(TAG, "No active call session when call declined");
			}
		}
	}
	
	private void gotoVoiceMail(vx_evt_media_stream_updated_t obj) {
		// The state is changed before endCall, so responses that arrive for the ended group find
		// voicemail being attempted.
		Log.w(TAG, "Setting up state for voicemail failover");
		SDKDelegate.getInstance().state.setVoipTryingVMail();
		SDKDelegate.getInstance().api.endCall(obj.getSessiongroup_handle());
	}

	private void refuseCall(vx_evt_media_stream_updated_t obj) {
		// Refuses by the handles carried in the event itself, not by the state's session.
		SDKDelegate.getInstance().api.refuseCall(obj.getSessiongroup_handle(), obj.getSession_handle());
	}
	
	private void participantAdded(vx_message_base_t basemsg) {
		vx_evt_participant_added_t obj = VxClientProxy.vx_message_base_t2vx_evt_participant_added_t(basemsg);
		Log.i("LANRODEX", "Event participnatAdded: status info"
				+ obj.getBase().getExtended_status_info());
		Log.i("LANRODEX", "partcipant uri" + obj.getParticipant_uri());
		// Only logs the event and passes it to the model.
		SDKDelegate.getInstance().state.mModelUpdater.participantAdded(obj);
	}
	
	private void participantUpdated(vx_message_base_t basemsg) {
		vx_evt_participant_updated_t obj = VxClientProxy.vx_message_base_t2vx_evt_participant_updated_t(basemsg);
		Log.i("LANRODEX", "Event participantupdated: status info"
				+ obj.getBase().getExtended_status_info());
		Log.i("LANRODEX", "partcipant uri" + obj.getParticipant_uri());
		SDKDelegate.getInstance().state.mModelUpdater.participantUpdated(obj);
	}
	
	private void eventSessionRemoved(vx_message_base_t basemsg) {
		SDKSession session = SDKDelegate.getInstance().state.getSessionForActiveCall();
		vx_evt_session_removed_t obj = VxClientProxy.vx_message_base_t2vx_evt_session_removed_t(basemsg);
		// The call dialog closes only when the removed session matches the active call session by
		// both handles.
		if (session!=null &&
			session.getSessionGroupHandle().compareTo(obj.getSessiongroup_handle())==0 &&
			        session.getHandle().compareTo(obj.getSession_handle())==0) {
			Log.i("LANRODEX","finishing closed activity");	
			handleCallEnded();
		}
		// Audio is reset on every removal: speakerphone off, the stored mic mute cleared and the
		// SDK mic unmuted.
		AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setSpeakerphoneOn(false);	
		DataMngr.getMngr().setMicMute(false);
		SDKDelegate.getInstance().api.unmuteMic();
	}
	
	private void eventSessiongroupRemoved(vx_message_base_t basemsg) {
		vx_evt_sessiongroup_removed_t obj = VxClientProxy.vx_message_base_t2vx_evt_sessiongroup_removed_t(basemsg);
		SDKDelegate.getInstance().state.mModelUpdater.sessionGroupRemoved(obj);
		// While isAttemptingVoiceMail holds, the dialog is not closed. Otherwise it closes once no
		// active call session remains.
		if (!SDKDelegate.getInstance().state.isAttemptingVoiceMail()) {
			if (SDKDelegate.getInstance().state.getSessionForActiveCall()==null) {
				handleCallEnded();
			}
		}
		AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setSpeakerphoneOn(false);	
		DataMngr.getMngr().setMicMute(false);
		SDKDelegate.getInstance().api.unmuteMic();
	}
	
	private void partcipantremoved(vx_message_base_t basemsg) {
		vx_evt_participant_removed_t obj = VxClientProxy.vx_message_base_t2vx_evt_participant_removed_t(basemsg);
		SDKDelegate.getInstance().state.mModelUpdater.participantRemoved(obj);
		String partcipantname = obj.getAccount_name();
		// The model and the api are told first, then audio is reset. If a call action is active,
		// voicemail is marked completed.
		SDKDelegate.getInstance().api.participantRemoved(partcipantname);
		AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		mAudioManager.setSpeakerphoneOn(false);	
		DataMngr.getMngr().setMicMute(false);
		SDKDelegate.getInstance().api.unmuteMic();
		boolean isCallAction = SDKDelegate.getInstance().state.isCallAction();
		if (isCallAction) {
			handleVoiceMailCompleted();
		}
	}
	
	private void receivedCallfrom(String sessionGroupHandle, String sessionHandle) {
		SDKSessionGroup sessionGroup = SDKDelegate.getInstance().state.mSdkModel.findSessionGroupByHandle(sessionGroupHandle);
		// A missing session group or session is logged and the ring is ignored. A missing caller
		// id ends the group's call instead of showing an alert.
		if (!SDKObjectModel.ifNullLogState(sessionGroup, "No session group for received call")) {
			SDKSession session = sessionGroup.getSessionByHandle(sessionHandle);
			if (!SDKObjectModel.ifNullLogState(session, "No session for received call")) {
				String callerId = session.getCallerId();
				if (callerId == null) {
					Log.w(TAG, "Ending call because there is no callerId " + sessionHandle + " "
							+ sessionGroupHandle);
					SDKDelegate.getInstance().api.endCall(sessionGroupHandle);
				} else {
					Date currentdate = new Date();
					AccountManager accManager = BobsledApp.getAccountManager();
					Account account = accManager.getPrimaryFacebookAccount();
					if (account==null) {
						// Without a primary Facebook account, the primary phone account supplies
						// the account id for the conversation row.
						account = accManager.getPrimaryPhoneAccount();
					}
					String accountDatabaseId = Long.toString(accManager.getAccountDatabaseId(account));
					ContentValues values = new ContentValues();
					values.put("account_id", accountDatabaseId);
					values.put("type", 0);
					values.put("uid", callerId);
					values.put("currenttime", currentdate.getTime());
					// Each accepted ring inserts a type 0 conversation row with the caller id and
					// the current time in milliseconds.
					Uri uri = mResolver.insert(DBConstants.URI_CONVERSATION, values);
					// Layout read by the alert: group handle, session handle, prompt format,
					// caller id twice, then the new row id.
					ArrayList<String> obj = new ArrayList<String>(5);
					obj.add(sessionGroupHandle);
					obj.add(sessionHandle);
					obj.add("%s is calling. Would you like to answer?");
					obj.add(callerId);
					obj.add(callerId);
					try {
						// If the insert gave no usable URI, the error is logged and the list keeps
						// five entries, without the row id.
						obj.add(Long.toString(ContentUris.parseId(uri)));
					} catch (Exception e) {
						Log.e(TAG,"Error getting user id for incoming call\n"+e.toString());
					}
					handleIncomingCall(obj);
				}
			}
		}
	}
	
	/**
	 * Runs on the SDK event thread. Each non-null message is logged and posted, wrapped in
	 * SDKMessageDispatch, to SDKDelegate's mainThreadDispatch, so dispatchQueue runs there and not
	 * on this thread.
	 */
	class MessageProcessor implements Runnable {
		private static final String LOG_TAG = "MessageProcessor";
		
		public void run() {
			Log.i(LOG_TAG, "Running");
			while (true) {
				if (listenForSDKMessages) {
					try {
						final vx_message_base_t msg = MessageQueue.get_next_message();
						// A null message skips the continue and reaches the return, ending the
						// thread. So does a false flag; an exception only moves on to the next
						// turn.
						if (msg != null) {
							logMessage("got message %s", msg);
							SDKDelegate.getInstance().mainThreadDispatch.post(new SDKMessageDispatch(msg));
							continue;
						}
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
				} else {
					Log.i(LOG_TAG, "Done");
				}
				return;
			}
		}

        private void logMessage(String formatString, vx_message_base_t message) {
            // The native XML string is freed after formatting. The message itself stays alive for
            // dispatch.
            SWIGTYPE_p_sdk_string xml = VxClientProxy.message_to_xml(message);
            String xmlString = VxClientProxy.sdk_string_to_string(xml);
            Log.i(LOG_TAG, String.format(formatString, xmlString));
            VxClientProxy.free_sdk_string(xml);
        }
	}
	
	class SDKMessageDispatch implements Runnable {
		/**
		 * Carries one message across threads. dispatchQueue destroys the message, so each instance
		 * must run at most once.
		 */
		vx_message_base_t msg = null;
		public SDKMessageDispatch(vx_message_base_t aMsg) {
			msg = aMsg;
		}
		@Override
		public void run() {
			dispatchQueue(msg);
		}
	}
	
	public void registerNetworkstate() {
		// Connectivity and Wi-Fi state changes both arrive here. onReceive acts only on
		// connectivity changes and just logs the Wi-Fi ones.
		mBroadcastReceiver = new NetworkChangeReceiver();
		IntentFilter mFilter   = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		mFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
	    registerReceiver(mBroadcastReceiver, mFilter);
	} 
	
	class NetworkChangeReceiver extends BroadcastReceiver {
		
		private void logNetworkChangeEvent(Context context, Intent intent) {
			try {
				String logMsg = intent.getAction();
		        final ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		        final android.net.NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
			    // For a connectivity change, the log line gets the no-connectivity extra and, when
			    // connected, the active network's details. Otherwise it gets the Wi-Fi state and
			    // connection info.
			    if (intent.getAction().compareTo("android.net.conn.CONNECTIVITY_CHANGE") == 0) {
		            boolean noConnectivity =
		                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		            logMsg += " noConnectivity="+Boolean.toString(noConnectivity);
		            if (!noConnectivity && networkInfo!=null) {
		            	logMsg += " " + networkInfo.toString();
		            }
			    } else {
			    	WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			    	WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			    	logMsg += " state= "+wifiMgr.getWifiState();
			    	if (wifiInfo!=null) {
			    		logMsg += " "+wifiInfo.toString();
			    	}
			    }
	            Log.e(TAG,logMsg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		private String logLocalIpAddresses() {
			// Logs every address of every network interface. The return value is always null.
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						Log.e(TAG, "iface "+intf.getDisplayName()+", address: "+inetAddress.getHostAddress());
					}
				}
			} catch (Exception ex) {
				Log.e(TAG,ex.toString());
			}
			return null;
		}

		
		public String getLocalIpAddress(String serviceUri) {
		  String addr = null;
		  try {
			  // Connecting a UDP socket sends no packet; it only fixes the route, so
			  // getLocalAddress reports the local address the system would use to reach
			  // serviceUri. Any failure, such as an unresolvable name, is logged and null is
			  // returned.
			  DatagramSocket socket = new DatagramSocket();
			  socket.connect(InetAddress.getByName(serviceUri), 5062);
			  addr = socket.getLocalAddress().getHostAddress();
			  socket.close();
			  Log.e(TAG,"Local endpoint "+addr);
		  } catch (Exception ex) {
				Log.e(TAG,ex.toString());
		  }
		  return addr;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {

			logNetworkChangeEvent(context, intent);
			
			if (isFirstLoad) {
				// The assignment sets isFirstLoad to false, since it is true here. Only the first
				// broadcast after registration is skipped, whichever action it carries.
				isFirstLoad =  (!(isFirstLoad)) ? true: false; 
				return;
			}

			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}

			final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				
			    // When the network drops, the client is only told. Reconnection waits for a later
			    // connectivity broadcast.
			    if (null != mCallBack) {
			    	try {
						mCallBack.setNetWorkDropped();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
			    }
			} else {
				logLocalIpAddresses();
				// When connectivity returns, the failure flag is cleared, the client is shown a
				// failed and dropped state, the login status is reset and an SDK reconnect starts.
				// If that reconnect logs in, accountLoginStateChange reports success.
				if (NetworkUtil.hasConnectivity()) {
					isLoginFailed = false;
					try {
						if (null != mCallBack) {
							mCallBack.setLoginFailed();
						    mCallBack.setNetWorkDropped();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					} 
					DataMngr.getMngr().setVoipLoggingStatus(false);
				    // tell the user that we are reconnecting
					showNotification("Reconnecting");
					SDKDelegate.getInstance().recoveryApi.attemptReconnectSDK();
				}
			}
		}
		
	}
	
	private String getRecevierName(String receiverid) {
		 // Returns the contact's name when a row matches the uid. Otherwise the id comes back
		 // unchanged.
		 Cursor cursor = getContentResolver().query(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null, "uid = ? ",new String[]{receiverid},null);
		 if (cursor.getCount() > 0) {
			 cursor.moveToFirst();
			 receiverid = cursor.getString(cursor.getColumnIndex("name"));
		 }
		 if (cursor != null && !cursor.isClosed()) {
			 cursor.close();
		 }
		 return receiverid;    
	 }
	
	protected void showChatMessageNotification(String receiverId,String message) {
		String s = receiverId + " : " + message;
		  int chatCount = 0;
		  // Counts conversations flagged new. A count of 0 keeps the generic title, 1 gives the
		  // singular title, and 2 or more give the plural one with the count; for example, 3
		  // yields a title ending in "3 unread conversations".
		  Cursor cursor = getContentResolver().query(DBConstants.URI_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS, null, "is_new = 1 " ,null,null);
		  chatCount = cursor.getCount();
		  if (cursor != null && !cursor.isClosed())
			  cursor.close();
		  int icon = R.drawable.taskbar_icon;        // icon from resources
		  CharSequence tickerText = s;              // ticker-text
		  long when = System.currentTimeMillis();         // notification time
		  CharSequence contentTitle = "Bobsled Calling - unread conversations";  // message title
		  if(chatCount == 1)
			  contentTitle = "Bobsled Calling - "+chatCount+" unread conversation";
		  else if(chatCount > 1)
			  contentTitle = "Bobsled Calling - "+chatCount+" unread conversations";
		  CharSequence contentText = s;      // message text
		 
		  Intent notificationIntent = new Intent();
		  notificationIntent.setAction("com.lanrodex.boblsed.CHAT_NOTIFICATION_ACTION");
		 
		  PendingIntent contentIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0);
		 
		  // the next two lines initialize the Notification, using the configurations above
		  mNotification  = new Notification(icon, tickerText, when);
		  mNotification.setLatestEventInfo(mContext, contentTitle,contentText,contentIntent);
		  // Uses id 102, so chat alerts never replace the status notification under 100.
		  // DEFAULT_ALL plays the default sound, vibration and lights, and FLAG_AUTO_CANCEL
		  // removes the alert when tapped.
		  mNotification.defaults = Notification.DEFAULT_ALL;
		  mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		  mNotificationManager.notify(102, mNotification);
	 }
	
	XMPPManager.XMPPChatListener mChatListener = new XMPPManager.XMPPChatListener() {
		
		@Override
		public void sendChatMessage(String senderId, String message) {
			// Outgoing messages are stored under the peer's id, with the user's own id as sender
			// and is_new false.
			FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
			if(account != null)
				addActiveChatId(senderId,account.getUserId(),message,false);
		}
		
		@Override
		public void receivedChatMessage(String receiverid, String message, boolean isNew) {
			// The peer's existing chat rows are marked read first, then the new row is inserted
			// with the isNew flag, so at most the newest row for that peer stays new.
			updateActiveChat(receiverid);
			addActiveChatId(receiverid,receiverid,message,isNew);
		}
		
		private String addActiveChatId(String id,String senderId,String mess,boolean isNew) {
			// Inserts a type 3 row and returns the new row id as the URI's last path segment.
			// Without a primary account, nothing is written and null is returned.
			AccountManager accManager = BobsledApp.getAccountManager();
			Account account = accManager.getPrimaryFacebookAccount();
			String accountDatabaseId = null;
			if (account != null) {
				accountDatabaseId = Long.toString(accManager.getAccountDatabaseId(account));
			}
			if (accountDatabaseId == null) {
				return null;
			}
			ContentValues values = new ContentValues();
			values.put("account_id", accountDatabaseId);
			values.put("type", 3);
			values.put("uid", id);
			values.put("sender_id", senderId);
			values.put("currenttime", new Date().getTime());
			values.put("last_mess", mess);
			values.put("is_new", isNew);
			Uri uri = mResolver.insert(DBConstants.URI_CONVERSATION, values);
			return uri.getLastPathSegment();
		}
		
		private void updateActiveChat(String id) {
			AccountManager accManager = BobsledApp.getAccountManager();
			Account account = accManager.getPrimaryFacebookAccount();
			String accountDatabaseId = null;
			if (account != null) {
				accountDatabaseId = Long.toString(accManager.getAccountDatabaseId(account));
			}
			if (accountDatabaseId == null) {
				return;
			}
			ContentValues values = new ContentValues();
			values.put("is_new", false);
			// Clears is_new on every type 3 row for this account and peer.
			mResolver.update(DBConstants.URI_CONVERSATION,values,
					"account_id = ? AND uid = ? AND type = ?" ,
					new String[]{accountDatabaseId,id,String.valueOf(3)});
			
		}
		
		@Override
		public void showChatNotification(String receiverid, String mess) {
			// Shows the contact name when one is known, else the raw id.
			String s = getRecevierName(receiverid);
			showChatMessageNotification(s,mess);
		}
	};
	
	private boolean isRunningForeground() {
		boolean runningInForegrount = false;
		// Checks only the first running process named after this package. The result is true only
		// if that process has IMPORTANCE_FOREGROUND.
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for(int i = 0; i < appProcesses.size(); i++) {
			ActivityManager.RunningAppProcessInfo appProcess = appProcesses.get(i);
			if (appProcess.processName.equals(getPackageName())) {
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					runningInForegrount = true;
				}
				break;
			}
		}
		return runningInForegrount;
	}
	
}
