package com.lanrodex.bobsled.sdk.log;

import com.lanrodex.bobsled.util.Log;

/**
 * Runs on the "lanrodex_sdk_logging_thread": writes the lines SDKLoggingHandler queued to the
 * app's log, at the level the SDK gave them, until the thread is interrupted.
 */
public class SDKLogMessageProcessor implements Runnable {
	private static final String TAG = "LanrodexSDK";

	/**
	 * The SDK's log level values.
	 */
	private static final int LEVEL_ERROR = 0;
	private static final int LEVEL_WARNING = 1;
	private static final int LEVEL_INFO = 2;
	private static final int LEVEL_DEBUG = 3;

	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				SDKLoggingHandler.SDKLogMessage msg = SDKLoggingHandler.sMessages.take();
				switch (msg.level) {
				case LEVEL_ERROR:
					Log.e(TAG, msg.message);
					break;
				case LEVEL_WARNING:
					Log.w(TAG, msg.message);
					break;
				case LEVEL_INFO:
					Log.i(TAG, msg.message);
					break;
				case LEVEL_DEBUG:
					Log.d(TAG, msg.message);
					break;
				default:
					Log.v(TAG, msg.message);
					break;
				}
			}
		} catch (InterruptedException e) {
			// the service is done with SDK logging
		}
	}
}
