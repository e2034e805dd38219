/*
 * Starts an FQL request for a user's friends, asking for name, pictures, app-user flag, status and
 * online presence, using a Facebook account's stored token and user id.
 */
package com.facebook.android.fbutil;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.android.Facebook;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.account.FacebookAccount;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookFriendsFetcher {
    /**
     * Key under which the account id is put into the request parameters.
     */
    public static final String EXTRA_FACEBOOK_ACCOUNT_ID = "accountId";

    public static void fetchFriends(FbHttpRequest.FbCallBack listner, FacebookAccount account, Context ctx) {

        // Nothing is sent, and the callback is not invoked here, when the account is null or its
        // token or user id is empty.
        if (account != null) {

            AccountId accountId = account.getId();
            String token = account.getToken();
            String userId = account.getUserId();

            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)) {

                // A fresh SDK instance per call, carrying only this account's token.
                Facebook facebook = new Facebook(FacebookConst.FACEBOOK_APP_KEY);
                facebook.setAccessToken(token);

                Bundle params = new Bundle();
                params.putSerializable(EXTRA_FACEBOOK_ACCOUNT_ID, accountId);

                // The subquery selects the uids of this user's friends, and the outer query reads
                // their profile fields.
                String query = String.format("SELECT uid, name, pic_square, pic, is_app_user, status, online_presence FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1 = %s )",
                        userId);

                params.putString("method", "fql.query");
                params.putString("query", query);
                params.putString("access_token", token);

                try {
                    // I/O exceptions thrown here are only printed, and the method still returns
                    // normally.
                    facebook.requestFriends(null, params, "POST", listner, ctx);
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
