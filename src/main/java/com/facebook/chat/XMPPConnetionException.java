/*
 * Checked exception thrown when no XMPP connection is usable or when sending fails.
 */
package com.facebook.chat;

public class XMPPConnetionException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMPPConnetionException() {
		super("Xmpp connection is not available.");
	}
}
