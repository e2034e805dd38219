/*
 * Stand-in for the Facebook Android SDK's com.facebook.android.Facebook (a sign-in service that
 * can't be had here). The sign-in, requests and dialogs are answered for the one user kept by
 * FacebookStandIn, in memory, without network or web views: authorize signs that user in (or is
 * cancelled, as the user chooses), dialog("feed") posts to the wall, requestFriends answers the
 * friends query. Dialog answers arrive on the main thread, request answers on a worker thread,
 * as with the SDK. Only the members the app calls are here.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.android.fbutil.FbHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

public class Facebook {
    private static final String DIALOG_BASE_URL = "https://m.facebook.com/dialog/";

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException(
                    "You must specify your application ID when instantiating a Facebook object.");
        }
        mAppId = appId;
    }

    /**
     * Shows the sign-in as the user answers it (FacebookStandIn.setChoice): ALLOW signs the user
     * in, with a new access token on this object, and calls onComplete with access_token and
     * expires_in; otherwise, or with no user, onCancel. The answer is given here, so no activity
     * result follows.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode,
            final DialogListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String token = null;
                if (FacebookStandIn.choice() == FacebookStandIn.Choice.ALLOW) {
                    token = FacebookStandIn.issueToken();
                }
                if (token == null) {
                    listener.onCancel();
                    return;
                }
                setAccessToken(token);
                mAccessExpires = FacebookStandIn.expiresOf(token);
                Bundle values = new Bundle();
                values.putString("access_token", token);
                values.putString("expires_in", String.valueOf(FacebookStandIn.TOKEN_LIFETIME / 1000));
                listener.onComplete(values);
            }
        });
    }

    /**
     * The activity result of a sign-in. authorize answers without leaving the app, so there is
     * never a result to take in.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Signs out: the token stops being valid and is cleared from this object. Returns the REST
     * answer, "true".
     */
    String logout(Context context) throws MalformedURLException, IOException {
        String response = FacebookStandIn.isValid(mAccessToken) ? "true"
                : "{\"error_code\":\"190\",\"error_msg\":\"Invalid OAuth 2.0 Access Token\"}";
        FacebookStandIn.revoke(mAccessToken);
        setAccessToken(null);
        mAccessExpires = 0;
        return response;
    }

    /** The Graph API's JSON answer to a GET of graphPath with this object's token. */
    String request(String graphPath) throws MalformedURLException, IOException {
        return FacebookStandIn.graph(mAccessToken, graphPath);
    }

    /**
     * Answers the REST friends query (method fql.query, graphPath null) with the user's friends as
     * XML, on a worker thread, handing the callback the request's own params. The token is the
     * access_token param, else this object's.
     */
    public void requestFriends(String graphPath, final Bundle params, String httpMethod,
            final FbHttpRequest.FbCallBack listener, Context context)
            throws FileNotFoundException, MalformedURLException, IOException {
        if (graphPath != null || !"fql.query".equals(params.getString("method"))) {
            throw new FileNotFoundException("Only the REST method fql.query is answered here.");
        }
        String token = params.getString("access_token");
        if (token == null) {
            token = mAccessToken;
        }
        final String response = FacebookStandIn.friendsXml(token);
        new Thread() {
            @Override
            public void run() {
                InputStream stream = new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8));
                listener.onComplete(stream, params);
            }
        }.start();
    }

    /**
     * Shows a dialog as the user answers it. Only "feed" (a wall post) is offered: with a valid
     * token ALLOW posts and calls onComplete with the post_id, SKIP calls onComplete without one,
     * CANCEL calls onCancel; an invalid token gives onFacebookError. Other actions give onError.
     */
    public void dialog(Context context, final String action, final Bundle parameters,
            final DialogListener listener) {
        final String token = mAccessToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!"feed".equals(action)) {
                    listener.onError(new DialogError("The dialog " + action + " is not available.", -1,
                            DIALOG_BASE_URL + action + "?app_id=" + mAppId));
                    return;
                }
                if (!FacebookStandIn.isValid(token)) {
                    listener.onFacebookError(new FacebookError(
                            "Error validating access token: Session has expired or is invalid.",
                            "OAuthException", 190));
                    return;
                }
                switch (FacebookStandIn.choice()) {
                case ALLOW:
                    Bundle values = new Bundle();
                    values.putString("post_id", FacebookStandIn.post(parameters));
                    listener.onComplete(values);
                    break;
                case SKIP:
                    listener.onComplete(new Bundle());
                    break;
                default:
                    listener.onCancel();
                    break;
                }
            }
        });
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public static interface DialogListener {
        public void onComplete(Bundle values);

        public void onFacebookError(FacebookError e);

        public void onError(DialogError e);

        public void onCancel();
    }
}
