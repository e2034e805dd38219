// Stand-in for the native voice SDK's network helper: the SDK reads the application context from here.
package com.lanrodex.web;

import android.content.Context;

public class NetworkInfo {
    public static Context context;
}
