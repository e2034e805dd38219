/*
 * Base screen for the app's activities: it adds a shared options menu with search and an animated
 * call-in-progress button, watches call state through DataMngr, warns when the network drops, and
 * runs the logout sequence. Logout goes from a confirm dialog to a Facebook logout (when a
 * Facebook account is logged in), then through the auth callbacks to a background master-account
 * logout in LogoutTaskFragment. Its observer then marks every account logged out and opens the
 * login screen. Dialogs are built once, kept in fields and reused. The wake lock and network
 * receiver are paired across onResume and onPause.
 */
package com.lanrodex.bobsled;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.fbutil.FacebookAccountInfo;
import com.facebook.android.fbutil.FacebookAuthFragment;
import com.flurry.android.FlurryAgent;
import com.google.inject.Injector;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.activity.CallingActivity;
import com.lanrodex.bobsled.activity.SearchActivity;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.service.CallReceiverService;
import com.lanrodex.bobsled.util.DialogUtil;
import com.lanrodex.bobsled.util.ImageLoader;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.NetworkUtil;
import com.lanrodex.bobsled.view.BobPreferences;
import com.lanrodex.bobsled.view.VoiceMessage;
import com.lanrodex.bobsled.view.login.LoginActivity;
import com.lanrodex.bobsled.widget.CustomAlert;

