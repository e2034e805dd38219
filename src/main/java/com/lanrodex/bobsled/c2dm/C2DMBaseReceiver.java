package com.lanrodex.bobsled.c2dm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrodex.bobsled.util.Log;

/**
 * Receives what the push service (C2DM) broadcasts to the app and hands it to the subclass: the
 * answer to a registration request (a registration id, an unregistration or an error) and the
 * pushed messages. The registration id is kept in the default preferences and sent to the server
 * through C2DMServerCommunication. The manifest declares the subclass as a receiver of the
 * REGISTRATION and RECEIVE actions.
 */
public abstract class C2DMBaseReceiver extends BroadcastReceiver {
	private static final String TAG = C2DMBaseReceiver.class.getSimpleName();

	private static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	private static final String PUSH_SERVICE_PACKAGE = "com.google.android.gsf";

	private static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String EXTRA_UNREGISTERED = "unregistered";
	private static final String EXTRA_ERROR = "error";
	private static final String EXTRA_FROM = "from";

	private static final String KEY_REGISTRATION_ID = "c2dm_registration_id";

	private final String mSenderId;

	/**
	 * @param senderId the account the app's pushes come from
	 */
	public C2DMBaseReceiver(String senderId) {
		mSenderId = senderId;
	}

	public final String getSenderId() {
		return mSenderId;
	}

	/**
	 * Called when the device has been registered; the id is already stored and sent on.
	 */
	public abstract void onRegistrered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	/**
	 * Called for each pushed message of this app's sender.
	 */
	public abstract void onMessage(Context context, Intent intent);

	@Override
	public final void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
			handleRegistration(context, intent);
		} else if (C2DM_INTENT.equals(action)) {
			final String from = intent.getStringExtra(EXTRA_FROM);
			if (from == null || from.equals(mSenderId)) {
				onMessage(context, intent);
			} else {
				Log.w(TAG, "Dropped a message from " + from);
			}
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		final String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		final String error = intent.getStringExtra(EXTRA_ERROR);
		final String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		if (unregistered != null) {
			prefs.edit().remove(KEY_REGISTRATION_ID).commit();
			onUnregistered(context);
		} else if (error != null) {
			Log.e(TAG, "Registration error " + error);
			onError(context, error);
		} else if (registrationId != null) {
			prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
			C2DMServerCommunication.regisitration(context, registrationId);
			onRegistrered(context, registrationId);
		}
	}

	/**
	 * The registration id the push service gave this device, or null before it has.
	 */
	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_REGISTRATION_ID, null);
	}

	/**
	 * Asks the push service to register the app for pushes from senderId. The answer comes as a
	 * REGISTRATION broadcast.
	 */
	public static void register(Context context, String senderId) {
		final Intent intent = new Intent(REQUEST_REGISTRATION_INTENT);
		intent.setPackage(PUSH_SERVICE_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		intent.putExtra("sender", senderId);
		try {
			context.startService(intent);
		} catch (RuntimeException e) {
			// no push service on this device
			Log.w(TAG, "Push registration is not available: " + e);
		}
	}
}
