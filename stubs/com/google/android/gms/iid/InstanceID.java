package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Stand-in for Google Play services' InstanceID (com.google.android.gms.iid), which is not served
 * here. No network: the instance id is made once at random and kept in the app's preferences, and
 * a token is derived from the instance id, the sender (authorized entity) and the scope, so the
 * same sender and scope always give the same token. Only the members the app calls.
 */
public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.stub";
    private static final String KEY_ID = "instance_id";

    private static InstanceID instance;

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new InstanceID(app);
        }
        return instance;
    }

    /** The id of this app instance: 11 URL-safe characters, the same until the app's data is cleared. */
    public synchronized String getId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            byte[] bytes = new byte[8];
            new SecureRandom().nextBytes(bytes);
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    /**
     * Returns a token for the sender (authorizedEntity) and scope, derived from them and the
     * instance id. Throws IOException for an empty sender or scope.
     */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        String id = getId();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((id + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
            return id + ":" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
