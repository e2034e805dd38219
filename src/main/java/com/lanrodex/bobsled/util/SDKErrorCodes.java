/*
 * Maps numeric SDK result codes to enum constants. Each constant carries a string resource, its
 * resolved text and an SDKErrorClass category. Four enums implement SDKError so callers can handle
 * any of them the same way. Each enum offers fromInt for lookup and isErrorOK for the success
 * codes 0, 200 and 202. Some codes appear in more than one enum (1001 in ConnectorError and
 * SessionGroupError, 408 in AccountError and MediaStreamError), so the caller must pick the enum
 * by where the code came from.
 */
package com.lanrodex.bobsled.util;

import android.util.Log;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;

public class SDKErrorCodes
{
	/**
	 * Category of an error, with user-facing text resolved from its resource.
	 */
	public static enum SDKErrorClass
	{
		CONNECTIVITY(R.string.sdk_connection_issue_type),
		CALL(R.string.sdk_call_issue_type),
		ACCOUNT(R.string.sdk_account_issue_type),
		AUTHENTICATION(R.string.sdk_authentication_issue_type);
		
		SDKErrorClass(int aResourceId)
		{
			mResId = aResourceId;
			// Text is resolved once, when the enum is first used, so BobsledApp.getContext() must
			// already return a context. Otherwise class initialization fails, and every later
			// access throws. The cached text does not follow a later locale change.
			mHumanReadableText = BobsledApp.getContext().getResources().getString(aResourceId);
		}
		
		private final int mResId;
		private String mHumanReadableText;


		public String getHumanReadableText()
		{
			return mHumanReadableText;
		}

		public int getMessageResourceId()
		{
			return mResId;
		}

		@Override
	    public String toString() 
	    {
	        return "SDKErrorClass: " + mHumanReadableText;
	    }

	    
	}

	/**
	 * Shared view of the four error enums, so callers can read the code, text and category without
	 * knowing which enum they hold.
	 */
	public static interface SDKError
	{
		public int getCode();
		public int getMessageResourceId();
		public String getHumanReadableErrorText();
		public SDKErrorClass getErrorClass();
	}
	
	/**
	 * Log tags used by each fromInt when a code has no constant.
	 */
	private static final String TAG_MEDIA_CODES = "MediaStreamCodes";
	private static final String TAG_CONNECTOR = "ConnectorError";
	private static final String TAG_ACCOUNT = "AccountError";
	private static final String TAG_SESSION_GROUP = "SessionGroupError";
	
	//Connector Errors
	public static enum ConnectorError implements SDKError
	{
		/**
		 * Every connector constant falls under CONNECTIVITY.
		 */
		NO_EXIST(1001,R.string.sdk_no_exist,SDKErrorClass.CONNECTIVITY),
		MAX_CONNECTOR_LIMIT_EXCEEDED(1002,R.string.sdk_max_connectors_exceeded,SDKErrorClass.CONNECTIVITY),
		MAX_SESSION_LIMIT_EXCEEDED(1003,R.string.sdk_max_sessions_exceeded,SDKErrorClass.CONNECTIVITY),
		FAILED(1004,R.string.sdk_connector_failed,SDKErrorClass.CONNECTIVITY),
		UNABLE_TO_RESOLVE_HOSTNAME(10006,R.string.sdk_unknown_hostname,SDKErrorClass.CONNECTIVITY),
		FAILED_TO_CONNECT_TO_SERVER(10007,R.string.sdk_connection_failure,SDKErrorClass.CONNECTIVITY);
		
		private final int mType;
		private final int mResId;
		private final String mHumanReadableText;
		private final SDKErrorClass mErrorClass;
		ConnectorError(int type,int resId,SDKErrorClass anErrorClass)
		{
			mType = type;
			mResId = resId;
			// Resolved at enum initialization, like SDKErrorClass, so it needs the same
			// application context.
			mHumanReadableText = BobsledApp.getContext().getResources().getString(resId);
			mErrorClass = anErrorClass;
		}
		
		@Override
		public int getCode()
		{
			return mType;
		}
		
		@Override
		public int getMessageResourceId()
		{
			return mResId;
		}
		
		public String getHumanReadableErrorText()
		{
			return mHumanReadableText;
		}
		
