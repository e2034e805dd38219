/*
 * Part of the stand-in for the Facebook Android SDK (com.facebook.android); not an SDK class.
 * It is the Facebook service as the stand-in SDK sees it: one user, kept in memory, for whom the
 * sign-in (Facebook.authorize), the Graph requests "me" and "me/permissions", the friends query
 * (Facebook.requestFriends) and the "feed" dialog answer. Nothing goes over the network.
 *
 * A run or a test sets the user with setUser and setFriends, chooses what the user answers in
 * the sign-in and feed dialogs with setChoice, reads the wall posts made with getPosts, and can
 * get a valid access token for the user with issueToken (for an account stored beforehand).
 * reset() restores the default user below, who grants every permission the app asks for.
 */
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FacebookStandIn {

    /** What the user answers when a sign-in or feed dialog is shown. */
    public enum Choice {
        /** Signs in / publishes the post. */
        ALLOW,
        /** Closes the feed dialog without posting (onComplete without post_id); denies a sign-in. */
        SKIP,
        /** Cancels the dialog (onCancel). */
        CANCEL
    }

    /** One friend of the user, as the friends query reports it. */
    public static final class Friend {
        public final String uid;
        public final String name;
        public final String picSquare;
        public final String pic;
        public final boolean appUser;
        public final String status;
        /** "active", "idle", "offline" or "error". */
        public final String onlinePresence;

        public Friend(String uid, String name, String picSquare, String pic, boolean appUser,
                String status, String onlinePresence) {
            this.uid = uid;
            this.name = name;
            this.picSquare = picSquare;
            this.pic = pic;
            this.appUser = appUser;
            this.status = status;
            this.onlinePresence = onlinePresence;
        }
    }

    public static final String DEFAULT_USER_ID = "100000000000001";
    public static final String DEFAULT_USER_NAME = "Test User";
    public static final String DEFAULT_USER_EMAIL = "test.user@example.com";
    public static final String[] DEFAULT_PERMISSIONS = new String[] {
            "publish_stream", "friends_online_presence", "friends_status", "xmpp_login", "email" };

    /** Tokens last this long (ms) from the sign-in, as a long-lived token does. */
    static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;

    private static String sUserId;
    private static String sUserName;
    private static String sUserEmail;
    private static Set<String> sPermissions;
    private static List<Friend> sFriends;
    private static Choice sChoice;
    /** Valid access tokens of the user, with their expiry times. */
    private static final Map<String, Long> sTokens = new HashMap<String, Long>();
    private static final List<Bundle> sPosts = new ArrayList<Bundle>();
    private static int sSerial;

    static {
        reset();
    }

    private FacebookStandIn() {
    }

    /** Back to the default user and choice, with no friends, tokens or posts. */
    public static synchronized void reset() {
        sTokens.clear();
        sPosts.clear();
        sFriends = new ArrayList<Friend>();
        sChoice = Choice.ALLOW;
        setUser(DEFAULT_USER_ID, DEFAULT_USER_NAME, DEFAULT_USER_EMAIL, DEFAULT_PERMISSIONS);
    }

    /**
     * Makes this the user who signs in. The tokens of an earlier user stop being valid; the
     * friends stay until setFriends. A null id means nobody can sign in: the dialog is cancelled.
     * grantedPermissions are what the user has granted the app (me/permissions).
     */
    public static synchronized void setUser(String id, String name, String email,
            String... grantedPermissions) {
        sUserId = id;
        sUserName = name;
        sUserEmail = email;
        sPermissions = new LinkedHashSet<String>(Arrays.asList(grantedPermissions));
        sTokens.clear();
    }

    public static synchronized void setFriends(Friend... friends) {
        sFriends = new ArrayList<Friend>(Arrays.asList(friends));
    }

    public static synchronized void setChoice(Choice choice) {
        sChoice = choice;
    }

    /** A new valid access token of the user, as a sign-in would give; null without a user. */
    public static synchronized String issueToken() {
        if (sUserId == null) {
            return null;
        }
        String token = "standin-" + sUserId + "-" + (++sSerial);
        sTokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME);
        return token;
    }

    /** The wall posts made through the feed dialog, oldest first, each with its post_id. */
    public static synchronized List<Bundle> getPosts() {
        return Collections.unmodifiableList(new ArrayList<Bundle>(sPosts));
    }

    public static synchronized String getUserId() {
        return sUserId;
    }

    static synchronized Choice choice() {
        return sChoice;
    }

    /** Expiry time of a valid token, 0 for any other. */
    static synchronized long expiresOf(String token) {
        Long expires = token == null ? null : sTokens.get(token);
        return expires == null ? 0 : expires;
    }

    static synchronized boolean isValid(String token) {
        return expiresOf(token) > System.currentTimeMillis();
    }

    static synchronized void revoke(String token) {
        if (token != null) {
            sTokens.remove(token);
        }
    }

    /** The Graph API's JSON answer to a GET of graphPath with this token. */
    static synchronized String graph(String token, String graphPath) {
        try {
            if (token == null) {
                return error("An active access token must be used to query information about the current user.",
                        "OAuthException", 2500);
            }
            if (!isValid(token)) {
                return error("Error validating access token: Session has expired or is invalid.",
                        "OAuthException", 190);
            }
            if ("me".equals(graphPath)) {
                JSONObject me = new JSONObject();
                me.put("id", sUserId);
                me.put("name", sUserName);
                if (sUserEmail != null && sPermissions.contains("email")) {
                    me.put("email", sUserEmail);
                }
                return me.toString();
            }
            if ("me/permissions".equals(graphPath)) {
                JSONObject granted = new JSONObject();
                granted.put("installed", 1);
                for (String permission : sPermissions) {
                    granted.put(permission, 1);
                }
                return new JSONObject().put("data", new JSONArray().put(granted)).toString();
            }
            return error("Unknown path components: /" + graphPath, "OAuthException", 2500);
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The REST API's XML answer to fql.query for the user's friends. */
    static synchronized String friendsXml(String token) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        if (!isValid(token)) {
            xml.append("<error_response xmlns=\"http://api.facebook.com/1.0/\">")
                    .append("<error_code>190</error_code>")
                    .append("<error_msg>Invalid OAuth 2.0 Access Token</error_msg>")
                    .append("</error_response>");
            return xml.toString();
        }
        xml.append("<fql_query_response xmlns=\"http://api.facebook.com/1.0/\" list=\"true\">");
        for (Friend friend : sFriends) {
            xml.append("<user>");
            element(xml, "uid", friend.uid);
            element(xml, "name", friend.name);
            element(xml, "pic_square", friend.picSquare);
            element(xml, "pic", friend.pic);
            element(xml, "is_app_user", friend.appUser ? "1" : "0");
            xml.append("<status>");
            element(xml, "message", friend.status);
            xml.append("</status>");
            element(xml, "online_presence", friend.onlinePresence);
            xml.append("</user>");
        }
        xml.append("</fql_query_response>");
        return xml.toString();
    }

    /** Records a wall post (the feed dialog's params) and returns its post_id. */
    static synchronized String post(Bundle params) {
        String postId = sUserId + "_" + (++sSerial);
        Bundle post = new Bundle(params);
        post.putString("post_id", postId);
        post.putString("from", sUserId);
        sPosts.add(post);
        return postId;
    }

    private static String error(String message, String type, int code) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("message", message);
        error.put("type", type);
        error.put("code", code);
        return new JSONObject().put("error", error).toString();
    }

    private static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>');
        if (text != null) {
            xml.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        xml.append("</").append(name).append('>');
    }
}
