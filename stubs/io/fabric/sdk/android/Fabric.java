package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Fabric (io.fabric.sdk.android), which is not served here. Nothing is sent:
 * with() only keeps the kits it is given, so that they can be looked up (Answers.getInstance).
 * Only the members the app calls.
 */
public final class Fabric {

    private static Fabric singleton;

    private final Context context;
    private final List<Kit> kits = new ArrayList<>();

    private Fabric(Context context) {
        this.context = context;
    }

    /** Starts Fabric once with the given kits; later calls return the first instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        if (singleton == null) {
            Context app = context.getApplicationContext();
            singleton = new Fabric(app != null ? app : context);
            for (Kit kit : kits) {
                if (kit == null) {
                    throw new IllegalArgumentException("Kits must not be null.");
                }
                singleton.kits.add(kit);
            }
        }
        return singleton;
    }

    /** The started kit of the given class, or null when Fabric or that kit was not started. */
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        if (singleton == null) {
            return null;
        }
        for (Kit kit : singleton.kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
