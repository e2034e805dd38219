package com.lanrodex.bobsled.country;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lanrodex.bobsled.databinders.CountryAdapter;

import java.io.IOException;

/**
 * One entry of the countries server's list. The flag is read once, on first use, from the app's
 * assets (flags/&lt;ID&gt;.png).
 */
public class DefaultCountryInfo implements CountryInfo {

	private final Context mContext;
	private final String mId;
	private final String mName;
	private final String mCode;
	private final String mIconUrl;
	private final boolean mIsSupported;
	private final boolean mAllowPurchase;
	private final boolean mHasPromo;
	private final boolean mIsFreeToCall;

	private Drawable mFlag;
	private boolean mFlagRead;

	public DefaultCountryInfo(Context context, String id, String name, String prefix, String iconUrl,
			boolean isSupported, boolean allowPurchase, boolean hasPromo, boolean isFreeToCall) {
		mContext = context;
		mId = id != null ? id.toUpperCase() : null;
		mName = name;
		// the list may give the prefix with or without "+"
		mCode = (prefix != null && prefix.startsWith("+")) ? prefix.substring(1) : (prefix != null ? prefix : "");
		mIconUrl = iconUrl;
		mIsSupported = isSupported;
		mAllowPurchase = allowPurchase;
		mHasPromo = hasPromo;
		mIsFreeToCall = isFreeToCall;
	}

	@Override
	public String getId() {
		return mId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getCode() {
		return mCode;
	}

	@Override
	public synchronized Drawable getFlagDrawable() {
		if (!mFlagRead && mContext != null && mId != null) {
			mFlagRead = true;
			try {
				mFlag = CountryAdapter.loadFlag(mContext, mId);
			} catch (IOException e) {
				// no flag for this country
				mFlag = null;
			}
		}
		return mFlag;
	}

	@Override
	public boolean isCallable() {
		return mIsSupported;
	}

	@Override
	public boolean isFreeToCall() {
		return mIsFreeToCall;
	}

	@Override
	public boolean allowsPurchase() {
		return mAllowPurchase;
	}

	@Override
	public String toString() {
		return mId + " " + mName + " +" + mCode + (mHasPromo ? " promo" : "") + " " + mIconUrl;
	}
}
