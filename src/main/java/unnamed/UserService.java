package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.app.UserResultReceiver;
import com.obnezo.sdk.data.User;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Service class for user related functionality
 */
public final class UserService
{
    /**
     * Listeners for asynchronous results
     */
    private HashSet<UserListener> listeners;
    /**
     * Listens to events from SDK
     */
    private ResultListener eventListener;

    /**
     * Reference to messaging SDK instance
     */
    private MessagingManager appManager;

    /**
     * Constructs the class
     *
     * @param manager reference instance
     */
    UserService(final MessagingManager manager)
    {
        appManager = manager;
        listeners = new HashSet<>();
        eventListener = new ResultListener()
        {
            public final void onResult(int eventId, HashMap<String, Object> eventData)
            {
                onEvent(eventId, eventData);
            }
        };
        // Registered at construction, so appManager.context must already be set when this service
        // is created.
        MainActivity.getInstance(appManager.context).addListener(eventListener);
    }

    /**
     * Adds the method callback listener
     *
     * @param listener to add
     */
    public final synchronized void addListener(UserListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes a method callback subscription for the listener
     *
     * @param listener to remove
     */
    public final synchronized void removeListener(UserListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Checks if a session exists and the stored preferences tell the user has a username
     *
     * @return true if the user has a session and a username
     */
    public final boolean hasUsername()
    {
        // The result stays false unless a context exists, a session token is stored, and the
        // "hasusername" flag is true.
        boolean ret = false;

        if (hasSession())
        {
            Context c = appManager.context;
            if (c != null)
            {
                SharedPreferences pref = c.getSharedPreferences(appManager.prefsName, Context
                        .MODE_PRIVATE);
                ret = pref.getBoolean("hasusername", false);
            }
        }
        return ret;
    }

    /**
     * Checks if the contact list owner has authenticated
     *
     * @return true if a session token has been stored
     */
    public final boolean hasSession()
    {
        Context c = appManager.context;
        if (c != null)
        {
            final String userAccessToken = c.getSharedPreferences(
                    appManager.prefsName, Context.MODE_PRIVATE)
                    .getString("oauthsessiontoken", null);
            // Only the presence of a stored token is checked, not whether the server still accepts
            // it.
            return userAccessToken != null;
        }
        return false;
    }

    /**
     * Requests a verification code for the mobile number.
     *
     * @param mobileNumber mobile number of the user
     * @return response id
     */
    public final int requestVerificationCode(String mobileNumber)
    {

        if (TextUtils.isEmpty(mobileNumber))
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");

        AppRequest r = new AppRequest(258);
        r.extras.putString("mobilenumber", mobileNumber);
        // Password and external token are put in explicitly as null, so this request carries only
        // the mobile number.
        r.extras.putString("password", null);
        r.extras.putString("extauthtoken", null);
        return sendRequest(r);
    }

    /**
     * Request to authenticate a user with password.
     *
     * @throws IllegalArgumentException if the mobile number is empty or password is null or
     *                                  shorter than 3 chars
     * @param mobileNumber for the request
     * @param password     of the user
     * @return response id
     */
    public final int login(String mobileNumber, String password)
    {
        if (TextUtils.isEmpty(mobileNumber))
            throw new IllegalArgumentException("Mobile number cannot be null or empty.");
        // The length is counted in chars: "ab" is rejected and "abc" is accepted.
        if (password == null || password.length() < 3)
            throw new IllegalArgumentException(
                    "Password cannot be null and must be minimum 3 chars " +
                            "long.");

        AppRequest r = new AppRequest(261);
        r.extras.putString("mobilenumber", mobileNumber);
        // A String is Serializable, so the value stored under "password" is still a String.
        r.extras.putSerializable("password", password);
        return sendRequest(r);
    }

    /**
     * Creates the user account with first and last name.
     *
     * @param firstName first name
     * @param lastName  or empty
     * @return response id
     */
    public final int createUser(String firstName, String lastName)
    {
        if (TextUtils.isEmpty(firstName))
            throw new IllegalArgumentException("First name cannot be empty.");

        AppRequest r = new AppRequest(264);
        r.extras.putString("firstname", firstName);
        // lastName is not checked and may be null or empty.
        r.extras.putString("lastname", lastName);
        r.extras.putString("country", null);
        r.extras.putString("language", null);
        return sendRequest(r);
    }

    /**
     * Upload image file to be used as a avatar picture
     *
     * @param contentUri for the photo
     * @param mimeType   file type like <code>image/jpeg</code>
     * @return response id
     */
    public final int uploadAvatar(Uri contentUri, String mimeType)
    {
        if (contentUri == null)
            throw new IllegalArgumentException("Avatar image Uri cannot be null");
        if (TextUtils.isEmpty(mimeType))
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");

        AppRequest r = new AppRequest(265);
        r.extras.putString("useravatar", contentUri.toString());
        r.extras.putString("mimetype", mimeType);
        return sendRequest(r);
    }

    /**
     * Returns data related the current contact list owner.
     *
     * @return user data
     */
    public static User getCurrentUser()
    {
        Context c = MessagingManager.getInstance().context;
        if (c == null)
            throw new IllegalStateException("Context is null, initialize AppManager first");

        return MainActivity.getInstance(c).getCurrentUser();
    }

    /**
     * Get the consumer key and the stored session token.
     *
     * @return session or null if the preferences are not available
     */
    public static Session getStoredCredentials()
    {
        Context context = MessagingManager.getInstance().context;
        SharedPreferences preferences = context.getSharedPreferences(
                "idtm_" + context.getPackageName(), Context.MODE_PRIVATE);

        // The preference file name is "idtm_" followed by the package name, e.g.
        // "idtm_com.example.app". The returned token is null when none has been stored.
        if (preferences != null)
            return new Session(MessagingManager.getMetaData(context, "idtm_consumer_key"),
                    preferences.getString("oauthsessiontoken", null));

        return null;
    }

    /**
     * Returns true of there is a request having the requestId pending
     *
     * @param requestId to check
     * @return true if pending request exists with the requestId
     */
    public final boolean isRequestPending(int requestId)
    {
        return appManager.hasPendingRequest(requestId);
    }

    /**
     * Sends an application request
     *
     * @param r to send
     * @return response id
     */
    public final int sendRequest(AppRequest r)
    {
        // Every request from this service sets its reply target here, so replies come back through
        // onResponse.
        r.replyTo = new UserResultReceiver(this);
        return appManager.sendRequest(r);
    }

    /**
     * Response callback method
     * See responseId parameters returned in the API requests.
     *
     * @param responseId response identifier
     * @param result     response data
     */
    public final synchronized void onResponse(int responseId, Bundle result)
    {
        // A response whose id the manager no longer tracks is dropped without notifying any
        // listener.
        if (appManager.removeRequest(responseId) == null)
            return;

        AppResponse response = result.getParcelable("int_appresponse");

        for (UserListener listener : listeners)
            listener.onResponse(response);
    }

    /**
     * Passes status information to the listeners.
     *
     * @param statusCode identifying the status
     * @param data       status data
     */
    final synchronized void onStatus(int statusCode, String data)
    {
        // IncomingSmsTask delivers its status through this method; every listener receives each
        // status.
        for (UserListener listener : listeners)
            listener.onStatus(statusCode, data);
    }

    /**
     * Event callback.
     *
     * @param eventId   defines the event
     * @param eventData depending on the event
     */
    final synchronized void onEvent(int eventId, HashMap<String, Object> eventData)
    {
        User user;
        switch (eventId)
        {
            // Only event 12 is matched; all other event ids are ignored.
            case 12:
                // Pass new user data
                user = (User) eventData.get("user");
                for (UserListener listener : listeners)
                    listener.onUserUpdated(user);
                break;
        }
    }
}
