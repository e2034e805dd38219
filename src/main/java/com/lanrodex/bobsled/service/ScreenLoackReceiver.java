/*
 * Tracks screen power broadcasts in static fields that any code in the process can read without
 * holding a receiver instance.
 */
package com.lanrodex.bobsled.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrodex.bobsled.util.Log;

/**
 * Receives broadcasts for the SCREEN_ON or SCREEN_OFF events and records the screen state.
 */

public class ScreenLoackReceiver extends BroadcastReceiver {

	/**
	 * Stays -1 until the first SCREEN_ON or SCREEN_OFF broadcast arrives. After that it is 1 for
	 * on and 0 for off.
	 */
	public static int screenState = -1;
	public static boolean isLightOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.w("TEST", " action : " + intent.getAction());

		// Any other action leaves both fields unchanged.
		if (intent.getAction().equalsIgnoreCase("android.intent.action.SCREEN_ON")) 
		{
			screenState = 1;
			isLightOn = true;
		} 
		else if (intent.getAction().equalsIgnoreCase("android.intent.action.SCREEN_OFF")) 
		{
			screenState = 0;
			isLightOn = false;
		}

	}

}
