/*
 * Shows one Facebook account's profile, its missed-call send strategy, its default message and its
 * show-offline-friends flag, and connects or disconnects the account. Connect and Disconnect first
 * go through FacebookAuthFragment. Its results arrive in onFacebookAuthComplete or
 * onFacebookAuthError, which start one of three headless task fragments (link, relink or unlink)
 * that call AuthManager off the UI thread. Observers attached in onStart and cleared in onStop
 * receive task completion, write the changed account to AccountManager, reload mAccount and redraw
 * through updateUI. setInProgressState locks the controls while an operation runs, and updateUI
 * then restores the enabled state that fits the account.
 */
package com.lanrodex.bobsled.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.facebook.android.fbutil.FacebookAccountInfo;
import com.facebook.android.fbutil.FacebookAuthFragment;
import com.google.inject.Injector;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.auth.AuthCredentials;
import com.lanrodex.bobsled.auth.AuthIdentity;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.facebook.FacebookAuthCredentials;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.fragment.async.AsyncTaskFragment;
import com.lanrodex.bobsled.util.ImageLoader;
import com.lanrodex.bobsled.util.Log;
import com.lanrodex.bobsled.util.Utils;
import com.lanrodex.bobsled.widget.CustomAlert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements FacebookAuthListener so that Facebook login and logout results come back through
 * onFacebookAuthComplete and onFacebookAuthError.
 */