public abstract class BaseActivity extends SherlockFragmentActivity implements DataMngr.CallObserver,
        FacebookAuthFragment.FacebookAuthListener {

    private static final String ASYNC_LOGOUT_FRAGMENT_TAG = "asyncLogouyFragmentTag";
    /**
     * Looked up or added in onCreate and observed from onPostCreate on, so it must not be used
     * before onCreate has run.
     */
    private LogoutTaskFragment mLogoutTaskFragment;

    /**
     * Static, so one value is shared by every instance. A subclass can set it before the menu is
     * built to hide search; onStop resets it to false.
     */
    protected static boolean mHideSearchButton = false;
    private CustomAlert mLogoutConfirm = null;
    private PowerManager pm = null;
    private PowerManager.WakeLock wl = null;
    private CustomAlert mAlert = null;
    private CustomAlert mCancelCallDialog = null;
    private DialogUtil mDialogUtil = null;
    /**
     * Taken from the menu's call button in onCreateOptionsMenu, so it stays null until the menu
     * exists; every use checks for null.
     */
    private AnimationDrawable mCallInProgressAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("TEST", "Oncreate Base");

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        DataMngr.getMngr().addCallObserver(this);

        // Setup an async logout fragment to protect us from operations which
        // will finish in background
        FragmentManager fm = getSupportFragmentManager();
        mLogoutTaskFragment = (LogoutTaskFragment) fm
                .findFragmentByTag(ASYNC_LOGOUT_FRAGMENT_TAG);
        if (mLogoutTaskFragment == null) {
            mLogoutTaskFragment = new LogoutTaskFragment();
            fm.beginTransaction()
                    .add(mLogoutTaskFragment, ASYNC_LOGOUT_FRAGMENT_TAG)
                    .commit();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Register to logout async fragment
        mLogoutTaskFragment.setObserver(new LogoutTaskObserver());
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!Log.DEBUG) {
            FlurryAgent.onStartSession(this,
                    BaseActivity.this.getString(R.string.flurry_key));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (!Log.DEBUG) {
            FlurryAgent.onEndSession(this);
        }
        // Clears the shared hide flag so the next screen shows search unless it sets the flag
        // again.
        mHideSearchButton = false;
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring onResume, which registers it before
        // super.onResume; each register is matched by one unregister.
        unregisterReceiver(mNetworkAlert);
        super.onPause();
        // Released here for each acquire in onResume, so the screen is kept dim-awake only while
        // this activity is in the foreground.
        if (wl != null)
            wl.release();
    }

    @Override
    protected void onResume() {
        IntentFilter filter = new IntentFilter(
                "com.lanrodex.bobsled.NetworkChages");
        registerReceiver(mNetworkAlert, filter);
        super.onResume();
        if (wl != null)
            wl.acquire();

        // Call state may have changed while paused, so the animation and menu are brought up to
        // date on each resume.
        refreshCallInProgressState();
        
        // Check if user is a facebook user then schedule the FB sync
        AccountManager accManager = BobsledApp.getAccountManager();
        FacebookAccount account = accManager.getPrimaryFacebookAccount();
        // A Facebook sync is requested on every resume while the primary Facebook account is
        // logged in, using the AGRESSIVE priority and its interval.
        if (account != null && account.isLoggedIn()) {
            SyncToFbServer syncServer = SyncToFbServer.getInstance(this);
            syncServer.scheduleFacebookSyncWithPriority(SyncToFbServer.FBSyncPriority.AGRESSIVE.interval,
                    SyncToFbServer.FBSyncPriority.AGRESSIVE);
        }
    }

    @Override
    protected void onDestroy() {
        DataMngr.getMngr().removeCallObserver(this);
        mLogoutTaskFragment.setObserver(null);

        mCallInProgressAnimation = null;
        mLogoutConfirm = null;

        pm = null;
        wl = null;

        if (mCancelCallDialog != null) {
            mCancelCallDialog.dismiss();
            mCancelCallDialog = null;
        }
        // This alert is dismissed and cleared only when it is showing; otherwise the field is left
        // as is.
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
            mAlert = null;
        }
        if (mDialogUtil != null) {
            mDialogUtil.dismissProgress();
            mDialogUtil = null;
        }
        super.onDestroy();
    }

    /**
     * Reports the call and its target, marks a call action in the SDK state, then opens the
     * calling screen; isRejoin goes in the Call.inprogress extra.
     */
    private void startCallingActivity(FriendsData friendData, boolean isRejoin) {
        reportMakeCall();
        reportNTS(friendData._id);
        // mark the call action in the sdk state
        SDKDelegate.getInstance().state.setCallAction(true);
        Intent intent = new Intent(this, CallingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("profileinfo", friendData);
        intent.putExtra("Call.inprogress", isRejoin);
        startActivity(intent);
    }

    /**
     * Same guard order as calltoFriend: an active call shows the cancel-call dialog and an active
     * voice message shows a toast; only when neither is active is the recorder opened.
     */
    protected void startVoiceMessageActivity(FriendsData friendData) {
        if (DataMngr.getMngr().isCallInProgress()) {
            showMessageDialog(R.string.Dialog_title_cancellCall,
                    R.string.Dialog_cancelCall_message);
        } else if (DataMngr.getMngr().isVoiceMailOn()) {
            Toast.makeText(this, R.string.vmail_progress, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Intent intent = new Intent(BaseActivity.this, VoiceMessage.class);
            intent.putExtra("profileinfo", friendData);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!super.onCreateOptionsMenu(menu)) {
            return false;
        }

        getSupportMenuInflater().inflate(R.menu.menu_option, menu);

        MenuItem callInProgressItem = menu
                .findItem(R.id.menu_call_inprogress);
        ImageButton callInProgressButton = (ImageButton) callInProgressItem
                .getActionView().findViewById(R.id.action_item_call_inprogress);
        // The button's background must be an AnimationDrawable or this cast fails. The field is
        // reassigned each time the menu is rebuilt.
        mCallInProgressAnimation = (AnimationDrawable) callInProgressButton
                .getBackground();
        callInProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCallActivity();
            }
        });

        MenuItem item = menu.findItem(R.id.menu_search);
        ImageButton searchButton = (ImageButton) item.getActionView()
                .findViewById(R.id.action_item_search);
        // The item and its action view are both hidden or both shown, so neither can be left
        // visible alone.
        if (mHideSearchButton){
            searchButton.setVisibility(View.GONE);
            item.setVisible(false);
        } else {
            item.setVisible(true);
            searchButton.setVisibility(View.VISIBLE);
        }
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearchActivity();
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!super.onPrepareOptionsMenu(menu)) {
            return false;
        }

        MenuItem callInProgressItem = menu.findItem(R.id.menu_call_inprogress);
        if (callInProgressItem != null) {
            // Runs on each menu preparation; refreshCallInProgressState invalidates the menu so
            // this is re-evaluated whenever call state changes.
            callInProgressItem.setVisible(DataMngr.getMngr().isCallInProgress());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without connectivity the no-network dialog is shown and no item action runs, though the
        // event is still passed to super.
        if (!NetworkUtil.hasConnectivity()) {
            showExitDialog();
            return super.onOptionsItemSelected(item);
        }

        switch (item.getItemId()) {
        case R.id.settings:
            startSettingsActivity();
            break;
        case R.id.logout:
            showLogoutConfirm();
            break;
        case R.id.menu_call_inprogress:
            startCallActivity();
            break;
        case R.id.menu_search:
            startSearchActivity();
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCallInProgresss(boolean inProgress) {
        refreshCallInProgressState();
    }

    private void refreshCallInProgressState() {
        if (DataMngr.getMngr().isCallInProgress()) {
            startCallInProgressAnimation();
        } else {
            stopCallInProgressAnimation();
        }
        // Refresh the action bar items
        supportInvalidateOptionsMenu();
    }

    /**
     * The runnable reads the field when it runs, 300 ms later, so it animates whatever drawable
     * the menu holds by then; if the menu is not built yet nothing starts.
     */
    private void startCallInProgressAnimation() {
        Handler mainTread = new Handler();
        mainTread.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCallInProgressAnimation != null) {
                    mCallInProgressAnimation.start();
                }
            }
        }, 300);
    }

    private void stopCallInProgressAnimation() {
        if (mCallInProgressAnimation != null) {
            mCallInProgressAnimation.stop();
        }
    }

    /**
     * Rejoins the ongoing call: the friend, row id and call type all come from DataMngr's
     * in-progress call, not from any caller argument.
     */
    private void startCallActivity() {
        Intent intent = new Intent(this, CallingActivity.class);
        intent.putExtra("profileinfo",
                DataMngr.getMngr().getmCIPFriendInfo());
        intent.putExtra("row_id", DataMngr.getMngr().getRawId());
        intent.putExtra("call_type", DataMngr.getMngr().getCallType());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startSearchActivity() {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void startSettingsActivity() {
        Intent nxt = new Intent(this, BobPreferences.class);
        startActivity(nxt);
    }

    /**
     * Protected so subclasses can change where logout lands. CLEAR_TOP removes activities above an
     * existing login screen instead of stacking a new one.
     */
    protected Intent createLoginIntent() {
        Intent nxt = new Intent(this, LoginActivity.class);
        nxt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return nxt;
    }
    
    /**
    *
    * Facebook Auth related callbacks
    */
    @Override
    public void onFacebookAuthComplete(FacebookAuthFragment.FacebookAuthListener.Operation operation,
            FacebookAccountInfo fbAccount) {
        // Only the LOGOUT operation continues the sequence; other operations are ignored here.
        if (operation == FacebookAuthFragment.FacebookAuthListener.Operation.LOGOUT) {
            logOutMasterAccount();
        }
    }

    @Override
    public void onFacebookAuthError(FacebookAuthFragment.FacebookAuthListener.Operation operation,
            Throwable error) {
        // An error in the Facebook logout still continues to the master-account logout, so a
        // Facebook failure does not stop the user logging out.
        if (operation == FacebookAuthFragment.FacebookAuthListener.Operation.LOGOUT) {
            logOutMasterAccount();
        }
    }
    
    protected void logout() {
        logout(R.string.sdk_logging_out);
    }
    
    private void logout(int progress_title) {
        // The progress dialog stays up through the whole chain and is dismissed in clearOnExit or
        // onDestroy.
        mDialogUtil = new DialogUtil();
        mDialogUtil.showProgress(getString(progress_title), this);

        // Now get the facebook user info so we can get currently logged in facebook user info
        FacebookAccountInfo fbAcntInfo = null;
        AccountManager accountManager = BobsledApp.getAccountManager();
        FacebookAccount facebookAccnt = accountManager.getPrimaryFacebookAccount();        
        // The id and token are gathered whenever a primary Facebook account exists, even if it is
        // not logged in, because the same object is passed on the direct path below.
        if (facebookAccnt != null) {
            fbAcntInfo = new FacebookAccountInfo();
            fbAcntInfo.id = facebookAccnt.getUserId();
            fbAcntInfo.accessToken = facebookAccnt.getToken();
        }
        
        // Log out from facebook first
        if (facebookAccnt != null && facebookAccnt.isLoggedIn()) {
            FacebookAuthFragment fbAuth = FacebookAuthFragment.addAndGet(getSupportFragmentManager());
            fbAuth.logout(fbAcntInfo);
        } else {
            // With no logged-in Facebook account, the completion callback is called directly, so
            // both paths continue through the same code.
            onFacebookAuthComplete(FacebookAuthFragment.FacebookAuthListener.Operation.LOGOUT, fbAcntInfo);
        }
    }

    private void logOutMasterAccount() {
        Account master = BobsledApp.getAccountManager().getMasterAccount();
        AuthCredentials credentials = AccountManager.credentialsForAccount(master);
        // With no master account, one not logged in, or no credentials there is nothing to send,
        // so the local logout runs at once without the background task.
        if (master == null || !master.isLoggedIn() || credentials == null) {
            onLoggedOutMasterAccount();
            return;
        }

        // Credentials are set before start so doInBackground reads them under the same lock.
        mLogoutTaskFragment.setCredentials(credentials);
        mLogoutTaskFragment.start();
    }

    private void onLoggedOutMasterAccount() {
        // Report the logout, then mark every account as logged out and inactive
        BobsledApp.getAnalyticsReporter().reportAppLogout(AnalyticsReportHelper.getAnalyticsUID());
        AccountManager accManager = BobsledApp.getAccountManager();
        // Each account is written back through setAccount after both flags are cleared, so the
        // change goes through the manager for every account it returns.
        for (Account account : accManager.getAccounts()) {
            account.setLoggedIn(false);
            account.setActive(false);
            accManager.setAccount(account);
        }
        clearOnExit();
    }

    private void clearOnExit() {
        // Any exception is caught and printed, so steps after the one that throws are skipped
        // while the activity stays open.
        try {
            DataMngr.getMngr().markUserAsLoggedOut();
            ImageLoader.getInstance().emptyCache();
            Intent nxt = new Intent(getApplicationContext(),
                    CallReceiverService.class);
            stopService(nxt);
            // The login screen is started before this activity finishes, so the user lands on it
            // rather than on the previous screen.
            startActivity(createLoginIntent());
            Log.i("SDK", "Logging out of voip system on exit of activity");
            // make sure that sdk is logged out
            SDKDelegate.getInstance().api.tryVoipLogout();
            // Dismissing the progress dialog and finishing are posted to the UI thread because
            // this path can be reached from the background logout task's completion callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDialogUtil != null) {
                        mDialogUtil.dismissProgress();
                    }
                    finish();
                }
            });
            // clear the current dial pad selected country.
            BobsledApp.getUserSettings().setSelectedCountryForDialPad(null);
        } catch (Exception tr) {
            tr.printStackTrace();
        }
    }

    /*****************************************************************************/
    /** ---------------------Network Alert Handling -----------------------**/
    /*****************************************************************************/

    private BroadcastReceiver mNetworkAlert = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            // The receiver is registered only for this action; the check keeps it reacting to
            // nothing else if the filter is widened.
            if (intent.getAction().equalsIgnoreCase(
                    "com.lanrodex.bobsled.NetworkChages")) {
                showExitDialog();
            }
        }
    };

    private void showExitDialog() {
        // The no-network condition is reported on every call, even when the dialog is already
        // showing.
        BobsledApp.getAnalyticsReporter().reportNoNetworkErrorCondition(AnalyticsReportHelper.getAnalyticsUID());

        // One alert is built on first use and reused; calling again while it shows does nothing
        // more, so repeated broadcasts cannot stack dialogs.
        if (mAlert != null) {
            if (!mAlert.isShowing()) {
                mAlert.show();
            }
            return;
        } else {
            mAlert = new CustomAlert(BaseActivity.this);
            mAlert.setTitle(R.string.Connection_Error);
            mAlert.setMessage(R.string.connectionErrorMsg);
            mAlert.setCancelable(false);
            mAlert.setNeutalBtnText(R.string.btn_ok);
            mAlert.show();
        }
    }

    private CustomAlert.OnButtonEvent cancleCallListner = new CustomAlert.OnButtonEvent() {
        @Override
        public void onButtonClick(int btnID) {

            // Dismisses only for button id 1 and only when the dialog exists and is showing; other
            // ids do nothing here.
            if (1 == btnID
                    && mCancelCallDialog != null
                    && mCancelCallDialog.isShowing()) {
                mCancelCallDialog.dismiss();
            }
        }
    };

    /*****************************************************************************/
    /** -----------------------------Logout Dialog---------------------------**/
    /*****************************************************************************/

    private CustomAlert.OnButtonEvent mLogoutConfirmlistner = new CustomAlert.OnButtonEvent() {
        @Override
        public void onButtonClick(int btnID) {
            // Only button id 1 starts logout; any other id leaves the user logged in.
            switch (btnID) {
            case 1:
                logout();
                break;
            default:
                break;
            }
        }
    };

    protected void showLogoutConfirm() {
        // The message, including the call-in-progress prefix, is fixed when the dialog is first
        // built; later calls reuse it without rechecking call state.
        if (mLogoutConfirm == null) {
            mLogoutConfirm = new CustomAlert(this);
            mLogoutConfirm.setTitle(R.string.menu_logout);
            String message = BaseActivity.this
                    .getString(R.string.Dialog_msg_logout);
            if (DataMngr.getMngr().isCallInProgress()) {
                message = "Call is in progess! \n" + message;
            }
            mLogoutConfirm.setMessage(message);
            mLogoutConfirm.setCancelable(false);
            mLogoutConfirm.setPositiveBtnText(R.string.btn_ok);
            mLogoutConfirm.setOnButtonEvent(mLogoutConfirmlistner);
            mLogoutConfirm.setNegativeBtnText(R.string.btn_cancel);
        }
        if (!mLogoutConfirm.isShowing()) {
            mLogoutConfirm.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Inside SearchActivity the key falls through to super, so search is not opened on top of
        // itself.
        if (keyCode == KeyEvent.KEYCODE_SEARCH
                && !(BaseActivity.this instanceof SearchActivity)) {
            startSearchActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false and shows the no-network dialog when offline, so callers can just return on
     * false.
     */
    protected boolean isNetworkConnectionOn() {
        if (!NetworkUtil.hasConnectivity()) {
            showExitDialog();
            return false;
        } else {
            return true;
        }
    }

    public void calltoFriend(FriendsData friendData, short usecase) {

        SDKDelegate sdkDelegate = SDKDelegate.getInstance();
        // if call not in progress and voice mail not in progress
        if (!DataMngr.getMngr().isCallInProgress()
                && !DataMngr.getMngr().isVoiceMailOn())
        {
            BobsledApp.getAnalyticsReporter().reportPlaceCallClick(AnalyticsReportHelper.getAnalyticsUID(), friendData._id);
        }
                
        if (isNetworkConnectionOn()) {
            // An SDK that is not logged in gets a dialog whose title and message ids come from the
            // delegate, with the given ids passed in as defaults.
            if (!sdkDelegate.state.isLoggedIn()) {
                sdkDelegate.state.LogState();
                // report to analytics about this condition
                BobsledApp.getAnalyticsReporter().reportConnectionInProgressErrorCondition(AnalyticsReportHelper.getAnalyticsUID());
                showMessageDialog(
                        sdkDelegate
                                .getReasonTitleId(R.string.sdk_connection_issue_type),
                        sdkDelegate
                                .getReasonMessageId(R.string.sdk_logging_in_message));
            } else if (DataMngr.getMngr().isCallInProgress()) {
                String dataId = null;
                if (DataMngr.getMngr().getmCIPFriendInfo() != null) {
                    dataId = DataMngr.getMngr().getmCIPFriendInfo()._id;
                }
                // A different friend blocks the call only when both ids are known. Example: a call
                // with id "a" is active; tapping "b" shows the cancel-call dialog, while tapping
                // "a", or any friend when either id is null, opens the calling screen.
                if (dataId != null && friendData._id != null
                        && !(dataId.equals(friendData._id)))
                {
                    showMessageDialog(R.string.Dialog_title_cancellCall,
                            R.string.Dialog_cancelCall_message);
                } else {
                    // This rejoin path opens the calling screen directly, skipping the analytics
                    // and SDK call-action marking done by startCallingActivity.
                    Intent intent = new Intent(this, CallingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("profileinfo", friendData);
                    intent.putExtra("Call.inprogress", false);
                    startActivity(intent);
                }
            } else if (DataMngr.getMngr().isVoiceMailOn()) {
                Toast.makeText(this, R.string.vmail_progress,
                        Toast.LENGTH_SHORT).show();
            } else {
                startCallingActivity(friendData, false);
            }
        }
    }

    /**
     * Cancelable by back and given one neutral button wired to cancleCallListner. Because it is
     * shared, calling again while it shows replaces the text of the open dialog.
     */
    protected void showMessageDialog(int title, int message) {
        // The dialog is built once. Later calls reuse it with the title and message they pass.
        if (mCancelCallDialog == null) {
            mCancelCallDialog = new CustomAlert(BaseActivity.this);
            mCancelCallDialog.setCancelable(true);
            mCancelCallDialog.setNeutalBtnText(R.string.btn_ok);
            mCancelCallDialog.setOnButtonEvent(cancleCallListner);
        }
        mCancelCallDialog.setTitle(title);
        mCancelCallDialog.setMessage(message);
        if (!mCancelCallDialog.isShowing()) {
            mCancelCallDialog.show();
        }
    }

    protected void reportMakeCall() {
        // reporting event when user make a call
        BobsledApp.getAnalyticsReporter().reportMakeCall(AnalyticsReportHelper.getAnalyticsUID());
    }

    protected void reportNTS(String mID) {
        BobsledApp.getAnalyticsReporter().reportNTS(AnalyticsReportHelper.getAnalyticsUID(), mID);
    }

    /**
     * Static nested class, so it holds no reference to the activity; results reach the activity
     * only through the observer it is given.
     */
    public static class LogoutTaskFragment extends AsyncTaskFragment<Void> {
        private AuthCredentials mCredentials;

        /**
         * Written under the fragment's lock so the background thread in doInBackground sees the
         * value set from the UI thread.
         */
        public void setCredentials(AuthCredentials credentials) {
            synchronized (this) {
                mCredentials = credentials;
            }
        }

        public AuthCredentials getCredentials() {
            return mCredentials;
        }

        @Override
        protected Void doInBackground() throws Exception {
            AuthCredentials credentials;
            // Copied under the lock once, so a later setCredentials cannot change the credentials
            // in the middle of a logout.
            synchronized (this) {
                credentials = mCredentials;
            }

            // AuthManager comes from the app's injector on each run; an exception from logout ends
            // the task, and the observer then receives its result state.
            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);
            authManager.logout(credentials);
            return null;
        }
    }

    /**
     * Inner class so completion can call back into this activity; set in onPostCreate and cleared
     * in onDestroy.
     */
    private class LogoutTaskObserver implements AsyncTaskFragment.AsyncObserver<Void> {
        @Override
        public void onOperationStarted(AsyncTaskFragment<Void> fragment,
                boolean reconnect) {
            // NO OP
        }

        @Override
        public void onOperationCancelling(AsyncTaskFragment<Void> fragment,
                boolean onConfigChange) {
            // NO OP
        }

        @Override
        public void onOperationCompleted(AsyncTaskFragment<Void> fragment,
                boolean reconnect, AsyncTaskFragment.State result) {
            // Handle async task operation completion
            if (reconnect)
                return;

            // Failed is handled like Success, so the local logout and return to login still happen
            // when the server logout fails; Cancelled leaves the user logged in.
            if (result == AsyncTaskFragment.State.Success
                    || result == AsyncTaskFragment.State.Failed) {
                // We've finished the operation, so now finish the activity
                onLoggedOutMasterAccount();
            } else if (result == AsyncTaskFragment.State.Cancelled) {
                // NO OP
            }
        }

    }
}
