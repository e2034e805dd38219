/*
 * Runs the chat window for one contact, read from the "profileinfo" extra. It adds a chat
 * fragment, offers menu actions to clear history or view the contact's profile, and turns a
 * message click into a call. Call requests pass their checks in a fixed order: analytics click
 * report, network, SDK login, ongoing call, voicemail, and only then a CallingActivity launch.
 * DataMngr supplies the shared call and voicemail state, and SDKDelegate's state is marked with a
 * call action before a new call screen starts.
 */
package com.lanrodex.bobsled.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanrodex.bobsled.BaseActivity;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.datastore.DataMngr;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.ChatFragment;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.DBConstants;

/**
 * Activity class for chat window
 */
public class ChatActivity extends BaseActivity
        implements ChatFragment.OnMessageClickedListener  {

    private FriendsData mFriendData;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.chat_activity);

        // The extra must be present and must hold a FriendsData; each later action reads this
        // field.
        mFriendData = (FriendsData) 
        	   getIntent().getExtras().getSerializable("profileinfo");

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one.
        if (savedInstanceState == null) {
            ChatFragment chatFragment = ChatFragment.newInstance(mFriendData);

            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.chat_content,  chatFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!super.onCreateOptionsMenu(menu)) {
            return false;
        }

        menu.removeGroup(R.id.group1);
        getSupportMenuInflater().inflate(R.menu.menu_chat_window, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clear_chat:
                clearHistory();
                break;
            case R.id.menu_info_chat:
            	showProfile();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatch goes by the activity's own contact type, not by the friendData argument. A contact
     * call dials the clicked message text as its number. A PSTN contact passes its id, which
     * carries the dial-out prefix.
     */
    @Override
    public void onMessageClicked(FriendsData friendData, String messageText) {
        // Call friend based on friend type
        if (mFriendData.type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
            calltoFriend(mFriendData, BobsledConst.CONTACT_TYPE_FACEBOOK);
        } else if (mFriendData.type == BobsledConst.CONTACT_TYPE_CONTACT) {
            callContactPstn(mFriendData, messageText);
        } else if (mFriendData.type == BobsledConst.CONTACT_TYPE_PSTN) {
            callPstnNumer(mFriendData._id);
        }
    }

    /* Delete all message history */
    private void clearHistory() {
        ContentResolver resolver = getContentResolver();
        AccountManager accManager = BobsledApp.getAccountManager();
        // The WHERE clause limits the delete to rows whose account_id matches one of the active
        // accounts. The uid argument narrows it further to this contact, so history stored under
        // inactive accounts is kept.
        String accountWhere = AccountManager.compileAcountsSqlWhereStatement(
                accManager, accManager.getActiveAccounts(), "account_id");
        resolver.delete(DBConstants.URI_CONVERSATION, accountWhere + " AND uid = ? ",
                new String[] { mFriendData._id });
    }

    /* Show details of the chat participant */
    private void showProfile() {	
		// Facebook contacts open the Facebook info screen; every other type, PSTN entries
		// included, opens the phone contact info screen.
		if (mFriendData.type == BobsledConst.CONTACT_TYPE_FACEBOOK) {
			Intent intent = new Intent(this, FacebookContactInfoActivity.class);
			intent.putExtra("profileinfo", mFriendData);
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, PhoneContactInfoActivity.class);
			intent.putExtra("profileinfo", mFriendData);
			startActivity(intent);
		}
	}

    /********************************* Call functions ********************************/
    /**
     * Places a PSTN call to a contact's number, or returns to the call already in progress with that contact
     * @param data Contact to call
     * @param selectedNumber Number to dial
     */
    private void callContactPstn(FriendsData data, String selectedNumber) {
        // The click is reported only when no call or voicemail is active. It is reported before
        // the network check, so clicks that then stop on connectivity are still counted.
        if (!DataMngr.getMngr().isCallInProgress() && !DataMngr.getMngr().isVoiceMailOn()) {
            // Report click
            BobsledApp.getAnalyticsReporter().reportPlaceCallClick(AnalyticsReportHelper.getAnalyticsUID(),
                    selectedNumber);
        }

        // When isNetworkConnectionOn returns false, nothing more is done here.
        if (!isNetworkConnectionOn()) {
            return;
        }

        // Without an SDK login, the state is logged, the condition reported, and a dialog shown.
        // Its title and message ids come from SDKDelegate for the given default strings.
        if (!SDKDelegate.getInstance().state.isLoggedIn()) {
            SDKDelegate.getInstance().state.LogState();
            BobsledApp.getAnalyticsReporter().reportConnectionInProgressErrorCondition(
                    AnalyticsReportHelper.getAnalyticsUID());
            showMessageDialog(SDKDelegate.getInstance().getReasonTitleId(R.string.sdk_connection_issue_type),
                    SDKDelegate.getInstance().getReasonMessageId(R.string.sdk_logging_in_message));
        } else if (DataMngr.getMngr().isCallInProgress()) {		            
            // Tapping the contact already on the call reopens its calling screen with the current
            // call's data. CLEAR_TOP clears any activities above an existing CallingActivity in
            // the task. A different contact gets a dialog instead.
            if (data._id.equalsIgnoreCase(DataMngr.getMngr().getRawId())) {		            	
				Intent intent = new Intent(this, CallingActivity.class);
				intent.putExtra("profileinfo", DataMngr.getMngr().getmCIPFriendInfo());
				intent.putExtra(CallingActivity.EXTRA_CONTACT_ROW_ID, DataMngr.getMngr().getRawId());
				intent.putExtra(CallingActivity.EXTRA_CALL_TYPE, DataMngr.getMngr().getCallType());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
		    } else {
		        showMessageDialog(R.string.Dialog_title_cancellCall,
		                R.string.Dialog_cancelCall_message);
		    }		        
        } else if(DataMngr.getMngr().isVoiceMailOn()) {
        	Toast.makeText(this, R.string.vmail_progress, Toast.LENGTH_SHORT).show();
        }  else {
            BobsledApp.getAnalyticsReporter().reportMakeCall(AnalyticsReportHelper.getAnalyticsUID());

            // Marks the SDK state with a call action before the call screen starts. Call type 3
            // carries the number together with the contact and its row id.
            SDKDelegate.getInstance().state.setCallAction(true);
            final Intent callIntent = new Intent(this, CallingActivity.class);
            callIntent.putExtra(CallingActivity.EXTRA_CALL_TYPE, 3);
            callIntent.putExtra(CallingActivity.EXTRA_PSTN_NUMBER, selectedNumber);
            callIntent.putExtra("Call.inprogress", false);
            callIntent.putExtra("profileinfo", data);
            callIntent.putExtra(CallingActivity.EXTRA_CONTACT_ROW_ID, data._id);
            startActivity(callIntent);
        }
    }

    /**
     * Strips a prefix from a PSTN contact id by length alone. For example, "dialout-pstn-0044123"
     * becomes "44123", and an id shorter than the 15-character prefix throws
     * StringIndexOutOfBoundsException.
     */
    private void callPstnNumer(String selectedItem) {
        if (!DataMngr.getMngr().isCallInProgress() && !DataMngr.getMngr().isVoiceMailOn()) {
            // Report click
            BobsledApp.getAnalyticsReporter().reportPlaceCallClick(AnalyticsReportHelper.getAnalyticsUID(),
                    selectedItem);
        }

        if (!isNetworkConnectionOn()) {
            return;
        }

        if (!SDKDelegate.getInstance().state.isLoggedIn()) {
            SDKDelegate.getInstance().state.LogState();
            BobsledApp.getAnalyticsReporter().reportConnectionInProgressErrorCondition(
                    AnalyticsReportHelper.getAnalyticsUID());
            showMessageDialog(SDKDelegate.getInstance().getReasonTitleId(R.string.sdk_connection_issue_type),
                    SDKDelegate.getInstance().getReasonMessageId(R.string.sdk_logging_in_message));
        } else if (DataMngr.getMngr().isCallInProgress()) {		            
		    // Unlike the contact path, any ongoing call blocks this one, since a raw number has no
		    // contact to match against the call.
		    showMessageDialog(R.string.Dialog_title_cancellCall,
		                R.string.Dialog_cancelCall_message);
		        
        } else if(DataMngr.getMngr().isVoiceMailOn()) {
        	Toast.makeText(this, R.string.vmail_progress, Toast.LENGTH_SHORT).show();
        }  else {
			// Strip the dial-out prefix from the contact id to get the number
			final String number  = selectedItem.substring("dialout-pstn-00".length());
			SDKDelegate.getInstance().state.setCallAction(true);

			//pstn
			final Intent callIntent = new Intent(this, CallingActivity.class);
			// Call type 2 sends only the stripped number, with no contact data or row id.
			callIntent.putExtra(CallingActivity.EXTRA_CALL_TYPE, 2);
			callIntent.putExtra(CallingActivity.EXTRA_PSTN_NUMBER, number);
			callIntent.putExtra("Call.inprogress", false);
			startActivity(callIntent);
		}

    }
    /*********************End of call functions ********************************/

}
