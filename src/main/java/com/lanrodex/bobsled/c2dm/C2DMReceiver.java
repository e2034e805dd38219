package com.lanrodex.bobsled.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrodex.bobsled.util.Log;

/**
 * Class that receives the C2DM callbacks.
 */
public class C2DMReceiver extends C2DMBaseReceiver {
    private static final int notificatonID = 100;
	private static final String TAG = C2DMReceiver.class.getSimpleName();

    public C2DMReceiver() {
        super("push-sender@mail.example");
    }

    
    /**
	 * Called when the device has been registered for Cloud to Device messages
	 * 
	 * @param context
	 * @param registration
	 * 		registration ID received for this device.
	 */
    @Override
	public void onRegistrered(Context context, String registration) {
		Log.v(TAG, "Registration received");
	}

    
    /**
     * Called when the device has been unregistered for Cloud to Device messages
     */
	@Override
	public void onUnregistered(Context context) {
		
	}

	
	/**
     * Called when the device has encountered a C2DM Error
     */
	@Override
	public void onError(Context context, String errorId) {
		// Broadcast on every error, whatever errorId is, before the error is logged.
		context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));
		Log.e(TAG, "errorId " + errorId);

	}

	/**
     * Called every time the device receives a push notification
     */
	@Override
	public void onMessage(Context context, Intent intent) {
		// Incoming messages are only logged.
		Log.v(TAG, "Message Received");
		
		Bundle extras = intent.getExtras();
	}

	/**
	 * Returns the notification ID; no notification is shown.
	 */
	@SuppressWarnings("deprecation")
	public int showNotification(Context context, final String name, Bundle extras, boolean background) {
		// Always returns the constant 100, so every call reports the same notification ID whatever
		// the name, extras or background flag.
		return notificatonID;
	}
}
