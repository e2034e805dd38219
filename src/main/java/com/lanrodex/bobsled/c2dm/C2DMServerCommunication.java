package com.lanrodex.bobsled.c2dm;

import android.content.Context;

/**
 * Used to communicate the registration ID to the server.
 */
public class C2DMServerCommunication {

	/**
	 * Sends the registration ID. Currently does nothing.
	 * @param red_id
	 * 		Registration ID
	 */
	public static void regisitration(final Context context, final String red_id) {
	}
}
