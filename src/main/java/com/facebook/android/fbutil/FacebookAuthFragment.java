/*
 * Runs a Facebook login and logout from a retained support fragment that has no view, and reports
 * each outcome to one FacebookAuthListener. A login goes through authorize, then a me/permissions
 * request that must show every requested permission granted, then a me request. That request's id
 * and name are combined with the SDK's token into a FacebookAccountInfo. A logout puts the given
 * account's token on the SDK and runs an asynchronous logout. All steps share one lazily created
 * Facebook instance, and background request results are posted back to the main thread before the
 * listener sees them.
 */
package com.facebook.android.fbutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAuthFragment extends Fragment {
    private static final String TAG = FacebookAuthFragment.class.getSimpleName();

    /**
     * Request code passed to authorize; handleFacebookLoginResult claims only results carrying
     * this same code.
     */
    private static final int LOGIN_FACEBOOK_REQUEST_ID = 32665;

    /**
     * Fragment manager tag under which addAndGet finds or adds its instance.
     */
    private static final String DEFAULT_FRAGMENT_TAG = FacebookAuthFragment.class.getName();

    /**
     * Permissions both asked for at login and required afterwards: PermissionsRequestListener
     * fails the login if any one is not reported as granted, so adding an entry here also makes it
     * mandatory.
     */
    private static final String[] FACEBOOK_PERMISSIONS = new String[] {
            "publish_stream",
            "friends_online_presence",
            "friends_status",
            "xmpp_login",
            "email" };

    /**
     * Created on first use by getFacebookSdk and kept while the fragment is retained, so the
     * instance that started authorize is the one that receives authorizeCallback and holds the
     * token later read into the account.
     */
    @Nullable
    private Facebook mFacebookSdk;

    /**
     * Never null: a no-op listener stands in whenever no real one is set, so callbacks are invoked
     * without checks and are simply dropped.
     */
    @Nonnull
    private FacebookAuthListener mListener = new NoopFacebookAuthListener();

    /**
     * Set when login is called before the fragment is added; onActivityCreated then performs the
     * deferred login, which clears the flag.
     */
    private boolean mForceLogin = false;

    /**
     * Returns the fragment found by tag or adds a new one with no container. The add is committed
     * asynchronously, so the returned fragment may not be added yet; for example, calling login()
     * right after a first addAndGet only sets mForceLogin, and the login then runs in
     * onActivityCreated.
     */
    public static FacebookAuthFragment addAndGet(FragmentManager fragmentManager) {
        FacebookAuthFragment fragment = (FacebookAuthFragment)fragmentManager.findFragmentByTag(DEFAULT_FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new FacebookAuthFragment();
            fragmentManager.beginTransaction().add(fragment, DEFAULT_FRAGMENT_TAG).commit();
        }
        return fragment;
    }

    /**
     * Null resets to the no-op listener, keeping mListener non-null.
     */
    public void setListener(FacebookAuthListener listener) {
        if (listener == null) {
            mListener = new NoopFacebookAuthListener();
        }
        else {
            mListener = listener;
        }
    }

    /**
     * Read when the posted runnables run, so a result goes to whichever listener is current at
     * that moment on the main thread, not the one set when the request began.
     */
    protected FacebookAuthListener getListener() {
        return mListener;
    }

    /**
     * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity implementing the listener interface becomes the listener, which also rebinds
        // the retained fragment to a re-created activity.
        if (activity instanceof FacebookAuthListener) {
            setListener((FacebookAuthListener)activity);
        }
    }

    /**
     * @see android.support.v4.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener only if it is the departing activity, so a listener set separately
        // stays; results arriving after detach go to the no-op listener.
        if (mListener == getActivity()) {
            setListener(null);
        }
    }

    /**
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the SDK object, the pending-login flag and in-flight
        // request listeners across activity re-creation.
        setRetainInstance(true);
    }

    /**
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Completes a login that was requested before the fragment was added.
        if (mForceLogin) {
            login();
        }
    }

    @Nonnull
    private Facebook getFacebookSdk() {
        if (mFacebookSdk == null) {
            mFacebookSdk = new Facebook(FacebookConst.FACEBOOK_APP_KEY);
        }

        return mFacebookSdk;
    }

    /**
     * When not added, only records the request; otherwise starts authorize on the host activity
     * with the permission list and request code, and LoginDialogListener receives the outcome.
     */
    public void login() {
        if (!isAdded()) {
            mForceLogin = true;
        }
        else {
            mForceLogin = false;
            Facebook fbSdk = getFacebookSdk();
            fbSdk.authorize(getActivity(), FACEBOOK_PERMISSIONS, LOGIN_FACEBOOK_REQUEST_ID, new LoginDialogListener());
        }
    }

    public void logout(FacebookAccountInfo account) {
        Facebook fbSdk = getFacebookSdk();
        // The account's token replaces whatever the shared SDK instance held, so the logout
        // applies to that account.
        fbSdk.setAccessToken(account.accessToken);
        AsyncFacebookRunner runner = new AsyncFacebookRunner(fbSdk);
        // Runs on the runner's background thread and uses the application context;
        // LogoutRequestListener posts the outcome to the main looper and reports the same account
        // back on success.
        runner.logout(BobsledApp.getContext(), new LogoutRequestListener(account));
    }

    /**
     * Returns true only for the login request code, after the SDK has been given the result so it
     * can finish authorize and call LoginDialogListener; on false the caller should handle the
     * result itself.
     */
    public boolean handleFacebookLoginResult(int requestCode, int resultCode, Intent data) {
        boolean handled;

        if (requestCode == LOGIN_FACEBOOK_REQUEST_ID) {
            getFacebookSdk().authorizeCallback(requestCode, resultCode, data);
            handled = true;
        }
        else {
            handled = false;
        }

        return handled;
    }

    /**
     * Base for the asynchronous request callbacks, which arrive off the main thread: notifyFailed
     * and notifyCompleted post to a Handler on the given looper, so the listener runs on that
     * looper's thread and receives the operation fixed at construction.
     */
    private abstract class AbstractRequestListener implements AsyncFacebookRunner.RequestListener {
        private final Handler mHandler;
        private final FacebookAuthListener.Operation mOperation;

        public AbstractRequestListener(@Nonnull Looper notificationLooper,
                @Nonnull FacebookAuthListener.Operation requestOperation) {
            mHandler = new Handler(notificationLooper);
            mOperation = requestOperation;
        }

        protected void notifyFailed(@Nullable final Throwable ex) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getListener().onFacebookAuthError(mOperation, ex);
                }
            });
        }

        protected void notifyCompleted(@Nonnull final FacebookAccountInfo account) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getListener().onFacebookAuthComplete(mOperation, account);
                }
            });
        }
    }

    /**
     * Receives the authorize outcome; cancel and error paths call the listener directly rather
     * than posting to a Handler.
     */
    private class LoginDialogListener implements Facebook.DialogListener {
        @Override
        public void onComplete(Bundle values) {
            Log.i(TAG, "Facebook login succeeded. Retrieveing user info...");
            AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(getFacebookSdk());
            // Success is not reported yet: the permission check and then the me request must both
            // succeed before notifyCompleted runs.
            asyncRunner.request("me/permissions", new PermissionsRequestListener());
        }

        @Override
        public void onCancel() {
            Log.i(TAG, "Facebook login cancelled.");
            // Cancellation is reported as an error with a null throwable, which is how listeners
            // tell it apart from a real failure.
            getListener().onFacebookAuthError(FacebookAuthListener.Operation.LOGIN, null);
        }

        @Override
        public void onError(DialogError e) {
            Log.e(TAG, "Facebook login dialog error.", e);
            getListener().onFacebookAuthError(FacebookAuthListener.Operation.LOGIN, e);
        }

        @Override
        public void onFacebookError(FacebookError e) {
            Log.e(TAG, "Facebook login error.", e);
            getListener().onFacebookAuthError(FacebookAuthListener.Operation.LOGIN, e);
        }
    }

    private class PermissionsRequestListener extends AbstractRequestListener {
        public PermissionsRequestListener() {
            super(Looper.getMainLooper(), FacebookAuthListener.Operation.LOGIN);
        }

        @Override
        public void onComplete(String response, Object state) {
            try {
                Log.i(TAG, "Facebook user information recieved. Parsing.");
                JSONObject obj = Util.parseJson(response);
                JSONArray data = obj.optJSONArray("data");
                // A missing or empty data array counts as an unexpected response and ends the
                // login with a failure.
                if ((data == null) || (data.length() < 1)) {
                    String message = BobsledApp.getContext().getString(R.string.facebook_login_error_unexpected_response);
                    IllegalStateException ex = new IllegalStateException(message);
                    notifyFailed(ex);
                }
                else {
                    JSONObject jsonPermissions = data.getJSONObject(0);
                    HashSet<String> deniedPermissions = new HashSet<String>();
                    for (String permissions : FACEBOOK_PERMISSIONS) {
                        // optInt defaults to 0, so a permission absent from the first data object
                        // counts as denied just like an explicit 0; for example, if every entry
                        // except email is 1, the denied set holds email and the login fails.
                        if (jsonPermissions.optInt(permissions, 0) == 0) {
                            deniedPermissions.add(permissions);
                        }
                    }

                    if (deniedPermissions.size() > 0) {
                        String message = BobsledApp.getContext().getString(R.string.facebook_login_error_permissions_not_granted);
                        IllegalStateException ex = new IllegalStateException(message);
                        notifyFailed(ex);
                    }
                    else {
                        Log.i(TAG, "All requested permissions were granted.");
                        AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(getFacebookSdk());
                        // The chain continues to the user's own profile only when no permission
                        // was denied.
                        asyncRunner.request("me", new MeRequestListener());
                    }
                }
            }
            catch (JSONException ex) {
                Log.e(TAG, "Facebook user information parsing error.", ex);
                notifyFailed(ex);
            }
            catch (FacebookError ex) {
                Log.e(TAG, "Facebook user information parsing error.", ex);
                notifyFailed(ex);
            }
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            Log.e(TAG, "Facebook user information retrieval error.", e);
            notifyFailed(e);
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            Log.e(TAG, "Facebook user information retrieval error.", e);
            notifyFailed(e);
        }

        @Override
        public void onIOException(IOException e, Object state) {
            Log.e(TAG, "Facebook user information retrieval error.", e);
            notifyFailed(e);
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            Log.e(TAG, "Facebook user information retrieval error.", e);
            notifyFailed(e);
        }
    }

    private class LogoutRequestListener extends AbstractRequestListener {
        private final FacebookAccountInfo mFacebookAccount;

        public LogoutRequestListener(FacebookAccountInfo account) {
            super(Looper.getMainLooper(), FacebookAuthListener.Operation.LOGOUT);
            mFacebookAccount = account;
        }

        @Override
        public void onComplete(String response, Object state) {
            Log.i(TAG, "Facebook user logged out.");
            // Any completed response counts as success; its content is not inspected.
            notifyCompleted(mFacebookAccount);
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            Log.e(TAG, "Facebook logout error.", e);
            notifyFailed(e);
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            Log.e(TAG, "Facebook logout error.", e);
            notifyFailed(e);
        }

        @Override
        public void onIOException(IOException e, Object state) {
            Log.e(TAG, "Facebook logout error.", e);
            notifyFailed(e);
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            Log.e(TAG, "Facebook logout error.", e);
            notifyFailed(e);
        }
    }

    private class MeRequestListener extends AbstractRequestListener {
        public MeRequestListener() {
            super(Looper.getMainLooper(), FacebookAuthListener.Operation.LOGIN);
        }

        @Override
        public void onComplete(String response, Object state) {
            try {
                Log.i(TAG, "Facebook user information recieved. Parsing.");
                JSONObject obj = Util.parseJson(response);
                if (obj == null) {
                    String message = BobsledApp.getContext().getString(R.string.facebook_login_error_unexpected_response);
                    IllegalStateException ex = new IllegalStateException(message);
                    notifyFailed(ex);
                }
                else {
                    FacebookAccountInfo account = new FacebookAccountInfo();
                    // A null default makes a missing id detectable below, whereas optString for
                    // name yields an empty string when absent.
                    account.id = obj.optString("id", null);
                    account.userName = obj.optString("name");
                    // Token and expiry come from the shared SDK instance that authorize filled,
                    // not from this response.
                    account.accessToken = getFacebookSdk().getAccessToken();
                    account.accessExpires = getFacebookSdk().getAccessExpires();

                    // Without an id or a token the account is reported as an unexpected response
                    // instead of a completion.
                    if ((account.id == null) || (account.accessToken == null)) {
                        String message = BobsledApp.getContext().getString(R.string.facebook_login_error_unexpected_response);
                        IllegalStateException ex = new IllegalStateException(message);
                        notifyFailed(ex);
                    }
                    else {
                        Log.i(TAG, "Facebook user logged in and user information received and parsed.");
                        notifyCompleted(account);
                    }
                }
            }
            catch (JSONException ex) {
                Log.e(TAG, "Facebook user information parsing error.", ex);
                notifyFailed(ex);
            }
            catch (FacebookError ex) {
                Log.e(TAG, "Facebook user information parsing error.", ex);
                notifyFailed(ex);
            }
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            Log.e(TAG, "Facebook user information retrieval error.", e);
            notifyFailed(e);
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            Log.e(TAG, "Facebook user information retrieval error.", e);
            notifyFailed(e);
        }

        @Override
        public void onIOException(IOException e, Object state) {
            Log.e(TAG, "Facebook user information retrieval error.", e);
            notifyFailed(e);
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            Log.e(TAG, "Facebook user information retrieval error.", e);
            notifyFailed(e);
        }
    }

    /**
     * Default listener that ignores both callbacks.
     */
    private static class NoopFacebookAuthListener implements FacebookAuthListener {
        @Override
        public void onFacebookAuthComplete(Operation operation, FacebookAccountInfo account) {}

        @Override
        public void onFacebookAuthError(Operation operation, Throwable error) {}

    }

    public static interface FacebookAuthListener {
        public static enum Operation {
            LOGIN,
            LOGOUT
        }

        void onFacebookAuthComplete(@Nonnull Operation operation, @Nonnull FacebookAccountInfo account);

        /**
         * The throwable is null for a cancelled login dialog; the other failure paths pass their
         * cause.
         */
        void onFacebookAuthError(@Nonnull Operation operation, @Nullable Throwable e);
    }
}
