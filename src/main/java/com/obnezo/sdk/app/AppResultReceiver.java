package com.obnezo.sdk.app;

import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

/**
 * Receiver for the replies of the messaging service. The handler is bound to the main looper, so
 * onReceiveResult runs on the main thread whichever thread sends the result.
 */
public class AppResultReceiver extends ResultReceiver {
    AppResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }
}