		@Override
		public SDKErrorClass getErrorClass()
		{
			return mErrorClass;
		}
		
		/**
		 * Scans values() in declaration order and returns the first constant with a matching code.
		 * For an unknown code it logs an error and returns null, so callers must check for null.
		 * Example: fromInt(1004) gives FAILED, while fromInt(200) gives null.
		 */
		public static ConnectorError fromInt(int type)
	    {
	        for (ConnectorError a : values())
	        {
	            if (a.getCode() == type)
	            {
	                return a;
	            }
	        }
	        Log.e(TAG_CONNECTOR,"Unknown ConnectorError type: "+type);
	        return null;
	    }
	    
	    /**
	     * Treats 0, 200 and 202 as success and everything else as failure, whether or not a
	     * constant exists for the code.
	     */
	    public static boolean isErrorOK(int type)
	    {
	    	if((type == 0) || (type == 200) || (type == 202))
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}
	    }

	    /**
	     * Uses the same test on this constant's code; no current constant has 0, 200 or 202, so
	     * each one returns false.
	     */
	    public boolean isErrorOK()
	    {
	    	if((mType == 0) || (mType == 200) || (mType == 202))
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}

	    }

	    @Override
	    public String toString() 
	    {
	        // Produces, for example, "ConnectorError: code1004 msg: " followed by the text and the
	        // class's own toString.
	        return "ConnectorError: code" + mType + " msg: " + mHumanReadableText + " " + mErrorClass.toString();
	    }
	}
	
	//Account Errors
	public static enum AccountError implements SDKError
	{
		MISSING_CREDENTIALS(20202,R.string.sdk_missing_credentials,SDKErrorClass.ACCOUNT),
		INVALID_ACCOUNT_HANDLE(1008,R.string.sdk_invalid_account,SDKErrorClass.ACCOUNT),
		/**
		 * The 408 timeout is classed as CONNECTIVITY rather than ACCOUNT.
		 */
		TIMEOUT(408,R.string.sdk_login_timeout,SDKErrorClass.CONNECTIVITY);
		
		private final int mType;
		private final int mResId;
		private final String mHumanReadableText;
		/**
		 * Public here as well as exposed through getErrorClass.
		 */
		public final SDKErrorClass mErrorClass;
		AccountError(int type,int resId, SDKErrorClass anErrorClass)
		{
			mType = type;
			mResId = resId;
			mHumanReadableText = BobsledApp.getContext().getResources().getString(resId);
			mErrorClass = anErrorClass;
		}
		
		@Override
		public int getCode()
		{
			return mType;
		}
		
		@Override
		public int getMessageResourceId()
		{
			return mResId;
		}
		
		public String getHumanReadableErrorText()
		{
			return mHumanReadableText;
		}
		
		@Override
		public SDKErrorClass getErrorClass()
		{
			return mErrorClass;
		}
		
		/**
		 * fromInt(408) gives TIMEOUT here, while MediaStreamError.fromInt(408) gives
		 * CALLEE_DID_NOT_ANSWER.
		 */
		public static AccountError fromInt(int type)
	    {
	        for (AccountError a : values())
	        {
	            if (a.getCode() == type)
	            {
	                return a;
	            }
	        }
	        Log.e(TAG_ACCOUNT,"Unknown AccountError type: "+type);
	        return null;
	    }
	    
	    public static boolean isErrorOK(int type)
	    {
	    	if((type == 0) || (type == 200) || (type == 202))
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}
	    }

	    public boolean isErrorOK()
	    {
	    	if((mType == 0) || (mType == 200) || (mType == 202))
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}

	    }

	    @Override
	    public String toString() 
	    {
	        return "AccountError: code" + mType + " msg: " + mHumanReadableText + " " + mErrorClass.toString();
	    }
	}
	
	public static enum SessionGroupError implements SDKError
	{
		/**
		 * Same code as ConnectorError.NO_EXIST but with its own message.
		 */
		NO_EXIST(1001,R.string.sdk_sessiongroup_no_exist,SDKErrorClass.CONNECTIVITY);
		
		private final int mType;
		private final int mResId;
		private final String mHumanReadableText;
		private final SDKErrorClass mErrorClass;
		
		SessionGroupError(int type,int resId, SDKErrorClass anErrorClass)
		{
			mType = type;
			mResId = resId;
			mHumanReadableText = BobsledApp.getContext().getResources().getString(resId);
			mErrorClass = anErrorClass;
		}
		
		@Override
		public int getCode()
		{
			return mType;
		}
		
		@Override
		public int getMessageResourceId()
		{
			return mResId;
		}
		
		public String getHumanReadableErrorText()
		{
			return mHumanReadableText;
		}
		
		@Override
		public SDKErrorClass getErrorClass()
		{
			return mErrorClass;
		}
		
		/**
		 * Only 1001 matches; any other code is logged and returns null.
		 */
		public static SessionGroupError fromInt(int type)
	    {
	        for (SessionGroupError a : values())
	        {
	            if (a.getCode() == type)
	            {
	                return a;
	            }
	        }
	        Log.e(TAG_SESSION_GROUP,"Unknown SessionGroupError type: "+type);
	        return null;
	    }
	    
	    public static boolean isErrorOK(int type)
	    {
	    	if((type == 0) || (type == 200) || (type == 202))
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}

	    }

	    public boolean isErrorOK()
	    {
	    	if((mType == 0) || (mType == 200) || (mType == 202))
	    			{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}
	    }

	    @Override
	    public String toString() 
	    {
	        return "SessionGroupError: code" + mType + " msg: " + mHumanReadableText + " " + mErrorClass.toString();
	    }
	    
	}
	
	public static enum MediaStreamError implements SDKError
	{
		/**
		 * 401 is classed as AUTHENTICATION; every other constant here is CALL.
		 */
		JOIN_PASSWORD_REQUIRED(401,R.string.sdk_join_password_required, SDKErrorClass.AUTHENTICATION),
		DECLINED(403,R.string.sdk_callee_declined, SDKErrorClass.CALL),
		DESTINATION_DOES_NOT_EXIST(404,R.string.sdk_destination_does_not_exist, SDKErrorClass.CALL),
		CALLEE_DID_NOT_ANSWER(408,R.string.sdk_call_unanswered, SDKErrorClass.CALL),
		CALLEE_OFFLINE(480,R.string.sdk_callee_temporarily_offline, SDKErrorClass.CALL),
		CALLEE_BUSY(486,R.string.sdk_callee_busy, SDKErrorClass.CALL),
		CALLEE_DECLINED(603,R.string.sdk_call_declined, SDKErrorClass.CALL);
		
		private final int mType;
		private final int mResId;
		/**
		 * Both fields are public, so callers can read them directly or through the getters.
		 */
		public final String mHumanReadableText;
		public final SDKErrorClass mErrorClass;
		
		MediaStreamError(int type, int resId, SDKErrorClass anErrorClass)
		{
			mType = type;
			mResId = resId;
			mHumanReadableText = BobsledApp.getContext().getResources().getString(resId);
			mErrorClass = anErrorClass;
		}
		
		@Override
		public int getCode()
		{
			return mType;
		}
		
		@Override
		public int getMessageResourceId()
		{
			return mResId;
		}
		
		public String getHumanReadableErrorText()
		{
			return mHumanReadableText;
		}
		
		@Override
		public SDKErrorClass getErrorClass()
		{
			return mErrorClass;
		}
		
		/**
		 * Example: fromInt(486) gives CALLEE_BUSY; fromInt(500) logs and returns null.
		 */
		public static MediaStreamError fromInt(int type)
	    {
	        for (MediaStreamError a : values())
	        {
	            if (a.getCode() == type)
	            {
	                return a;
	            }
	        }
	        Log.e(TAG_MEDIA_CODES,"Unknown MediaStreamError type: "+type);
	        return null;
	    }
	    
	    public static boolean isErrorOK(int type)
	    {
	    	// Checks the same three codes as the other enums, in a different order, with the same
	    	// result.
	    	if((type == 200) || (type == 202) || (type == 0))
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}

	    }

	    public boolean isErrorOK()
	    {
	    	if((mType == 200) || (mType == 202) || (mType == 0))
	    	{
	    		return true;
	    	}
	    	else
	    	{
	    		return false;
	    	}

	    }

		@Override
	    public String toString() 
	    {
	        return "MediaStreamError: code" + mType + " msg: " + mHumanReadableText + " " + mErrorClass.toString();
	    }
	}
}
