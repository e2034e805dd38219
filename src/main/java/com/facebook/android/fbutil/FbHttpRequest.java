package com.facebook.android.fbutil;

import android.os.Bundle;

import java.io.InputStream;

/**
 * A Facebook REST request answered off the caller's thread (Facebook.requestFriends). Only its
 * callback type is used: the answer comes back with the request's own parameters, so the callback
 * can tell which account it was made for (FacebookFriendsFetcher.EXTRA_FACEBOOK_ACCOUNT_ID).
 */
public final class FbHttpRequest {

    private FbHttpRequest() {
    }

    public interface FbCallBack {
        /**
         * The response body, XML unless the request asked for another format. It is open only
         * for the length of this call.
         */
        void onComplete(InputStream response, Bundle params);

        void onError(Throwable error, Bundle params);
    }
}
