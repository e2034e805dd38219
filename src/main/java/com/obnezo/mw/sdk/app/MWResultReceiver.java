/*
 * A result receiver whose onReceiveResult callbacks run on the main thread.
 */
package com.obnezo.mw.sdk.app;

import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

public class MWResultReceiver extends ResultReceiver {
    MWResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }
}
