/*
 * Holds a Facebook user's account state, keyed by the Facebook user id. Email, name, profile link,
 * access token and its expiry, a permission choice, a default invite message and a
 * friend-visibility flag are persisted through the inherited key-value helpers. Login status
 * combines the inherited flag with the presence of a token. Expiry checks compare the stored time
 * with the system clock. Profile image links are built from a URL template and need no stored
 * data.
 */
package com.lanrodex.bobsled.account;

import java.text.MessageFormat;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class FacebookAccount extends AbstractPersistentAccount {

	/**
	 * These are display choices for the permission setting; setPermission stores whatever string
	 * it is given, as it is.
	 */
	public static String PERMISSION_YES   = "Always Send";
	public static String PERMISSION_ASK   = "Always Ask Me";
	public static String PERMISSION_NO    = "Never Send";
	
    public static final String FACEBOOK_IMAGE_URL = "http://graph.facebook.com/{0}/picture";

    private static final String KEY_USER_EMAIL       = "user_email";
    private static final String KEY_USER_NAME        = "user_name";
    private static final String KEY_PROFILE_URL      = "profile_url";
    private static final String KEY_TOKEN            = "token";
    private static final String KEY_TOKEN_EXPIRATION_TIME 	= "token_expiration";
    private static final String KEY_SHOW_OFFLINE_FRIENDS = "show_offline_friends";
    private static final String KEY_DEFAULT_MSG 			= "default_msg";
    private static final String KEY_PERMISSION				= "permission";
    
    public static AccountId newId(@Nonnull String userId) {
        return new AccountId(userId, AccountType.Facebook);
    }

    public FacebookAccount(@Nonnull String userId) {
        super(newId(userId));
    }

    @Nonnull
    public String getUserId() {
        return getId().id;
    }

    @Override
    public boolean isLoggedIn() {
        // Being marked logged in is not enough: without a stored token the account reports logged
        // out.
        return super.isLoggedIn() && getToken() != null;
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        super.setLoggedIn(loggedIn);
    }

    @Nullable
    public String getUserEmail() {
        return getString(KEY_USER_EMAIL);
    }

    public void setUserEmail(@Nullable String email) {
        putString(KEY_USER_EMAIL, email);
    }

    @Nullable
    public String getFullUserName() {
        return getString(KEY_USER_NAME);
    }

    public void setFullUserName(@Nullable String name) {
        putString(KEY_USER_NAME, name);
    }

    @Nullable
    public String getProfileUrl() {
        return getString(KEY_PROFILE_URL);
    }

    @Nonnull
    public static String getProfileImageUrl(@Nonnull String facebookUserId, String type) {
        // MessageFormat puts the user id in the {0} slot. With type "normal" the result ends in
        // /<id>/picture?type=normal, and a null type adds no query string.
        String url = MessageFormat.format(FACEBOOK_IMAGE_URL, facebookUserId);
        if (type != null) {
            url += "?type=" + type;
        }
        return url;
    }

    @Nonnull
    public String getProfileImageUrl() {
        return getProfileImageUrl(getUserId(), "normal");
    }

    public void setProfileUrl(@Nullable String profileUrl) {
        putString(KEY_PROFILE_URL, profileUrl);
    }

    @Nullable
    public String getToken() {
        return getString(KEY_TOKEN);
    }

    public void setToken(@Nullable String token) {
        putString(KEY_TOKEN, token);
    }

    public long getTokenExpirationTime() {
        return getLong(KEY_TOKEN_EXPIRATION_TIME, 0);
    }

    public void setTokenExpirationTime(long time) {
        putLong(KEY_TOKEN_EXPIRATION_TIME, time);
    }

    public void setTokenExpirationTime(String time) {
        // The string is parsed as an int, so a non-numeric value throws NumberFormatException;
        // null stores 0.
        setTokenExpirationTime(time != null ? Integer.parseInt(time) : 0);
    }

    public boolean isTokenExpired(){
        long exp = getTokenExpirationTime();
        // Zero means no expiry was recorded, and it is never treated as expired. Any other value
        // is compared as epoch milliseconds, so a stored time below the current clock counts as
        // expired.
        return exp != 0 && exp < System.currentTimeMillis();
    }
    
    public @Nullable String getPermission(){
    	return getString(KEY_PERMISSION);
    }
    
    public void setPermission( @Nullable String permission){
    	putString(KEY_PERMISSION, permission);
    }
    
    public String getDefaultMessage() {
        String defaultMsg = getString(KEY_DEFAULT_MSG);
        // When nothing is stored, the fixed invitation text is returned but not saved, so later
        // reads fall back to it again.
        if(defaultMsg == null) {
        	defaultMsg = "I am using Bobsled by Example Carrier. Click the link below to call me back for free:\n\n"
        			+"For more info go to:\nwww.carrier.example/bobsled\n\n";        	
        }        
        return defaultMsg;
    }
    
    public void setDefaultMessage(@Nullable String defaultMsg) {
        putString(KEY_DEFAULT_MSG, defaultMsg);
    }
    
    public boolean areOnlineFriendsVisible(){
        // Reads the show_offline_friends key, the same key setShowOfflineFriends writes, and
        // defaults to true when it is unset.
        return getBoolean(KEY_SHOW_OFFLINE_FRIENDS, true);    	
    }
    
    public void setShowOfflineFriends(boolean show){
        putBoolean(KEY_SHOW_OFFLINE_FRIENDS, show);    	
    }
}