public class FacebookAccountSettingsFragment extends SherlockFragment
    implements FacebookAuthFragment.FacebookAuthListener
{
    public final static String TAG = FacebookAccountSettingsFragment.class.getSimpleName();
    private final static String ARG_ACCOUNT_ID = "accountId";
    private final static String ARG_AUTO_START = "autoStart";
    /**
     * Tags under which the task fragments are added to the fragment manager; onCreate looks each
     * one up by tag first and reuses an existing instance rather than adding a second one.
     */
    private final static String ASYNC_UNLINK_FRAGMENT_TAG = "asyncUnlinkFragmentTag";
    private final static String ASYNC_FACEBOOK_LINK_FRAGMENT_TAG = "asyncFacebookLinkFragmentTag";
    private final static String ASYNC_FACEBOOK_RELINK_FRAGMENT_TAG = "asyncFacebookRelinkFragmentTag";

    /**
     * Replaced when a link or unlink finishes, because the account the screen shows can change to
     * whichever Facebook id was just linked.
     */
    private AccountId mAccountId;
    /**
     * Null when no id was given or no account was found; every update and save method checks for
     * null and then shows or stores nothing for the account.
     */
    private FacebookAccount mAccount;
    private AccountManager mAccountManager;
    private FacebookAuthFragment mFacebookAuthFragment;
    private UnlinkTaskFragment mUnlinkTaskFragment;
    private LinkTaskFragment mFacebookLinkTaskFragment;
    private RelinkTaskFragment mFacebookRelinkTaskFragment;
    private AuthValidationFragment mValidationFragment;
    private Button mFrequencyButton;
    private Button mChangeDefaultMessageButton;
    private CheckBox mShowOfflineFriendsButton;
    private ProgressBar mProgressBar;
    private Button mConnectButton;
    private Button mDisconnectButton;
    /**
     * Position in mFrequencyList of the account's permission; it starts at 0 and keeps its last
     * value when the permission is not found in mFrequencyMap.
     */
    private int mSelectedFrequencyIndex;
    /**
     * Reverse lookup from an entry string to its position in mFrequencyList, used to turn the
     * stored permission back into a list index.
     */
    private Map<String, Integer> mFrequencyMap;
    private String[] mFrequencyList;
    private Typeface mTypeFace;
    private TextView mChangeDefaultMessageTitle;
    
    //UI
    private ImageView mAccountPict;
    private TextView mAccountName;
    private ImageView mAccountOnline;
    private ProgressBar mAccountInfoProgressBar;

    /**
     * The id and auto-start flag go into the arguments so they survive fragment recreation, though
     * auto-start acts only on first creation. A null id leaves mAccount null, and the screen then
     * offers only Connect.
     */
    public static FacebookAccountSettingsFragment newInstance(AccountId accountId, boolean autoStart) {
        final Bundle args = new Bundle();
        args.putSerializable(ARG_ACCOUNT_ID, accountId);
        args.putBoolean(ARG_AUTO_START, autoStart);

        FacebookAccountSettingsFragment fragment = new FacebookAccountSettingsFragment();
        fragment.setArguments(args);

        return fragment;
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments Bundle that newInstance sets; a fragment built without it has null
        // arguments and fails here.
        mAccountId = (AccountId)getArguments().getSerializable(ARG_ACCOUNT_ID);

        // Account
        mAccountManager = BobsledApp.getAccountManager();
        // The result is cast to FacebookAccount, so the id must name a Facebook account.
        if (mAccountId != null)
            mAccount = (FacebookAccount) mAccountManager.getAccount(mAccountId);

        // Async task
        FragmentManager fm = this.getFragmentManager();
        // Find-or-create keeps one link task per fragment manager, so a task already running is
        // found again instead of being duplicated; its observer is attached later, in onStart.
        mFacebookLinkTaskFragment = (LinkTaskFragment) fm.findFragmentByTag(ASYNC_FACEBOOK_LINK_FRAGMENT_TAG);
        if (mFacebookLinkTaskFragment == null) {
            mFacebookLinkTaskFragment = new LinkTaskFragment();

            fm.beginTransaction().add(mFacebookLinkTaskFragment, ASYNC_FACEBOOK_LINK_FRAGMENT_TAG).commit();
        }
        
        mFacebookRelinkTaskFragment = (RelinkTaskFragment) fm.findFragmentByTag(ASYNC_FACEBOOK_RELINK_FRAGMENT_TAG);
        if (mFacebookRelinkTaskFragment == null) {
            mFacebookRelinkTaskFragment = new RelinkTaskFragment();

            fm.beginTransaction().add(mFacebookRelinkTaskFragment, ASYNC_FACEBOOK_RELINK_FRAGMENT_TAG).commit();
        }
        
        mUnlinkTaskFragment = (UnlinkTaskFragment) fm.findFragmentByTag(ASYNC_UNLINK_FRAGMENT_TAG);
        if (mUnlinkTaskFragment == null) {
            mUnlinkTaskFragment = new UnlinkTaskFragment();

            fm.beginTransaction().add(mUnlinkTaskFragment, ASYNC_UNLINK_FRAGMENT_TAG).commit();
        }
        
        // Validation
        mValidationFragment = AuthValidationFragment.findOrCreateActionFragment(fm, this.getClass().getName());

        // Facebook
        mFacebookAuthFragment = FacebookAuthFragment.addAndGet(fm);
        
        //Typeface
        mTypeFace=DataMngr.getMngr().getTitleTextType();
        
        mFrequencyList = (String[])this.getResources().getStringArray(R.array.entries_fb_permission);
        
        // Positions follow the array order; for entries {"a","b","c"} the map becomes a→0, b→1,
        // c→2. If an entry appears twice, its later position wins because put overwrites.
        int freqIndex = 0;
        mFrequencyMap = new HashMap<String, Integer>(mFrequencyList.length);
        for(String freq : mFrequencyList) mFrequencyMap.put(freq, freqIndex++);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        final View view = inflater.inflate(R.layout.facebook_account_settings_fragment, container, false);

        //UI
        mAccountPict = (ImageView) view.findViewById(R.id.profileImage);
        mAccountName = (TextView) view.findViewById(R.id.profileName);
        mAccountOnline = (ImageView) view.findViewById(R.id.onlineSts);
        mAccountInfoProgressBar = (ProgressBar) view.findViewById(R.id.profile_progress);    
        

        mFrequencyButton = (Button)view.findViewById(R.id.missed_call_notification_send_strategy);
        mChangeDefaultMessageButton = (Button)view.findViewById(R.id.missed_call_notification_message);
        mShowOfflineFriendsButton= (CheckBox)view.findViewById(R.id.show_offline_friends_flag);
        mProgressBar = (ProgressBar)view.findViewById(R.id.progress);
        mConnectButton = (Button)view.findViewById(R.id.connect);
        mDisconnectButton = (Button)view.findViewById(R.id.disconnect);
        mChangeDefaultMessageTitle=(TextView)view.findViewById(R.id.missed_call_notification_text);
        
              //typefaces
        if(mTypeFace!=null){
        	mAccountName.setTypeface(mTypeFace);
        	mChangeDefaultMessageTitle.setTypeface(mTypeFace);
        	mShowOfflineFriendsButton.setTypeface(mTypeFace);
        }
        
        mFrequencyButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showMissedCallFrequencySelector();
            }
        });
        
        mChangeDefaultMessageButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showDefaultMessage();
            }
        });
        
        mShowOfflineFriendsButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Saves first and then rereads from the account, so the checkbox shows the stored
                // value rather than only the click.
                saveShowOfflineFriendsSetting(((CheckBox)v).isChecked());
                udpateShowOfflineFriendsSetting();
            }
        });
        
        mConnectButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                connectAccount();
            }
        });
        
        mDisconnectButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                disconnectAccount();
            }
        });
        
        // Runs after every view reference is bound, because updateUI touches all of them and
        // relies on mAccount from onCreate.
        updateUI();
                
        return view;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        //Subscribe on child task complete events.
        mFacebookLinkTaskFragment.setObserver(new FacebookLinkTaskObserver());
        mFacebookRelinkTaskFragment.setObserver(new FacebookLinkTaskObserver());
        mUnlinkTaskFragment.setObserver(new UnlinkTaskObserver());
    }

    @Override
    public void onStop() {
        // Clears the observers attached in onStart, in reverse order.
        mUnlinkTaskFragment.setObserver(null);
        mFacebookRelinkTaskFragment.setObserver(null);
        mFacebookLinkTaskFragment.setObserver(null);
        
        super.onStop();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Auto-start runs only on first creation; a restored fragment has a non-null
        // savedInstanceState and skips it, so returning to the screen does not repeat the action.
        boolean autoStart = (savedInstanceState == null) && getArguments().getBoolean(ARG_AUTO_START, false);
        
        if(autoStart){
            // A logged-in account is disconnected only when a master account exists and is a
            // different account; a logged-in master, or a logged-in account with no master, is
            // left alone. Any account that is not logged in, or is absent, starts a login.
            if((mAccount != null) && mAccount.isLoggedIn()){
                Account master = mAccountManager.getMasterAccount();
                if(master != null && !master.getId().equals(mAccount.getId())){
                    disconnectAccount();
                }
            }else{
                connectAccount();
            }
        }
    }
        
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // The auth fragment gets the first chance at each result; only results it does not consume
        // reach the default handling.
        if(!mFacebookAuthFragment.handleFacebookLoginResult(requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    private void showMissedCallFrequencySelector() {
        
        // A plain dialog: the support library refuses to show an anonymous DialogFragment.
        new AlertDialog.Builder(getActivity())
                               .setTitle(R.string.missed_call_notification_title)
                               .setSingleChoiceItems(mFrequencyList, mSelectedFrequencyIndex, new DialogInterface.OnClickListener() {
                                    // which is an index into mFrequencyList; it is saved first and
                                    // then read back so the button text follows the stored
                                    // permission.
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveFrequencySetting(which);
                                        updateFrequencySetting();
                                        
                                        dialog.dismiss();
                                    }
                                })
                               .show();
      
    }
    
    private void showDefaultMessage(){
        // The editor is prefilled with the account's current message, or with null when there is
        // no account.
        final EditText message=new EditText(getActivity());
        String msgStr=null;
        if (mAccount!=null) {
            msgStr=mAccount.getDefaultMessage();
        }
        message.setText(msgStr);
        new AlertDialog.Builder(getActivity())
                               .setTitle(R.string.pref_missed_call_message)
                               .setView(message)
                               .setNegativeButton(R.string.pref_missed_call_message_cancel, null)
                               .setPositiveButton(R.string.pref_missed_call_message_save, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saving happens only on the positive button; the negative
                                    // button has no listener and just closes the dialog.
                                    saveMessageSetting(message.getText().toString());
                                }
                            })
                               .show();
    }
    
    private void connectAccount()
    {
        // The progress state is cleared later by the auth error path, by the confirmation branch
        // of onFacebookAuthComplete or by the link task observer.
        setInProgressState(true);
        mFacebookAuthFragment.login();
    }
    
    private void disconnectAccount() {
        // With no account, an empty FacebookAccountInfo is passed to logout.
        FacebookAccountInfo facebookAccountInfo = new FacebookAccountInfo();
        if (mAccount != null) {
            facebookAccountInfo.id = mAccount.getUserId();
            facebookAccountInfo.accessToken = mAccount.getToken();
        }
        setInProgressState(true);
        // The logout result comes back through onFacebookAuthComplete or onFacebookAuthError; both
        // start the unlink task.
        mFacebookAuthFragment.logout(facebookAccountInfo);            
    }

    /**
     * Order matters: updateAccountActionButton runs last and hides the progress bar after the
     * settings controls have their enabled state.
     */
    private void updateUI() {
        updateAccountInfo();
        updateAccountSettings();
        updateAccountActionButton();
    }
    
    private void updateAccountInfo(){
        if(mAccount!= null){
        	mAccountName.setText(mAccount.getFullUserName());
        }
        // Online means an account exists and is logged in; every other case shows the offline
        // icon.
        boolean on=(mAccount != null) && mAccount.isLoggedIn();
        if (on) {
            mAccountOnline.setImageResource(R.drawable.online);
        }else{
        	mAccountOnline.setImageResource(R.drawable.offline);
        }
				 

        if(mAccount != null){
            // The picture is loaded from the account's URL into the image view, with the profile
            // progress bar passed along with it; with no account the default avatar is shown and
            // that progress bar is hidden.
            ImageLoader.getInstance().DisplayImage(mAccount.getProfileImageUrl(),
                                                     getActivity(),
                                                     mAccountPict,
                                                     mAccountInfoProgressBar);
        }else{
            mAccountPict.setImageResource(R.drawable.prof_avatar);
            mAccountInfoProgressBar.setVisibility(View.GONE);
        }
    }
    
    private void updateAccountSettings() {
        updateFrequencySetting();
        updateDefaultMessageSetting();
        udpateShowOfflineFriendsSetting();
    }
    
    private void updateAccountActionButton() {
        if ((mAccount != null) && mAccount.isLoggedIn()) {
            mConnectButton.setVisibility(View.GONE);
            // Disconnect is made visible first and then overridden on the next line. It stays
            // visible only when a master account exists and differs from this one, so the master
            // account itself cannot be disconnected from this screen.
            mDisconnectButton.setVisibility(View.VISIBLE);
            
            Account master = mAccountManager.getMasterAccount();
            mDisconnectButton.setVisibility(( (master != null) && !master.getId().equals(mAccount.getId()) ? View.VISIBLE : View.GONE));
        }
        else {
            mConnectButton.setVisibility(View.VISIBLE);
            mDisconnectButton.setVisibility(View.GONE);
        }
        // Always hidden at the end, which ends the in-progress look after any redraw.
        mProgressBar.setVisibility(View.GONE);
    }
    
    private void updateFrequencySetting() {
        if (mAccount != null){
            String permission = mAccount.getPermission();
            // A permission that is null or not among the entries gives a null index, so the
            // previous selection is kept.
            Integer index = mFrequencyMap.get(permission);
            if (index != null) mSelectedFrequencyIndex = index.intValue();
            // The index is always a valid position, because map values come from the list
            // positions and the default is 0.
            mFrequencyButton.setText(mFrequencyList[mSelectedFrequencyIndex]);
        }
        
        // Changing the strategy is possible only while the account is logged in, even though the
        // text is shown for a logged-out account.
        mFrequencyButton.setEnabled((mAccount != null) && mAccount.isLoggedIn());
    }

    private void updateDefaultMessageSetting() {
        mChangeDefaultMessageButton.setEnabled((mAccount != null) && mAccount.isLoggedIn());
    }

    private void udpateShowOfflineFriendsSetting() {
        if (mAccount != null) mShowOfflineFriendsButton.setChecked(mAccount.areOnlineFriendsVisible());
        mShowOfflineFriendsButton.setEnabled((mAccount != null) && mAccount.isLoggedIn());
    }
    
    /**
     * Each save method changes the cached account and then passes the whole account to setAccount
     * to store it; with no account nothing is saved.
     */
    private void saveMessageSetting(String message) {
        if(mAccount != null){
        	//Account setting
            mAccount.setDefaultMessage(message);
            //Whole account
            BobsledApp.getAccountManager().setAccount(mAccount);
        }
    }
    
    private void saveFrequencySetting(int which) {
        if (mAccount != null){
        	//Account setting
            mAccount.setPermission(mFrequencyList[which]);
            //Whole account
            BobsledApp.getAccountManager().setAccount(mAccount);
        }
    }


    private void saveShowOfflineFriendsSetting(boolean showOfflineFriends) {
        if (mAccount != null) {
        	//Account setting
            mAccount.setShowOfflineFriends(showOfflineFriends);
            //Whole account
            BobsledApp.getAccountManager().setAccount(mAccount);
        }
    }
   
    
    /**
     * true disables all five controls and shows the progress bar; false enables all five,
     * including those a logged-out account should not use, so each caller in this class that
     * clears the state then calls updateUI.
     */
    private void setInProgressState(boolean inProgress) {
        int visibility = inProgress ? View.VISIBLE : View.GONE;
        boolean enabled = !inProgress;
        
        mFrequencyButton.setEnabled(enabled);
        mChangeDefaultMessageButton.setEnabled(enabled);
        mShowOfflineFriendsButton.setEnabled(enabled);
        mConnectButton.setEnabled(enabled);
        mDisconnectButton.setEnabled(enabled);
        mProgressBar.setVisibility(visibility);
    }
    
    private void logInAccount(AuthCredentials credentials) 
    {
        //Capture master credentials
        AuthCredentials master = null;
        // Master credentials are passed only when a master account exists and is logged in; null
        // makes the task do a plain login instead of linking.
        Account masterAcct = mAccountManager.getMasterAccount();
        if(masterAcct != null && masterAcct.isLoggedIn()){
            master = AccountManager.credentialsForAccount(masterAcct);
        }

        // Login
        mFacebookLinkTaskFragment.setMasterCredentials(master);
        mFacebookLinkTaskFragment.setCredentials(credentials);
        // The task runs doInBackground; its outcome arrives in
        // FacebookLinkTaskObserver.onOperationCompleted.
        mFacebookLinkTaskFragment.start();
    }
    
    private void relogInAccount(AuthCredentials oldCredentials, AuthCredentials newCredentials) 
    {
        //Capture master credentials
        AuthCredentials master = null;
        // Same master rule as logInAccount: with a master the old identity is unlinked and the new
        // one linked; without one the old one is logged out and the new one logged in.
        Account masterAcct = mAccountManager.getMasterAccount();
        if(masterAcct != null && masterAcct.isLoggedIn()){
            master = AccountManager.credentialsForAccount(masterAcct);
        }

        // Re-Login.
        mFacebookRelinkTaskFragment.setMasterCredentials(master);
        mFacebookRelinkTaskFragment.setOldCredentials(oldCredentials);
        mFacebookRelinkTaskFragment.setCredentials(newCredentials);
        mFacebookRelinkTaskFragment.start();
    }
    
    private void onLoggedInAccount(AccountId accountId) {
        mAccountId = accountId;
        // Reloaded from the manager so mAccount is the stored instance for the id that was just
        // linked, which may differ from the id the screen opened with.
        mAccount = (FacebookAccount) mAccountManager.getAccount(mAccountId);
        setInProgressState(false);
        updateUI();
    }

    private void logOutAccount(AuthCredentials credentials) {
        // The unlink outcome arrives in UnlinkTaskObserver.onOperationCompleted.
        mUnlinkTaskFragment.setCredentials(credentials);
        mUnlinkTaskFragment.start();
    }

    private void onLoggedOutAccount(AccountId accountId) {
        mAccountId = accountId;
        // After unlink the account is inactive or missing, and updateUI then shows Connect.
        mAccount = (FacebookAccount) mAccountManager.getAccount(mAccountId);
        setInProgressState(false);
        updateUI();
    }
    
    // handles async task completion notifications.
    private class FacebookLinkTaskObserver implements AsyncTaskFragment.AsyncObserver<List<AuthIdentity>> {
        /**
         * Turns on the progress state when a link or relink begins; the state is left as it is
         * when isResumed is true.
         */
        @Override
        public void onOperationStarted(AsyncTaskFragment<List<AuthIdentity>> async, boolean isResumed) {
            if(!isResumed) setInProgressState(true);
        }
    
        @Override
        public void onOperationCancelling(AsyncTaskFragment<List<AuthIdentity>> async, boolean isResumed) {
        }
    
        @Override
        public void onOperationCompleted(AsyncTaskFragment<List<AuthIdentity>> async, boolean isResumed, AsyncTaskFragment.State state) {
            // Holds for both the link and the relink task, since RelinkTaskFragment extends
            // LinkTaskFragment.
            final LinkTaskFragment linkTaskFragment = (LinkTaskFragment) async;
            if(!isResumed){
                setInProgressState(false);
                if (state == AsyncTaskFragment.State.Success) {
                    // These are the FacebookAuthCredentials built in onFacebookAuthComplete,
                    // carrying the Facebook id and token.
                    FacebookAuthCredentials credentials = (FacebookAuthCredentials) linkTaskFragment.getCredentials();
                    List<AuthIdentity> identities = async.getResult();
                    
                    // Update Account data
                    mAccountManager.updateAccountsFromIdentities(identities);
                    AccountId accountId = FacebookAccount.newId(credentials.getUID());
                                    
                    FacebookAccount account = (FacebookAccount) mAccountManager.getAccount(accountId);
                    
                    // Update Credentials
                    account.setToken(credentials.getToken());
                    account.setTokenExpirationTime(credentials.getTokenExpirationTime());
                    account.setLoggedIn(true);
                    account.setActive(true);
                    mAccountManager.setAccount(account);
                    
                    // The token is logged only as a SHA-1 hash.
                    Log.w(TAG,"Facebook logged from settings with token expiration "+ account.getTokenExpirationTime() + " token hash: " + Utils.sha1Hash(account.getToken()));
                    // onLoggedInAccount switches the screen to the new account and redraws before
                    // the app id is registered.
                    onLoggedInAccount(accountId);
                    
                    BobsledApp.registerAPPIDwithVovoxServer();
                }
                else if (state == AsyncTaskFragment.State.Cancelled){
                    // A cancelled task changes no account data; the redraw only restores the
                    // enabled state of the controls.
                    updateUI();
                }
                else if (state == AsyncTaskFragment.State.Failed) {
                    updateUI();
                    // Redraws first and then shows the task's error in an alert.
                    mValidationFragment.showExceptionAlert(linkTaskFragment.getError());
                }
            }
        }
    }

    // handles async task completion notifications.
    private class UnlinkTaskObserver implements AsyncTaskFragment.AsyncObserver<Void> {
        @Override
        public void onOperationStarted(AsyncTaskFragment<Void> async, boolean isResumed) {
            // Same pattern as the link observer: the progress state turns on only when isResumed
            // is false.
            if(!isResumed) setInProgressState(true);
        }
    
        @Override
        public void onOperationCancelling(AsyncTaskFragment<Void> async, boolean isResumed) {
        }
    
        @Override
        public void onOperationCompleted(AsyncTaskFragment<Void> async, boolean isResumed, AsyncTaskFragment.State state) {
            final UnlinkTaskFragment linkTaskFragment = (UnlinkTaskFragment) async;
            if(!isResumed){
                setInProgressState(false);
                if (state == AsyncTaskFragment.State.Success || state == AsyncTaskFragment.State.Failed) {
                    //Unlink always changes identity state to inactive locally
                    FacebookAuthCredentials credentials = (FacebookAuthCredentials) linkTaskFragment.getCredentials();
                    
                    // The account is found through the UID in the credentials given to the task,
                    // not through mAccount.
                    AccountId accountId = FacebookAccount.newId(credentials.getUID());
                    FacebookAccount account = (FacebookAccount)mAccountManager.getAccount(accountId);
                    // If no account matches, nothing is stored, but the screen still reloads and
                    // redraws.
                    if (account !=null) {
                        account.setLoggedIn(false);
                        account.setActive(false);
                        mAccountManager.setAccount(account);
                    }
                    
                    onLoggedOutAccount(accountId);
                }
                else if (state == AsyncTaskFragment.State.Cancelled){
                    // Cancelling leaves the account logged in; only the controls are redrawn.
                    updateUI();
                }
            }
        }
    }

    // handles Facebook auth completion notifications
    @Override
    public void onFacebookAuthComplete(Operation operation, FacebookAccountInfo facebookAccountInfo) {
        
        // Built for both operations: for login it carries the new session, for logout the session
        // just ended.
        final FacebookAuthCredentials newCredentials = new FacebookAuthCredentials(facebookAccountInfo.id, facebookAccountInfo.accessToken, facebookAccountInfo.accessExpires);

        if (operation == FacebookAuthFragment.FacebookAuthListener.Operation.LOGIN) {
            // Confirmation is asked only when the screen already has an active account whose id
            // differs from the Facebook id just logged in. For example, with account "A" shown and
            // a login as "B", the user is asked before A is replaced by B; with no account, an
            // inactive one or the same id, the login goes ahead directly.
            if ((mAccount != null) && mAccount.isActive() && !mAccount.getId().id.equals(facebookAccountInfo.id)) {
                // The old credentials are taken from the stored account, so relink can unlink or
                // log out the previous identity.
                final FacebookAuthCredentials oldCredentials = new FacebookAuthCredentials(mAccount.getId().id, mAccount.getToken(), mAccount.getTokenExpirationTime());
                // The screen goes idle while the user decides, so Connect stays usable if the
                // dialog is dismissed.
                setInProgressState(false);
                updateUI();
                

                mValidationFragment.showAlert(
                		getString(R.string.facebook_login_comfirmation_title), 
                    getString(R.string.facebook_login_comfirmation_message, 
                    		((mAccount.getFullUserName() == null) ? "" : " \"" + mAccount.getFullUserName() + "\""), 
                            "\"" + facebookAccountInfo.userName + "\""),
                    getString(R.string.facebook_login_comfirm_button_title), 
                    getString(android.R.string.cancel), 
                    new CustomAlert.OnButtonEvent() {

                        @Override
                        public void onButtonClick(int button) {
                            // Only button value 1 starts the relink; any other value leaves both
                            // accounts unchanged.
                            if(1 == button){
                                relogInAccount(oldCredentials, newCredentials);
                            }
                        }
                    });
            }else{
                // Covers no account, an inactive account and a login with the same Facebook id.
                logInAccount(newCredentials);
            }
        }
        else if (operation == FacebookAuthFragment.FacebookAuthListener.Operation.LOGOUT) {
            // The Facebook logout is done; the unlink task now removes the identity on the server.
            logOutAccount(newCredentials);
        }
    }

    @Override
    public void onFacebookAuthError(Operation operation, Throwable error) {
        if (operation == FacebookAuthFragment.FacebookAuthListener.Operation.LOGIN) {
            // A failed login resets the screen; the error is reported to analytics and shown only
            // when one is given, so a null error resets the screen silently.
            setInProgressState(false);
            updateUI();

            if(error != null){
                BobsledApp.getAnalyticsReporter().reportFacebookError(AnalyticsReportHelper.getAnalyticsUID(), error.getMessage());
                
                mValidationFragment.showAlert(getString(R.string.facebook_login_failed), error.getMessage());                    
            }
        }
        else if (operation == FacebookAuthFragment.FacebookAuthListener.Operation.LOGOUT) {            
            // A failed Facebook logout still goes on to the unlink, using the stored account's id,
            // token and expiry, so the local unlink still runs.
            logOutAccount(new FacebookAuthCredentials(mAccount.getUserId(), mAccount.getToken(), mAccount.getTokenExpirationTime()));
        }
    }
    
    /**
     * The UI thread sets the credentials and the background thread reads them; the setters and
     * doInBackground lock the same instance, so the background thread sees both values as one
     * consistent pair.
     */
    public static class LinkTaskFragment extends AsyncTaskFragment<List<AuthIdentity>> {
        private AuthCredentials mAuthCredentials;
        private AuthCredentials mMasterAuthCredentials;
        
        public void setMasterCredentials(AuthCredentials masterAuthCredentials){
            synchronized(this){
                mMasterAuthCredentials = masterAuthCredentials;
            }
        }
        
        public void setCredentials(AuthCredentials authCredentials){
            synchronized(this){
                mAuthCredentials = authCredentials;
            }
        }
        
        public AuthCredentials getMasterCredentials(){
            return mMasterAuthCredentials;
        }
        
        public AuthCredentials getCredentials(){
            return mAuthCredentials;
        }
        
        @Override
        protected List<AuthIdentity> doInBackground() throws Exception {
            
            AuthCredentials newCredentials, masterCredentials;
            synchronized (this) {
                newCredentials = mAuthCredentials;
                masterCredentials = mMasterAuthCredentials;
            }
            
            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);
            List<AuthIdentity> identities;
            
            // With a master, the new Facebook identity is linked to the master and all of the
            // master's identities are fetched; without one, a plain login returns the identities.
            if (masterCredentials != null){
                authManager.link(masterCredentials, newCredentials);
                identities = authManager.get(masterCredentials);
                
            }else{
                identities = authManager.login(newCredentials);
            }
           
            return identities;
        }
    }
    
    /**
     * Replaces one Facebook identity with another; the old credentials come from the account that
     * was shown before the new login.
     */
    public static class RelinkTaskFragment extends LinkTaskFragment {
        private AuthCredentials mOldAuthCredentials;
        
        public void setOldCredentials(AuthCredentials oldCredentials){
            synchronized(this){
                mOldAuthCredentials = oldCredentials;
            }
        }
        
        @Override
        protected List<AuthIdentity> doInBackground() throws Exception {
            
            AuthCredentials newCredentials, oldCredentials, masterCredentials;
            // The inherited getters are called while holding the same lock the setters use.
            synchronized (this) {
                newCredentials = getCredentials();
                oldCredentials = mOldAuthCredentials;
                masterCredentials = getMasterCredentials();
            }
            
            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);
            List<AuthIdentity> identities;
            
            if (masterCredentials != null){
                //Relink
                authManager.unlink(oldCredentials);
                authManager.link(masterCredentials, newCredentials);
                identities = authManager.get(masterCredentials);
                
            }else{
                //Re-login
                authManager.logout(oldCredentials);
                identities = authManager.login(newCredentials);
            }
           
            return identities;
        }
    }
    
    /**
     * Result type Void: the completion carries no data, so the observer reads getCredentials to
     * find which account to mark logged out.
     */
    public static class UnlinkTaskFragment extends AsyncTaskFragment<Void> {
        private AuthCredentials mCredentials;
        
        public void setCredentials(AuthCredentials credentials){
            synchronized(this){
                mCredentials = credentials;
            }
        }
        
        public AuthCredentials getCredentials(){
            return mCredentials;
        }
        
        @Override
        protected Void doInBackground() throws Exception {
            
            AuthCredentials identities;
            synchronized (this) {
                // The credentials are copied under the same lock the setter uses.
                identities = mCredentials;
            }
            
            Injector injector = BobsledApp.getInjector();
            AuthManager authManager = injector.getInstance(AuthManager.class);
            authManager.unlink(identities);
           
            return null;
        }
    }
}
