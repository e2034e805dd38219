package android.support.v8.renderscript;

import android.content.Context;

/**
 * Stand-in for the support library's RenderScript (android.support.v8.renderscript), which is not
 * served here. The context the stand-in's Allocations and intrinsics belong to; they compute in
 * plain Java on the calling thread. Only the members the app calls.
 */
public class RenderScript {

    private final Context context;

    private RenderScript(Context context) {
        this.context = context;
    }

    public static RenderScript create(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return new RenderScript(context);
    }

    final Context getApplicationContext() {
        return context;
    }
}
