/*
 * Receives a participant number together with its generated link and audio URL.
 */
package com.facebook.android.fbutil;

public interface VmailUrlGeneratorCallBack {
	public void onUrlGenerated(String participentNumber, String link, String audioUrl);
}
