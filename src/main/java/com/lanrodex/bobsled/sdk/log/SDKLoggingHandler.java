package com.lanrodex.bobsled.sdk.log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Receives the voice SDK's log lines. The SDK finds handle_log_message by name (see
 * CallReceiverService.registerCallBack) and calls it on its own threads, so the line is only
 * queued here; SDKLogMessageProcessor writes the queued lines to the app's log.
 */
public class SDKLoggingHandler {

	/**
	 * Lines beyond this many waiting ones are dropped rather than holding up the SDK.
	 */
	private static final int MAX_QUEUED_MESSAGES = 1000;

	static final BlockingQueue<SDKLogMessage> sMessages = new LinkedBlockingQueue<SDKLogMessage>(MAX_QUEUED_MESSAGES);

	/**
	 * One log line of the SDK.
	 */
	static class SDKLogMessage {
		final int level;
		final String message;

		SDKLogMessage(int level, String message) {
			this.level = level;
			this.message = message;
		}
	}

	private SDKLoggingHandler() {
	}

	/**
	 * Called by the SDK for each line at the registered log level or below.
	 *
	 * @param level the SDK's log level value (1 warning ... 4 trace)
	 * @param message the line
	 */
	public static void handle_log_message(int level, String message) {
		if (message != null) {
			sMessages.offer(new SDKLogMessage(level, message));
		}
	}
}
