package com.lanrodex.bobsled.country;

import android.graphics.drawable.Drawable;

/**
 * A country as the country list describes it.
 */
public interface CountryInfo {

	/**
	 * The two letter id, upper case, e.g. "US".
	 */
	public String getId();

	public String getName();

	/**
	 * The calling code without "+", e.g. "1" or "44".
	 */
	public String getCode();

	/**
	 * The country's flag, or null when there is none.
	 */
	public Drawable getFlagDrawable();

	/**
	 * True when calls to the country are supported.
	 */
	public boolean isCallable();

	/**
	 * True when calls to the country cost no credit.
	 */
	public boolean isFreeToCall();

	/**
	 * True when credit can be bought in the country.
	 */
	public boolean allowsPurchase();
}
