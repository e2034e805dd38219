// Stand-in for the native voice SDK: hands the SDK its CA bundle from the app's assets.
package com.lanrodex.service;

import android.content.Context;

public class CABundleHelper {
    /** The stand-in opens no TLS connection, so it only keeps the context it was given. */
    static Context context;

    public static void useCABundleFromAssets(Context ctx) {
        context = ctx;
    }
}
