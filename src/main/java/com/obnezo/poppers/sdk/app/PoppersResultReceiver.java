/*
 * Binds the ResultReceiver to a Handler on the main looper, so subclasses receive onReceiveResult
 * on the main thread.
 */
package com.obnezo.poppers.sdk.app;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

@SuppressLint("ParcelCreator")
public class PoppersResultReceiver extends ResultReceiver {
    public PoppersResultReceiver() {
        super(new Handler(Looper.getMainLooper()));
    }
}
