/*
 * Wraps an Android Dialog, built from one of two layouts, that shows a title, a message and up to
 * three buttons. Each button stays hidden until its text is set. Both constructors set the content
 * view before init(), which looks up the views and registers this object as the click listener of
 * each button. A click dismisses the dialog and then reports POSITIVE, NEGATIVE or NEUTRAL to the
 * single OnButtonEvent listener. After setCancelListner, a cancel such as a back press reports
 * NEGATIVE too. A FriendsData tag can be carried along for the caller.
 */
package com.lanrodex.bobsled.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.datastore.FriendsData;

public class CustomAlert implements  View.OnClickListener{

	/**
	 * Codes passed to OnButtonEvent.onButtonClick; NEGATIVE is also sent on cancel once
	 * setCancelListner has been called.
	 */
	public static final int NEUTRAL=0;
	public static final int POSITIVE=1;
	public static final int NEGATIVE=2;
	
	private TextView mTitle=null;
	private TextView mMessage=null;
	private TextView mInvite=null;
	private Button mPositive=null;
	private Button mNegative=null;
	private Button mNeutral=null;
	
	private OnButtonEvent mBtnEvernt=null;
	private Dialog mDialog=null;
	/**
	 * Payload owned by the caller, stored and returned unchanged; nothing in this class reads it.
	 */
	private FriendsData mTag=null;
	
	public CustomAlert(Context context)
	{
		mDialog=new Dialog(context,R.style.SettingsDialogTheme);
		mDialog.setContentView(R.layout.customalert);
		
		init();
	}
	
	/**
	 * Invitemsg is a string resource id shown in the InviteMsg view; the text is skipped if the
	 * layout has no such view.
	 */
	public CustomAlert(Context context,int Invitemsg)
	{
		mDialog=new Dialog(context,R.style.SettingsDialogTheme);
		mDialog.setContentView(R.layout.customalert_invite);
		
		mInvite=(TextView)mDialog.findViewById(R.id.InviteMsg);
		if(mInvite!=null)
			mInvite.setText(Invitemsg);
		
		init();
	}
	
	/**
	 * Must run after setContentView, because every lookup searches the chosen layout; the three
	 * buttons are used without null checks, so both layouts must contain them.
	 */
	private void init()
	{
		// Below API level 11, give the dialog content explicit 10dp side margins
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
		{
			View v=mDialog.findViewById(R.id.CustomMain);
			// Converts 10dp to pixels for the screen density, e.g. 15px at density 1.5.
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, 
					mDialog.getContext().getResources().getDisplayMetrics());
			
			FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin=px;
			params.rightMargin=px;
			v.setLayoutParams(params);
		}
		
		mTitle=(TextView)mDialog.findViewById(R.id.AlertTitle);
		mMessage=(TextView)mDialog.findViewById(R.id.AlertMsg);
	
		mPositive=(Button)mDialog.findViewById(R.id.Positive);
		mNegative=(Button)mDialog.findViewById(R.id.Negative);
		mNeutral=(Button)mDialog.findViewById(R.id.neutral);
		
		mPositive.setOnClickListener(this);
		mNegative.setOnClickListener(this);
		mNeutral.setOnClickListener(this);
		
		// Hidden by default so only buttons given text through a set...BtnText call appear.
		mNegative.setVisibility(View.GONE);
		mPositive.setVisibility(View.GONE);
		mNeutral.setVisibility(View.GONE);
	}
	
	public void show()
	{
		if(mDialog!=null)
			mDialog.show();
	}
	
	public void setTag(FriendsData tag)
	{
		mTag=tag;
	}
	
	public FriendsData getTag()
	{
		return mTag;
	}
	public void setCancelable(boolean cancel)
	{
		if(mDialog!=null)
			mDialog.setCancelable(cancel);
	}
	
	public boolean isShowing()
	{
		return (mDialog!=null)?mDialog.isShowing():false;
	}
	
	public void dismiss()
	{
		if(mDialog!=null)
			mDialog.dismiss();
	}
	
	public void cancel()
	{
		if(mDialog!=null)
			mDialog.cancel();
	}
	
	public void setTitle(int title)
	{
		if(mTitle!=null)
			mTitle.setText(title);
	}
	
	public void setTitle(String title)
	{
		if(mTitle!=null)
			mTitle.setText(title);
	}
	
	public void setMessage(int msg)
	{
		if(mMessage!=null)
			mMessage.setText(msg);
	}
	
	public void setMessage(String msg)
	{
		if(mMessage!=null)
			mMessage.setText(msg);
	}

	/**
	 * Setting the text is also what makes the button visible.
	 */
	public void setPositiveBtnText(String msg)
	{
		if(mPositive!=null)
		{
			mPositive.setText(msg);
			mPositive.setVisibility(View.VISIBLE);
		}
	}
	
	public void setPositiveBtnText(int msg)
	{
		if(mPositive!=null)
		{
			mPositive.setText(msg);
			mPositive.setVisibility(View.VISIBLE);
		}
	}
	public void setNegativeBtnText(String msg)
	{
		if(mNegative!=null)
		{
			mNegative.setText(msg);
			mNegative.setVisibility(View.VISIBLE);
		}
	}
	
	public void setNegativeBtnText(int msg)
	{
		if(mNegative!=null)
		{
			mNegative.setText(msg);
			mNegative.setVisibility(View.VISIBLE);
		}
	}
	
	public void setNeutalBtnText(String msg)
	{
		if(mNeutral!=null)
		{
			mNeutral.setText(msg);
			mNeutral.setVisibility(View.VISIBLE);
		}
	}
	
	public void setNeutalBtnText(int msg)
	{
		if(mNeutral!=null)
		{
			mNeutral.setText(msg);
			mNeutral.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The dialog is already dismissed when the listener runs; ids other than the three buttons
	 * fall through with no callback.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
		switch(v.getId())
		{
			case R.id.Positive:
				if(mBtnEvernt!=null)
					mBtnEvernt.onButtonClick(POSITIVE);
				break;
			case R.id.Negative:
				if(mBtnEvernt!=null)
					mBtnEvernt.onButtonClick(NEGATIVE);
				break;
			case R.id.neutral:
				if(mBtnEvernt!=null)
					mBtnEvernt.onButtonClick(NEUTRAL);
				break;
		}
	}
	
	public void setOnButtonEvent(OnButtonEvent listner)
	{
		mBtnEvernt=listner;
	}
	
	public interface OnButtonEvent
	{
		public void onButtonClick(int bnum);
	}
	
	/**
	 * Cancellation reaches the listener only after this call; mBtnEvernt is read when the cancel
	 * happens, so setOnButtonEvent may come before or after.
	 */
	public void setCancelListner()
	{
		if(mDialog!=null)
		{
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	                if(mBtnEvernt!=null)
	    				mBtnEvernt.onButtonClick(NEGATIVE);
	            }
	        });
		}
	}
}
