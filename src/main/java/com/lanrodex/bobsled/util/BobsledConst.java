package com.lanrodex.bobsled.util;

/**
 * Constants shared by the calling app's screens, services and data code.
 */
public final class BobsledConst {

	/** Log tag of the calling app's service. */
	public static final String TAG = "Bobsled";

	/**
	 * Values of the contacts table's type column (info_type in the conversation views): a Facebook
	 * friend, a dialled phone number, a phone book contact (uid holds its contact _ID).
	 */
	public static final short CONTACT_TYPE_FACEBOOK = 1;
	public static final short CONTACT_TYPE_PSTN = 2;
	public static final short CONTACT_TYPE_CONTACT = 3;

	/**
	 * Error code of a Facebook answer whose access token is invalid or expired.
	 */
	public static final int FACEBOOK_ERROR = 190;

	private BobsledConst() {
	}
}
