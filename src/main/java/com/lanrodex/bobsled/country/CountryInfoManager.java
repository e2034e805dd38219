package com.lanrodex.bobsled.country;

import java.util.ArrayList;

/**
 * Holds the country list (loaded from the countries server), the country the device is in, and
 * which countries the user may call.
 */
public interface CountryInfoManager {

	/**
	 * The country with this two letter id (any case), or null.
	 */
	public CountryInfo getCountryInfoForId(String id);

	/**
	 * Every listed country, in list order.
	 */
	public ArrayList<CountryInfo> getCountryInfoList();

	/**
	 * Loads the country list from the server, then detects the device's country. Blocks.
	 */
	public void setupCountryInfo();

	/**
	 * Loads the country list from the server and keeps it in the user settings. Blocks.
	 */
	public void populateCountriesFromRemote();

	/**
	 * Replaces the country list with the one in this JSON text (the server's answer).
	 */
	public void populateSupportedCountriesFromJson(String json);

	public ArrayList<CountryInfo> getSupportedCountries();

	public ArrayList<String> getSupportedCountryNames();

	public boolean isSupportedCountry(String countryName);

	/**
	 * The countries the user may call now: all callable ones with credit or from a country that
	 * allows purchase, else only the free ones.
	 */
	public ArrayList<CountryInfo> getILDCallingCountries();

	public boolean isUserInWhiteListedCountry();

	/**
	 * The detected country; detects it again first when isDetectEnabled.
	 */
	public CountryInfo getDetectedCountry(boolean isDetectEnabled);

	public void triggerDetectCountryAsync();

	public CountryInfo detectCountry();

	public boolean isValidCallingCountryForUser(CountryInfo country);

	/**
	 * Forgets which countries the user may call, so they are worked out again.
	 */
	public void onHomeCountryChange();
}
