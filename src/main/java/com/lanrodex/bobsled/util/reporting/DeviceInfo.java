/*
 * Gathers app, device, account, locale and network details as strings for an issue report. Each
 * getter queries its source on every call, with no caching. The context from the constructor
 * serves the package, window, telephony and connectivity lookups, while account data comes from
 * the app's account manager. Failed package lookups log the error and fall back to a default.
 */
package com.lanrodex.bobsled.util.reporting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.account.PhoneAccount;

import java.util.Locale;

/**
 * Device related static values for issue reporter form
 */
public class DeviceInfo {

	private static final String TAG = "Lanrodex_" + DeviceInfo.class.getSimpleName();
	/**
	 * Returned by getApplicationVersion when the package lookup fails.
	 */
	private static final String NOT_AVAILABLE = "n/a";

	private Context mContext;

	/**
	 * Will use global application context
	 */
	public DeviceInfo() {
		mContext = BobsledApp.getContext();
	}
	
	/**
	 * Use custom context
	 * @param ctx
	 */
	public DeviceInfo(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * Returns our ( bobsled ) application name
	 * @return
	 */
	public String getApplicationName() {
		final PackageManager pm = mContext.getPackageManager();
		// Starts with the string resource as the fallback, replaced by the package manager's label
		// when the lookup succeeds.
		String applicationName = mContext.getString(R.string.app_name);
		try {
			ApplicationInfo ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
			applicationName = ai.loadLabel(pm).toString();
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Failed to get application name. Using default.", e);
		}
		return applicationName;
	}
	
	/**
	 * Returns our ( bobsled ) application version number
	 * @return
	 */
	public String getApplicationVersion() {
		try {
		    String packageName = mContext.getPackageName();
		    PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);

		    return packageInfo.versionName;
		  } catch (PackageManager.NameNotFoundException ex) {
			  Log.e(TAG, "Failed to get current package name.", ex);
		    return NOT_AVAILABLE;
		  }
    }

    /**
     * Returns our ( bobsled ) application version code
     * @return
     */
    public int getApplicationVersionCode() {
        try {
            String packageName = mContext.getPackageName();
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);

            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "Failed to get current package name.", ex);
            // -1 stands for a failed package lookup.
            return -1;
        }
    }
	
	/**
	 * Returns device specific board name
	 * @return
	 */
	public String getDeviceBoardName(){
		return Build.BOARD;
	}
	
	/**
	 * Returns device model number
	 * @return
	 */
	public String getDeviceModelName() {
		return Build.MODEL;
	}
	
	/**
	 * Returns device OS version
	 * @return
	 */
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Return user id, which is first email address or facebook_id
	 * @return current user id or null if we have no inf yet
	 */
	public String getUserId() {
		// Email comes first. The Facebook id is tried only when no primary email account gives
		// one, and null is returned when neither does.
		String userId = null;

		// try email
		final EmailAccount emailAccount = BobsledApp.getAccountManager().getPrimaryEmailAccount();
		if (emailAccount != null) {
			userId = emailAccount.getEmail();
		}

		// try facebook
		if (userId == null) {
			final FacebookAccount fbAcc = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
			if (fbAcc != null) {
				userId = fbAcc.getId().id;
			}
		}

		return userId;
	}
	
	/**
	 * @return screen size WxH ( WWwHH ) 
	 */
	public String getScreenSize() {
		// The result stays "0x0" when no default display is returned; otherwise it reads like
		// "720x1280", width first.
		int width  = 0;
		int height = 0;

		WindowManager wmgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wmgr.getDefaultDisplay(); 
		if( disp != null ) {
			width  = disp.getWidth (); 
			height = disp.getHeight(); 
		}

		return String.format("%dx%d", width, height ); 
	}
	
	/**
	 * @return carrier or wifi as string
	 */
	public String getCarrier() {
		String carrier;
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		// Only checks that the telephony service lookup returns a manager, not whether a carrier
		// network is in use.
		if( telephonyManager != null )
			carrier = "carrier";
		else
			carrier = "wifi";
		
		return carrier;
	}
	
	/**
	 * @return preferred locale, like en, ru etc
	 */
	public String getPreferredLang() {
		String language = Locale.getDefault().getLanguage();
		return language;
	}
	
	/**
	 * @return preferred country e.g. en_US, ru_RU etc
	 */
	public String getDeviceLocale() {
		return Locale.getDefault().toString();
	}
	
	public String getUserCountryCode() {
		String ccode = "";
		AccountManager accountManager = BobsledApp.getAccountManager();
		PhoneAccount primaryAccount =  accountManager.getPrimaryPhoneAccount();
		ccode = primaryAccount.getCountryId();
		// A null or empty country id both come back as "".
		return TextUtils.isEmpty(ccode)?"":ccode;
	}
	
	public String getMcc() {
		String mcc = "";
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if( telephonyManager == null ) {
			return mcc;
		}
		// The operator string starts with the MCC, so "310260" yields "310". A string of three
		// characters or fewer is returned whole.
		String op = telephonyManager.getNetworkOperator();
		if(TextUtils.isEmpty(op) ) {
			mcc = "";
		}
		else { 
			mcc = op;
			if(mcc.length()>3)
				mcc = mcc.substring(0,3);
		}
		return mcc;
	}
	
	public String getMnc() {
		String mnc = "";
		
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if( telephonyManager == null ) {
			return mnc;
		}
		String op = telephonyManager.getNetworkOperator();
		// Takes everything after the first three characters: "310260" gives "260", and a
		// three-character operator gives "".
		if(TextUtils.isEmpty(op) || op.length() < 3) {
			mnc = "";
		}
		else {
			mnc = op.substring(3, op.length());
		}
		return mnc;
	}

    /**
     * Provides device network information
     * @return "type" or "type subtype"
     */
    public String getNetworkType() {
        String type = "unknown";
        String subtype = "";

        ConnectivityManager mgr = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = mgr.getActiveNetworkInfo();
        if (netInfo != null) {
            type = netInfo.getTypeName();
            subtype = netInfo.getSubtypeName();
        }

        // Appends any non-null subtype after a space, even an empty one, giving results like
        // "mobile LTE". With no active network, subtype stays "", so the result is "unknown"
        // followed by a space.
        return type + (subtype==null?"":(" "+subtype));
    }
}
