package com.lanrodex.bobsled.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanrodex.bobsled.BobsledApp;

/**
 * Network state as the application context sees it.
 */
public final class NetworkUtil {

	private NetworkUtil() {
	}

	/**
	 * True when some network is connected (or connecting, so a request made now can go out once
	 * it is up). False without a connectivity service or an active network.
	 */
	public static boolean hasConnectivity() {
		Context context = BobsledApp.getContext();
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}
}
