package com.lanrodex.bobsled.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.analytics.AnalyticsReporter;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.fragment.ContactsFragment;
import com.lanrodex.bobsled.fragment.DialpadFragment;
import com.lanrodex.bobsled.fragment.FacebookContactsFragment;
import com.lanrodex.bobsled.fragment.FavoritesFragment;
import com.lanrodex.bobsled.fragment.HistoryFragment;
import com.lanrodex.bobsled.fragment.ServerMessageFragment;
import com.lanrodex.bobsled.fragment.UpdateCheckerFragment;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.service.CallReceiverService;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.ImageLoader;
import com.lanrodex.bobsled.view.SplashScreen;
import com.lanrodex.bobsled.view.tab.TabManager;

import java.io.File;
import java.util.List;

/**
 * Main tabbed screen with Friends, Favorites, Conversations and Dialpad tabs. It picks the
 * starting tab from saved state, a browser link, a chat notification or a dialpad request, and
 * shows the unread conversation count on the Conversations tab.
 */
public class HomeActivity extends BaseActivity 
    implements LoaderManager.LoaderCallbacks<Cursor>, FacebookContactsFragment.OnLoginViaFacebookListener
{

    private TabHost mTabHost;
    private TabManager mTabManager;
    /**
     * Tag of the tab to select at the next onResume, or null if none is pending. It must match one
     * of the tags in createTabs.
     */
    private String mPendingTab = null;
    private TextView mUnreadChatsTextView;
    public static final String EXTRA_SHOW_DIALPAD = "showDialpad";

    private static final String LANRODEX_BROWSER_LAUNCH_SCHEME = "lanrodex.launch.activity";

    private static final String COUNT_COLUMN_NAME = "count";
    private static final int UNREAD_CHATS_COUNT_LOADER = 1;

    private static final String SERVER_MESSAGES_FRAGMENT_TAG = "serverMessagesTag";
    private static final String UPDATE_APP_FRAGMENT_TAG = "updateAppFragmentTag";

    private static final String STATE_SELECTED_TAB = "tab";

    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);
        // The tabs must exist before onResume selects one by tag.
        createTabs();

        // Results can arrive only after createTabs has set mUnreadChatsTextView, which
        // onLoadFinished writes to.
        getSupportLoaderManager().initLoader(UNREAD_CHATS_COUNT_LOADER, null, this);

        DataMngr.getMngr().setTypeFont(getAssets());

        // A call still in progress sends the user straight back to the calling screen.
        if(DataMngr.getMngr().isCallInProgress()) {
            AnalyticsReporter reporter = BobsledApp.getAnalyticsReporter();
            reporter.reportMakeCall(AnalyticsReportHelper.getAnalyticsUID());
            redirectOutgoingCall();
        }

        File filesDir = getFilesDir();
        ImageLoader.getInstance().setSysFilePath(filesDir.getAbsolutePath());

        Intent intent = new Intent(this, CallReceiverService.class);
        // Started rather than only bound, so the service keeps running when no activity is bound
        // to it.
        startService(intent);

        intent = getIntent();    
        String action = intent.getAction();

        mPendingTab = null;

        // A restored tab takes priority over the call, chat and dialpad checks below. A browser
        // link checked next can still replace it.
        if (savedInstanceState != null) {
            mPendingTab = savedInstanceState.getString(STATE_SELECTED_TAB);
        }

        // This may finish the activity and open SplashScreen, but onCreate carries on to its end
        // regardless.
        checkForBrowserLaunch(intent);

        // handle calls, chat notifications and dialpad requests from outside the app
        if (mPendingTab == null) {
            if(action != null && action.equals("android.intent.action.CALL_PRIVILEGED")) {
                // Drops the first four characters of the data URI, so "tel:5551234" gives
                // "5551234".
                String number = getIntent().getData().toString().substring(4);
                SDKDelegate.getInstance().state.setCallAction(true);
                redirectIncomingCall(number);
            } else if (action!=null && action.equals("com.lanrodex.boblsed.CHAT_NOTIFICATION_ACTION")){
                mPendingTab = "Conversations";
            } else if(intent.getBooleanExtra(EXTRA_SHOW_DIALPAD, false)) {
            	mPendingTab = "Dialpad";
            }        	
        }


        if (mPendingTab == null) {
            // Default tab when nothing else chose one.
            mPendingTab = "Friends";    		
        }

        UpdateCheckerFragment.findOrCreateAndAddFragment(getSupportFragmentManager(), UPDATE_APP_FRAGMENT_TAG);
        ServerMessageFragment.findOrCreateAndAddFragment(getSupportFragmentManager(), SERVER_MESSAGES_FRAGMENT_TAG);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Selecting here rather than in onNewIntent works because onNewIntent always runs before
        // onResume, so a tab it sets takes effect when the activity comes back.
        if(mPendingTab != null) {
            mTabHost.setCurrentTabByTag(mPendingTab);
            mPendingTab = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent() still returns the launching intent here, because the new intent is never
        // stored.
        if ("com.lanrodex.boblsed.CHAT_NOTIFICATION_ACTION".equals(intent.getAction())) {
                mPendingTab = "Conversations";
        } else {
            checkForBrowserLaunch(intent);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so that onCreate can restore the same tab after re-creation.
        savedInstanceState.putString(STATE_SELECTED_TAB, mTabHost.getCurrentTabTag());
    }

    private void checkForBrowserLaunch(Intent intent) {
        Uri launchUri = intent.getData();
        if (launchUri != null) {
            String scheme = launchUri.getScheme();

            if (LANRODEX_BROWSER_LAUNCH_SCHEME.equals(scheme)) {
            	AccountManager accountManager = BobsledApp.getAccountManager();
            	Account emailAccount = accountManager.getPrimaryEmailAccount();
            	Account facebookAccount = accountManager.getPrimaryFacebookAccount();
            	
            	// Open the requested tab only if at least one of the accounts is logged in.
            	if ((emailAccount != null && emailAccount.isLoggedIn()) ||
            			(facebookAccount != null && facebookAccount.isLoggedIn())) {
                    List<String> segments = launchUri.getPathSegments();
                    // The link needs at least one path segment, and that segment must equal a tab
                    // tag from createTabs.
                    mPendingTab = segments.get(0);
            	}
            	else {
            		// If not, return to SplashScreen
            		Intent i = new Intent(this, SplashScreen.class);
            		i.setAction(Intent.ACTION_MAIN);
            		startActivity(i);
            		// Finishing keeps Back from returning to this screen without a logged-in
            		// account.
            		finish();
                }
            }
        }
    }

    private View createTabView(String name, int iconResource) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View newTab = layoutInflater.inflate(R.layout.tab, null);
        TextView tabName = (TextView) newTab.findViewById(R.id.tab_text);
        ImageView tabImage = (ImageView) newTab.findViewById(R.id.tab_icon);
        TextView tabNotification = (TextView) newTab.findViewById(R.id.tab_notification);

        tabName.setText(name);
        tabImage.setImageResource(iconResource);
        // Badges start hidden. Only the Conversations badge is later updated, by onLoadFinished.
        tabNotification.setVisibility(View.GONE);

        return newTab;
    }
    
    private View addTab(String tag, String label, int icon, Class<? extends Fragment> fragment, Bundle arguments) {
        TabHost.TabSpec tab = mTabHost.newTabSpec(tag);
        View view = createTabView(label, icon);
        tab.setIndicator(view);
        mTabManager.addTab(tab, fragment, arguments);
		return view;
    }

    private void createTabs() {
        addTab("Friends", "Friends", R.drawable.tab_contacts, ContactsFragment.class, null);
        addTab("Favorites", "Favorites", R.drawable.tab_favorites, FavoritesFragment.class, null);
        View chat = addTab("Conversations", "Conversations", R.drawable.tab_history, HistoryFragment.class, null);
        mUnreadChatsTextView = (TextView) chat.findViewById(R.id.tab_notification);
        addTab("Dialpad", "Dialpad", R.drawable.tab_dialpad, DialpadFragment.class, null);
    }

    private void redirectIncomingCall(String number){

        Intent intentForRedirection = new Intent(HomeActivity.this, CallingActivity.class);
        intentForRedirection.putExtra("call_type", 2);
        intentForRedirection.putExtra("pstn_number", number);
        // The number is handed over as a new call, not one already in progress.
        intentForRedirection.putExtra("Call.inprogress", false);
        startActivity(intentForRedirection);
    }

    private void redirectOutgoingCall(){

        Intent intentForRedirection = new Intent(HomeActivity.this, CallingActivity.class);
        // Rebuilds the calling screen from the call state held by DataMngr.
        intentForRedirection.putExtra("profileinfo", DataMngr.getMngr().getmCIPFriendInfo());
        intentForRedirection.putExtra("row_id", DataMngr.getMngr().getRawId());
        intentForRedirection.putExtra("call_type", DataMngr.getMngr().getCallType());
        startActivity(intentForRedirection);
    }

	@Override
	public void onLoginViaFacebook() {
		startFacebookLinkActivity();
	}
	
	private void startFacebookLinkActivity() {
		AccountManager accountManager = BobsledApp.getAccountManager();
		FacebookAccount fbAccount = accountManager.getPrimaryFacebookAccount();
		
		Intent intent = new Intent(this, FacebookAccountSettingsActivity.class);
		// If a settings activity is already in the task, the activities above it are cleared
		// instead of a second one being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Without a Facebook account no id is passed, but autostart is still requested.
		if (fbAccount != null) {
			intent.putExtra(FacebookAccountSettingsActivity.EXTRA_ACCOUNT_ID, fbAccount.getId());
		}
		
		intent.putExtra(FacebookAccountSettingsActivity.EXTRA_AUTOSTART, true);
		startActivity(intent);
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        if (id == UNREAD_CHATS_COUNT_LOADER) {
            loader = new CursorLoader(this);
            loader.setUri(DBConstants.URI_LOGGEDIN_ACCOUNTS_LAST_CONVERSATIONS);
            // The query yields one row whose "count" column holds the number of new conversations.
            loader.setProjection(new String[]{"count(*) as " + COUNT_COLUMN_NAME});
            loader.setSelection("is_new = 1 ");
        }

        // Any other loader id gets null.
        return loader;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        int count = 0;

        // An empty cursor leaves the count at 0, which hides the badge.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex(COUNT_COLUMN_NAME));
        }

        if (count > 0) {
            mUnreadChatsTextView.setVisibility(View.VISIBLE);
            mUnreadChatsTextView.setText(Integer.toString(count));
        } else {
            mUnreadChatsTextView.setVisibility(View.GONE);
        }
    }
}
