/*
 * Renders one friend's conversation history from a cursor, mixing chat messages and call records
 * in the same row layout. Rows of type 3 show as outgoing or incoming chat bubbles, chosen by
 * comparing the sender id with the signed-in Facebook user id; every other type shows as a call
 * record with a direction icon and a label. Each row peeks at the row before it and shows a time
 * header only when more than 15 minutes have passed. For phone-contact friends the constructor
 * queries the device's numbers for that contact once, and call rows look up the label of the
 * number that was called.
 */
package com.lanrodex.bobsled.databinders;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.widget.CursorAdapter;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.analytics.AnalyticsReportHelper;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.fragment.async.ContactPhotoLoader;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FriendConversationListAdapter extends CursorAdapter {
	
	private static class ViewHolder{
		private TextView outTime;
		private ImageView callHistoryIcon;
		private TextView callText;
		private TextView callType;
		private ImageView callImage;
		private View callHistoryLayout;
		private View chatHistoryLayout;
	}
	
	/**
	 * For call rows the text passed on is the row's last_mess value, which holds the number for
	 * that call.
	 */
	public interface OnMessageItemClickedListener{
		public void onMessageItemClicked(FriendsData friend, String messageOrNumber);
	}

    private final Context mContext;
	private final LayoutInflater mLayoutInflater;
	private final FriendsData mFriendData;
	private String mFacebookId;
	private String mProfileImageURL;
	private OnMessageItemClickedListener mOnMessageItemClickedListener;
	private Date date;
	private DateFormat istFormat;
	private Cursor mPhoneNumberCursor;
	private String phoneType;
	
	public FriendConversationListAdapter(Context context,ContactPhotoLoader photoLoader, FriendsData friendData, OnMessageItemClickedListener onMessageItemClickedListener){
		super(context, null, 0);
		
		FacebookAccount facebookAccount = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFriendData = friendData;
		// With no primary Facebook account the id is null, and every chat row is then drawn as
		// incoming.
		mFacebookId = facebookAccount != null ? facebookAccount.getUserId() : null;
		mProfileImageURL = FacebookAccount.getProfileImageUrl(mFacebookId, null);
		mOnMessageItemClickedListener = onMessageItemClickedListener;
		// The device phone numbers are only queried for phone-contact friends, and only that
		// friend type's call rows read them.
		if (mFriendData.type == BobsledConst.CONTACT_TYPE_CONTACT) {
			initPhoneContactNumbers();
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();	
		String sendNumber = cursor.getString(cursor.getColumnIndex("sender_id"));
		final String lastMess = cursor.getString(cursor.getColumnIndex("last_mess"));
		long inTime = cursor.getLong(cursor.getColumnIndex("currenttime"));
		int type = cursor.getInt(cursor.getColumnIndex("type"));
		
		//initialize the time stamp
		boolean showTimeStamp = false;
		// Peeking moves the shared cursor back one row and leaves it there, which is why all of
		// this row's columns are read beforehand.
		int currentPos = cursor.getPosition();
		if(currentPos > 0){
			cursor.moveToPosition(currentPos - 1);
			//compare the previous timestamp to current timestamp
			long cTime = cursor.getLong(cursor.getColumnIndex("currenttime"));
			// 900000 ms is 15 minutes; for example, rows at 10:00:00 and 10:20:00 are 1,200,000 ms
			// apart, so the later row gets a header.
			if(inTime - cTime > 900000L){
				showTimeStamp = true;
			}else{
				showTimeStamp = false;
			}
		}else{
			//the first record always shows it
			showTimeStamp = true;
		}
		// The friend's large image is the default avatar; an outgoing message swaps in the user's
		// own profile image.
		String url = mFriendData.BigimageUrl;
		if(showTimeStamp){
			holder.outTime.setVisibility(View.VISIBLE);
			String timeStr = getTime(inTime);
			holder.outTime.setText(timeStr);
		}else{
			holder.outTime.setVisibility(View.GONE);
		}
		if(type != 3){ //Call record
			holder.callHistoryLayout.setVisibility(View.VISIBLE);
			holder.chatHistoryLayout.setVisibility(View.GONE);
			holder.callImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BobsledApp.getAnalyticsReporter().reportRecentCallClick(AnalyticsReportHelper.getAnalyticsUID());
					mOnMessageItemClickedListener.onMessageItemClicked(mFriendData, lastMess);
				}
			});
			String state = "";
			int res = 0;
			// Type 2 is outgoing and 0 is missed; any other non-chat type is shown as incoming.
			if(type == 2){
				res = R.drawable.icon_calldialled;
				state = context.getString(R.string.outgoing_call_title);
			}else if(type == 0){
				res = R.drawable.icon_callmissed;
				state = context.getString(R.string.missed_call_title);
			}else {
				res = R.drawable.icon_callreceived;
				state = context.getString(R.string.incoming_call_title);
			}
			holder.callText.setText(state);
			holder.callHistoryIcon.setImageResource(res);
			
			//Check the friend contact type
			if(mFriendData.type == BobsledConst.CONTACT_TYPE_FACEBOOK){
				holder.callType.setText("Facebook");
			}else if(mFriendData.type == BobsledConst.CONTACT_TYPE_CONTACT){
				// A null label means none of the contact's stored numbers matched, so the whole
				// call row is hidden.
				phoneType = getPhoneNumberType(lastMess);
				if(phoneType != null)
					holder.callType.setText(phoneType);
				else
					holder.callHistoryLayout.setVisibility(View.GONE);
			}else{
				holder.callType.setText("");
			}
		}else{
			holder.callHistoryLayout.setVisibility(View.GONE);
			holder.chatHistoryLayout.setVisibility(View.VISIBLE);
			//check the sender facebook id
			ImageView icon = null;
			// A message counts as outgoing only when its sender id equals the signed-in Facebook
			// user id.
			if ((mFacebookId != null) && mFacebookId.equals(sendNumber)) {
	    		url = mProfileImageURL;
	    		view.findViewById(R.id.outgoing_layout).setVisibility(View.VISIBLE);
	    		view.findViewById(R.id.incoming_layout).setVisibility(View.GONE);
	    		TextView v = (TextView) view.findViewById(R.id.out_text);
	    		icon = (ImageView) view.findViewById(R.id.out_icon);
	    		v.setText(lastMess);  
            }else {
                view.findViewById(R.id.outgoing_layout).setVisibility(View.GONE);
                view.findViewById(R.id.incoming_layout).setVisibility(View.VISIBLE);
                TextView v = (TextView) view.findViewById(R.id.in_text);
                v.setText(lastMess);                             
                icon = (ImageView) view.findViewById(R.id.in_icon);
            }
			icon.setTag(R.string.ImageUrl, url);
			ImageLoader.getInstance().DisplayImage(url, mContext, icon, null);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.friend_conversation_item, null);
		ViewHolder holder = new ViewHolder();
		holder.outTime = (TextView) view.findViewById(R.id.out_time);
		holder.callHistoryLayout = view.findViewById(R.id.call_history_layout);
		holder.chatHistoryLayout = view.findViewById(R.id.chat_history_layout);
		holder.callHistoryIcon = (ImageView) view.findViewById(R.id.call_history_icon);
		holder.callText = (TextView) view.findViewById(R.id.call_text);
		holder.callType = (TextView) view.findViewById(R.id.call_type);
		holder.callImage = (ImageView) view.findViewById(R.id.call_image);
		
		view.setTag(holder);
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	/**
	 * Today gives only the time, such as "3:05 PM"; yesterday gets "Yesterday " in front of it;
	 * anything older is shown with month, day and year before the time.
	 */
	private String getTime(long time){
		date = new Date(time);
		istFormat = new SimpleDateFormat("h:mm a");
		String timeStr = istFormat.format(date);
		if(isYesterday(date)){
			timeStr = "Yesterday" + " " + timeStr;
		}else if(!isToday(date)){
			istFormat = new SimpleDateFormat("MMM d, yyyy h:mm a");
			timeStr = istFormat.format(date);
		}
		return timeStr;
	}
	
	/**
	 * Calendar.add steps back one day across month and year boundaries, and the date fields are
	 * then compared in the default time zone.
	 */
	private boolean isYesterday(Date dateToCompare){
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		Date yesterdayDate = cal.getTime();
		return dateToCompare.getYear() == yesterdayDate.getYear() && dateToCompare.getMonth() == yesterdayDate.getMonth() && dateToCompare.getDate() == yesterdayDate.getDate();
	}
	
	private boolean isToday(Date dateToCompare){
		Calendar cal = Calendar.getInstance();
		Date todayDate = cal.getTime();
		return dateToCompare.getYear() == todayDate.getYear() && dateToCompare.getMonth() == todayDate.getMonth() && dateToCompare.getDate() == todayDate.getDate();
	}
	
	private void initPhoneContactNumbers()
    {
        // The projection order _ID, TYPE, NUMBER fixes the column indices 1 and 2 that
        // getPhoneNumberType reads; the selection keeps only numbers of this friend's contact id.
        mPhoneNumberCursor = mContext.getContentResolver().query(
                                 ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                                 new String[] {ContactsContract.CommonDataKinds.Phone._ID,ContactsContract.CommonDataKinds.Phone.TYPE,ContactsContract.CommonDataKinds.Phone.NUMBER},
                                 ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + mFriendData._id, null, null);
    }
	
	private String getPhoneNumberType(String sipUri){
		String phoneNumberType=null;
		int typeIndex = 1;
		int numberIndex = 2;
		try{
		mPhoneNumberCursor.moveToFirst();
		if (mPhoneNumberCursor != null)
        {
			for(int i= 0; i< mPhoneNumberCursor.getCount();i++){
				mPhoneNumberCursor.moveToPosition(i);
        		String num = mPhoneNumberCursor.getString(numberIndex);
	    		num = num.trim();
	    		// Keypad letters become digits and only the dialable part is kept. A number
	    		// matches if PhoneNumberUtils.compare says it is the same number or if the call's
	    		// address contains it; for example, "sip:5551234@host" contains "5551234".
	    		String cnumber = PhoneNumberUtils.convertKeypadLettersToDigits(num);
            	cnumber = PhoneNumberUtils.extractNetworkPortion(cnumber);  
            	if(null != cnumber && cnumber.length() > 0 && (PhoneNumberUtils.compare(cnumber, sipUri) || sipUri.contains(cnumber))){
            		phoneNumberType = mPhoneNumberCursor.getString(typeIndex);
            		break;
            	}
            }
            
        }
		}catch(Exception e){
			
		    
		}
        // The TYPE column holds the numeric type code as text, and getTypeLabelResource turns it
        // into a label resource such as the one for mobile or home.
        if(phoneNumberType!=null)
        	return mContext.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(Integer.parseInt(phoneNumberType)));
        else
            return null;
	}

}
