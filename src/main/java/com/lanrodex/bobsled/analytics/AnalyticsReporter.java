/*
 * Sends fire-and-forget analytics events as HTTP GET requests to a fixed endpoint. Each public
 * report method picks an event name and hands it to one of three builders. postAnalyticsForUid
 * fills the event name and user id into a short query and adds st2=Vmail for voice-mail events.
 * postAnalytics fills a longer query with st2, st3 and r values, and postAnalyticsForNTS builds a
 * separate mt=nts query that includes a friend id. Every builder appends its query to murl and
 * passes the HttpGet to a new MatrixUploder task, which runs it off the main thread and only logs
 * the status; nothing is returned to callers.
 */
package com.lanrodex.bobsled.analytics;

import android.net.Uri;
import android.os.AsyncTask;

import com.lanrodex.bobsled.http.HttpManager;
import com.lanrodex.bobsled.util.Log;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class AnalyticsReporter 
{
	/**
	 * Event names are sent as the n parameter and do not always match the report method name; for
	 * example reportOutboundCallRinging sends "CallRinging".
	 */
	private final String ANALYTIC_EVENT_ANSWER_CALL_CLICK						   = "AnswerCallClick";
	private final String ANALYTIC_EVENT_IN_CALL									   = "InCall";
	private final String ANALYTIC_EVENT_MAKE_CALL								   = "MakeCall";
	private final String ANALYTIC_EVENT_SEND_VMSG								   = "SendVmsg";
	private final String ANALYTIC_EVENT_SEND_VMAIL_AS_PRIVATE_MSG_CLICK			   = "SendVmailAsPrivateMsgClick";
	private final String ANALYTIC_EVENT_SHARE_VMAILTO_CALLEE_WALL_CLICK 		   = "ShareVmailToCalleeWAllClick";
	private final String ANALYTIC_EVENT_ACCEPT_CALL_DIALOG_OPEN					   = "AcceptCallDialogOpen";
	private final String ANALYTIC_EVENT_CANCEL_VMAIL_CLICK						   = "CancelVmailClick";
	private final String ANALYTIC_EVENT_END_CALL								   = "EndCall";
	private final String ANALYTIC_EVENT_FB_APPROVE								   = "FbApprove";
	private final String ANALYTIC_EVENT_FB_APP_DENY								   = "FbAppDeny";
	private final String ANALYTIC_EVENT_IGNORE_CALL_CLICK						   = "IgnoreCallClick";
	private final String ANALYTIC_EVENT_LOGGED_IN								   = "LoggedIn";
	private final String ANALYTIC_EVENT_MAKE_CALL_CANCEL						   = "MakeCallCancel";
	private final String ANALYTIC_EVENT_MISSED_CALL_DIALOG_CALL_BACK_CLICK		   = "MissedCallDialogCallBackClick";
	private final String ANALYTIC_EVENT_MISSED_CALL_DIALOG_OPEN					   = "MissedCallDialogOpen";
	private final String ANALYTIC_EVENT_RECORD_VMAIL_START	 					   = "RecordVmailStart";
	private final String ANALYTIC_EVENT_RECORD_VMAIL_STOP         				   = "RecordVmailStop";
	private final String ANALYTIC_EVENT_RECORD_VMAIL_PLAYBACK	 				   = "RecordVmailPlayBack";
	private final String ANALYTICS_EVENT_VMAILDIALOG_OPEN       				   = "VmailDialogOpen";
	private final String ANALYTICS_EVENT_TXTMSGSENT 							   = "TxtMsgSent";
	private final String ANALYTICS_EVENT_RECENTCALLCLICK        				   = "RecentCallClick";
	private final String ANALYTICS_EVENT_APPLOGOUT              				   = "AppLogout";
	private final String ANALYTICS_EVENT_SHAREVRINGTOCALLERWALLSHARE			   = "ShareVringToCallerWallShare";
	private final String ANALYTICS_EVENT_SHAREVRINGTOCALLERWALLOPEN			       = "ShareVringToCallerWallOpen";
	private final String ANALYTICS_EVENT_CALLCANCELLED							   = "CallCancelled";
 	private final String ANALYTICS_EVENT_PLACECALLCLICK							   = "PlaceCallClick";
 	private final String ANALYTICS_EVENT_CREATEACCOUNTOPEN						   = "CreateAccountOpen";
 	private final String ANALYTICS_EVENT_CREATEACCOUNTREQUEST					   = "CreateAccountRequest";
 	private final String ANALYTICS_EVENT_CONFIRMATIONCODEPROMPT					   = "ConfirmationCodePrompt";
 	private final String ANALYTICS_EVENT_ACCOUNTAUTHENTICATED					   = "AccountAuthenticated";
 	private final String ANALYTICS_EVENT_ERROR									   = "Error";
 	private final String ANALYTICS_EVENT_OUTBOUNDCALLRINGING					   = "CallRinging";
    private final String ANALYTICS_EVENT_SMSINVITECLICK						 	   = "SMSInviteClick";
    private final String ANALYTICS_EVENT_SMSINVITESENT							   = "SMSInviteSent";
  	private final String ANALYTICS_EVENT_EMAILINVITECLICK						   = "EmailInviteClick";
    private final String ANALYTICS_EVENT_EMAILINVITESENT						   = "EmailInviteSent";
    private final String ANALYTICS_EVENT_SMSINVITECANCELED						   = "SMSInviteCanceled";
  	private final String ANALYTICS_EVENT_EMAILINVITECANCELED 					   = "EmailInviteCanceled";
  	
    private final String ANALYTICS_EVENT_DIALPADCREDITCLICK 					   = "OpenCreditsClickFromDialpad";
    private final String ANALYTICS_EVENT_SETTINGSCREDITCLICK 					   = "OpenCreditsClickFromSettings";
    private final String ANALYTICS_EVENT_OPENCREDITDETAILS                         = "CreditDetailsOpen";
    private final String ANALYTICS_EVENT_BUYCREDITSCLICK    					   = "BuyCreditsClick";
    private final String ANALYTICS_EVENT_SEECALLRATESCLICK  					   = "SeeCallRatesClick";
    
	private final String BASE_URL = "https://www.analytics.example/bobsledbytmo";
	/**
	 * MessageFormat templates: {0} is the event name and {1} the user id; Querystr1 tags
	 * voice-mail events with st2=Vmail, and Querystr3 adds {2} as st2, {3} as st3 and {4} as r.
	 */
	private final String Querystr1 = "mt=evt&n={0}&s={1}&st1=AndroidHDN&st2=Vmail";
	private final String Querystr2 = "mt=evt&n={0}&s={1}&st1=AndroidHDN";
	private final String Querystr3 = "mt=evt&n={0}&s={1}&st1=AndroidHDN&st2={2}&st3={3}&r={4}";

	
	/**
	 * Endpoint prefix ending in "?", set once in the constructor; each builder appends its query
	 * directly after it.
	 */
	private String murl = null;
	public AnalyticsReporter()
	{
		murl = BASE_URL+"/common/kon.php?";
	}
	
	public void reportAnswerCallClick(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_ANSWER_CALL_CLICK,false);
		
	}

	public void reportInCall(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_IN_CALL,false);
		
	}

	/**
	 * The only event sent with message type nts; it carries the friend id as r.
	 */
	public void reportNTS(String fid,String friendid) {
		postAnalyticsForNTS(fid,friendid);
		
	}

	
	public void reportMakeCall(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_MAKE_CALL,false);
		
	}

	public void reportSendVmsg(String fid) {
		// true selects Querystr1, e.g. reportSendVmsg("42") requests murl +
		// "mt=evt&n=SendVmsg&s=42&st1=AndroidHDN&st2=Vmail".
		postAnalyticsForUid(fid, ANALYTIC_EVENT_SEND_VMSG,true);
		
	}

	public void reportSendVmailAsPrivateMsgClick(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_SEND_VMAIL_AS_PRIVATE_MSG_CLICK,true);
		
	}

	public void reportShareVmailToCalleeWallClick(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_SHARE_VMAILTO_CALLEE_WALL_CLICK,true);
		
	}

	public void reportRecordVoicemailPlayBack(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_RECORD_VMAIL_PLAYBACK,false);
		
	}

	
	public void reportAcceptCallDialogOpen(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_ACCEPT_CALL_DIALOG_OPEN,false);
		
	}

	public void reportCancelVmailClick(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_CANCEL_VMAIL_CLICK,false);
		
	}

	public void reportEndCall(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_END_CALL,false);
		
	}

	public void reportFBAppApprove(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_FB_APPROVE,false);
		
	}

	public void reportFBAppDeny(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_FB_APP_DENY,false);
		
	}

	public void reportIgnoreCallClick(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_IGNORE_CALL_CLICK,false);
		
	}

	public void reportLoggedIn(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_LOGGED_IN,false);
		
	}

	public void reportMakeCallCancel(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_MAKE_CALL_CANCEL,false);
		
	}

	public void reportVmailDialogOpen(String fbid) {
		// Tagged as voice mail, unlike reportVmailRecordStart and reportVmailRecordStop, which
		// pass false.
		postAnalyticsForUid(fbid,ANALYTICS_EVENT_VMAILDIALOG_OPEN,true);
		
	}
	
	
	public void reportMissedCallDialogCallBackClick(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_MISSED_CALL_DIALOG_CALL_BACK_CLICK,false);
		
	}

	public void reportMissedCallDialogOpen(String fid) {
		postAnalyticsForUid(fid, ANALYTIC_EVENT_MISSED_CALL_DIALOG_OPEN,false);
		
	}

	 private void postAnalyticsForNTS(String uid,String friendid)
	  {
		// A null uid drops the event with no request and no log; friendid is not checked, and
		// String.format writes a null one as "null".
		if (uid != null)
		{
			// Both ids are inserted as given, without URL encoding.
			String post_str = String.format("mt=nts&s=%s&r=%s&st1=AndroidHDN&app=bobsledbytmo", uid, friendid);

			post_str = murl + post_str;
				
			HttpGet httpget = new HttpGet(post_str);
			new MatrixUploder(httpget,"reportNTSmakeCall").execute();
		}
			
	  }
	
	  private void postAnalyticsForUid(String uid,String eventName,boolean isVoiceMail)
	  {
		// A null uid skips the event silently.
		if (uid != null)
		{

				String post_str = null;
				// The flag only chooses the template; event name and uid fill the same two slots
				// either way.
				if (isVoiceMail)
					post_str =MessageFormat.format(murl+Querystr1, eventName, uid);
				else
					post_str =MessageFormat.format(murl+Querystr2, eventName, uid);
				
				HttpGet httpget = new HttpGet(post_str);
				new MatrixUploder(httpget,eventName).execute();
		}
			
	  }
	
	  
	  /**
	   * There is no null check, and MessageFormat writes a null argument as "null"; arguments are
	   * not encoded here, which is why reportPlaceCallClick and reportFacebookError run Uri.encode
	   * on rid and error first.
	   */
	  private void postAnalytics(String eventName,String uid,String st2,String st3,String rid)
	  {
			String post_str =MessageFormat.format(murl+Querystr3, eventName, uid,st2,st3,rid);
			HttpGet httpget = new HttpGet(post_str);
			new MatrixUploder(httpget,eventName).execute();
	  }

	/**
	 * A new task is created per event because an AsyncTask instance can be executed only once;
	 * mEventName is used only in the log line.
	 */
	private class MatrixUploder extends AsyncTask<Void, Void, Void>
	{
		HttpResponse res = null;
		HttpRequestBase mReq =  null;
		String mEventName = null;

		public MatrixUploder(HttpRequestBase req,String eventName)
		{
			mReq = req;
			this.mEventName = eventName;
		}
		@Override
		protected Void  doInBackground(Void... v)
		{

			try
			{
				res = null;
				// A fresh HttpManager is created for every upload; only the status code is logged
				// under the tag BOBSLED, and the response body is never read.
				HttpManager http = new HttpManager();
				res = http.execute(mReq);
				if (res != null)
				{
					Log.i("BOBSLED","Matrix  : "+mEventName+" Status"+res.getStatusLine().getStatusCode());
				}
			}
			catch (IOException e)
			{
				// On IOException the event is lost: the trace is printed and there is no retry.
				e.printStackTrace();
			}
			// No onPostExecute is defined, so nothing is passed back to the UI thread or the
			// caller.
			return null;
		}


	}
	

	public void reportVmailRecordStart(String facebBookId)
	{
		postAnalyticsForUid(facebBookId,ANALYTIC_EVENT_RECORD_VMAIL_START,false);
		
	}
	
	public void reportVmailRecordStop(String facebBookId)
	{
		postAnalyticsForUid(facebBookId,ANALYTIC_EVENT_RECORD_VMAIL_STOP,false);
		
	}

	
	public void reportTxtMsgSent(String fid) {
		postAnalyticsForUid(fid, ANALYTICS_EVENT_TXTMSGSENT,false);
		
	}

	public void reportRecentCallClick(String fid) {
		postAnalyticsForUid(fid, ANALYTICS_EVENT_RECENTCALLCLICK,false);
		
	}

	public void reportAppLogout(String fid) {
		postAnalyticsForUid(fid, ANALYTICS_EVENT_APPLOGOUT,false);
		
	}

	public void reportShareVringToCallerWallShare(String fid) {
		postAnalyticsForUid(fid, ANALYTICS_EVENT_SHAREVRINGTOCALLERWALLSHARE,false);
		
	}

	
	public void reportShareVringToCallerWallOpen(String fid) {
		postAnalyticsForUid(fid, ANALYTICS_EVENT_SHAREVRINGTOCALLERWALLOPEN,false);
		
	}

	public void reportCallCancelled(String fid) {
		postAnalyticsForUid(fid, ANALYTICS_EVENT_CALLCANCELLED,false);
		
	}

	public void reportPlaceCallClick(String sid,String rid) {
		// st2 is fixed to "TxtMsgConfirm" and st3 to "default", and rid is encoded first; e.g. rid
		// "a b" is sent as r=a%20b.
		postAnalytics(ANALYTICS_EVENT_PLACECALLCLICK,sid,"TxtMsgConfirm","default",Uri.encode(rid));
		
	}
	
	
	public void reportCreateAccountOpen() {
		// The three account-creation events send empty s, st3 and r values with st2 "Email".
		postAnalytics(ANALYTICS_EVENT_CREATEACCOUNTOPEN,"","Email","","");
		
	}

	public void reportCreateAccountRequest() {
		postAnalytics(ANALYTICS_EVENT_CREATEACCOUNTREQUEST,"","Email","","");
		
	}

	public void reportConfirmationCodePrompt() {
		postAnalytics(ANALYTICS_EVENT_CONFIRMATIONCODEPROMPT,"","Email","","");
		
	}

	public void reportAccountAuthenticated() {
		// Differs from the three account-creation events above only in sending st3 "Code".
		postAnalytics(ANALYTICS_EVENT_ACCOUNTAUTHENTICATED,"","Email","Code","");
		
	}

	/**
	 * All error reports share the event name "Error" and are told apart by st2;
	 * reportFacebookError also puts the encoded error text in st3.
	 */
	public void reportNoNetworkErrorCondition(String sid) {
		postAnalytics(ANALYTICS_EVENT_ERROR,sid,"NoNetwork","","");
		
	}
	
	public void reportConnectionInProgressErrorCondition(String sid) {
		postAnalytics(ANALYTICS_EVENT_ERROR,sid,"ConnectionMessage","","");
		
	}
	
	public void reportFacebookError(String sid,String error) {
		postAnalytics(ANALYTICS_EVENT_ERROR,sid,"FacebookError",Uri.encode(error),"");
		
	}
	
	public void reportOutboundCallRinging(String sid) 
	{
		postAnalytics(ANALYTICS_EVENT_OUTBOUNDCALLRINGING,sid,"Outbound","","");
	}
	
	public void reportSMSInviteClicked(String sid) 
	{
		// Invite events use the short template without the voice-mail tag, as the credit events
		// below do.
		postAnalyticsForUid(sid, ANALYTICS_EVENT_SMSINVITECLICK, false);
	}
	public void reportSMSInviteSent(String sid) 
	{
		postAnalyticsForUid(sid, ANALYTICS_EVENT_SMSINVITESENT, false);
	}

	public void reportEmailInviteClicked(String sid) 
	{
		postAnalyticsForUid(sid, ANALYTICS_EVENT_EMAILINVITECLICK, false);
	}
	public void reportEmailInviteSent(String sid) 
	{
		postAnalyticsForUid(sid, ANALYTICS_EVENT_EMAILINVITESENT, false);
	}
	
	public void reportEmailInviteCanceled(String sid) 
	{
		postAnalyticsForUid(sid, ANALYTICS_EVENT_EMAILINVITECANCELED, false);
	}
	
	
	public void reportSMSInviteCanceled(String sid) 
	{
		postAnalyticsForUid(sid, ANALYTICS_EVENT_SMSINVITECANCELED, false);
	}
	
	public void reportDialpadCreditButtonClicked(String sid) {

		postAnalyticsForUid(sid, ANALYTICS_EVENT_DIALPADCREDITCLICK, false);
		
	}
	
	public void reportSettingsCreditRowClicked(String sid) {

		postAnalyticsForUid(sid, ANALYTICS_EVENT_SETTINGSCREDITCLICK, false);
		
	}
	
	public void reportCreditDetailsOpen(String sid) {

		postAnalyticsForUid(sid, ANALYTICS_EVENT_OPENCREDITDETAILS, false);
		
	}
	
	public void reportBuyCreditsClicked(String sid) {

		postAnalyticsForUid(sid, ANALYTICS_EVENT_BUYCREDITSCLICK, false);
		
	}
	
	
	public void reportSeeCallRatesClicked(String sid) {

		postAnalyticsForUid(sid, ANALYTICS_EVENT_SEECALLRATESCLICK, false);
		
	}
	
	
}
