/*
 * Holds the country catalog, works out the user's current country and decides which countries the
 * user may place international calls to. populateCountriesFromRemote downloads a JSON array, saves
 * it to user settings and hands it to populateSupportedCountriesFromJson, which swaps in fresh
 * lists and an id-keyed map together. detectCountry first maps the device's mobile country code to
 * an id and otherwise asks a network service; both paths resolve through that map, so the catalog
 * must be loaded first, as setupCountryInfo does. The callable list is derived lazily from the
 * account balance and purchase rights, and it is cleared whenever the detected country changes.
 */
package com.lanrodex.bobsled.country;

import android.os.AsyncTask;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.util.Utils;
import com.lanrodex.bobsled.util.reporting.DeviceInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultCountryInfoManager implements CountryInfoManager {

	/**
	 * Address the catalog download reads from. It is an instance field, not a constant, so each
	 * manager carries its own copy.
	 */
	private String COUNTRY_TYPE_URL = "https://countries.example/countrytype";
	
	/**
	 * Id-to-country index over the full catalog, made unmodifiable. It stays null until the first
	 * successful parse, and until then getCountryInfoForId answers null for every id.
	 */
	private Map<String, CountryInfo> mCountryInfoMap;

	/**
	 * Despite its name this holds the getId() values of the supported countries, in catalog order,
	 * not display names.
	 */
	private ArrayList<String> mSupportedCountryNames = new ArrayList<String>();
	private ArrayList<CountryInfo> mSupportedCountryList = new ArrayList<CountryInfo>();

	/**
	 * Every parsed country, supported or not. It is replaced as a whole on each successful parse.
	 */
	private ArrayList<CountryInfo> mAllCountries = new ArrayList<CountryInfo>();

	/**
	 * Lazily filled caches. The first two are filtered from the supported list and reset on each
	 * parse; the third is whichever of the two applies to the user and is reset by
	 * onHomeCountryChange.
	 */
	private ArrayList<CountryInfo> mCountriesForFullPrivilegeUser;
	private ArrayList<CountryInfo> mCountriesForFreeCallingPrivilegeUser;
	private ArrayList<CountryInfo> mILDCallingCountries;
	
	/**
	 * Maps a three-character mobile country code to a two-letter id that getCountryInfoForId can
	 * resolve. Several codes can map to the same id, and because HashMap keeps the last value put
	 * for a key, a code listed twice resolves to its later entry.
	 */
	private static Map<String, String> mobileCountryCodeToPrefixMap = new HashMap<String, String>(236);

	static {
		mobileCountryCodeToPrefixMap.put("412", "AF");
		mobileCountryCodeToPrefixMap.put("276", "AL");
		mobileCountryCodeToPrefixMap.put("603", "DZ");
		mobileCountryCodeToPrefixMap.put("544", "AS");
		mobileCountryCodeToPrefixMap.put("213", "AD");
		mobileCountryCodeToPrefixMap.put("631", "AO");
		mobileCountryCodeToPrefixMap.put("365", "AI");
		mobileCountryCodeToPrefixMap.put("344", "AG");
		mobileCountryCodeToPrefixMap.put("722", "AR");
		mobileCountryCodeToPrefixMap.put("283", "AM");
		mobileCountryCodeToPrefixMap.put("363", "AW");
		mobileCountryCodeToPrefixMap.put("505", "AU");
		mobileCountryCodeToPrefixMap.put("232", "AT");
		mobileCountryCodeToPrefixMap.put("400", "AZ");
		mobileCountryCodeToPrefixMap.put("364", "BS");
		mobileCountryCodeToPrefixMap.put("426", "BH");
		mobileCountryCodeToPrefixMap.put("470", "BD");
		mobileCountryCodeToPrefixMap.put("342", "BB");
		mobileCountryCodeToPrefixMap.put("257", "BY");
		mobileCountryCodeToPrefixMap.put("206", "BE");
		mobileCountryCodeToPrefixMap.put("702", "BZ");
		mobileCountryCodeToPrefixMap.put("616", "BJ");
		mobileCountryCodeToPrefixMap.put("350", "BM");
		mobileCountryCodeToPrefixMap.put("402", "BT");
		mobileCountryCodeToPrefixMap.put("736", "BO");
		mobileCountryCodeToPrefixMap.put("218", "BA");
		mobileCountryCodeToPrefixMap.put("652", "BW");
		mobileCountryCodeToPrefixMap.put("724", "BR");
		mobileCountryCodeToPrefixMap.put("348", "VG");
		mobileCountryCodeToPrefixMap.put("528", "BN");
		mobileCountryCodeToPrefixMap.put("284", "BG");
		mobileCountryCodeToPrefixMap.put("613", "BF");
		mobileCountryCodeToPrefixMap.put("642", "BI");
		mobileCountryCodeToPrefixMap.put("456", "KH");
		mobileCountryCodeToPrefixMap.put("624", "CM");
		mobileCountryCodeToPrefixMap.put("302", "CA");
		mobileCountryCodeToPrefixMap.put("625", "CV");
		mobileCountryCodeToPrefixMap.put("346", "KY");
		mobileCountryCodeToPrefixMap.put("623", "CF");
		mobileCountryCodeToPrefixMap.put("622", "TD");
		mobileCountryCodeToPrefixMap.put("730", "CL");
		mobileCountryCodeToPrefixMap.put("460", "CN");
		mobileCountryCodeToPrefixMap.put("461", "CN");
		mobileCountryCodeToPrefixMap.put("732", "CO");
		mobileCountryCodeToPrefixMap.put("654", "KM");
		mobileCountryCodeToPrefixMap.put("629", "CG");
		mobileCountryCodeToPrefixMap.put("548", "CK");
		mobileCountryCodeToPrefixMap.put("712", "CR");
		mobileCountryCodeToPrefixMap.put("612", "CI");
		mobileCountryCodeToPrefixMap.put("219", "HR");
		mobileCountryCodeToPrefixMap.put("368", "CU");
		mobileCountryCodeToPrefixMap.put("362", "CW");
		mobileCountryCodeToPrefixMap.put("280", "CY");
		mobileCountryCodeToPrefixMap.put("230", "CZ");
		mobileCountryCodeToPrefixMap.put("630", "CD");
		mobileCountryCodeToPrefixMap.put("238", "DK");
		mobileCountryCodeToPrefixMap.put("638", "DJ");
		mobileCountryCodeToPrefixMap.put("366", "DM");
		mobileCountryCodeToPrefixMap.put("370", "DO");
		mobileCountryCodeToPrefixMap.put("514", "TL");
		mobileCountryCodeToPrefixMap.put("740", "EC");
		mobileCountryCodeToPrefixMap.put("602", "EG");
		mobileCountryCodeToPrefixMap.put("706", "SV");
		mobileCountryCodeToPrefixMap.put("627", "GQ");
		mobileCountryCodeToPrefixMap.put("657", "ER");
		mobileCountryCodeToPrefixMap.put("248", "EE");
		mobileCountryCodeToPrefixMap.put("636", "ET");
		mobileCountryCodeToPrefixMap.put("750", "FK");
		mobileCountryCodeToPrefixMap.put("288", "FO");
		mobileCountryCodeToPrefixMap.put("542", "FJ");
		mobileCountryCodeToPrefixMap.put("244", "FI");
		mobileCountryCodeToPrefixMap.put("208", "FR");
		mobileCountryCodeToPrefixMap.put("742", "GF");
		mobileCountryCodeToPrefixMap.put("547", "PF");
		mobileCountryCodeToPrefixMap.put("628", "GA");
		mobileCountryCodeToPrefixMap.put("607", "GM");
		mobileCountryCodeToPrefixMap.put("282", "GE");
		mobileCountryCodeToPrefixMap.put("262", "DE");
		mobileCountryCodeToPrefixMap.put("620", "GH");
		mobileCountryCodeToPrefixMap.put("266", "GI");
		mobileCountryCodeToPrefixMap.put("202", "GR");
		mobileCountryCodeToPrefixMap.put("290", "GL");
		mobileCountryCodeToPrefixMap.put("352", "GD");
		mobileCountryCodeToPrefixMap.put("340", "GP");
		mobileCountryCodeToPrefixMap.put("535", "GU");
		mobileCountryCodeToPrefixMap.put("704", "GT");
		mobileCountryCodeToPrefixMap.put("611", "GN");
		mobileCountryCodeToPrefixMap.put("632", "GW");
		mobileCountryCodeToPrefixMap.put("738", "GY");
		mobileCountryCodeToPrefixMap.put("372", "HT");
		mobileCountryCodeToPrefixMap.put("708", "HN");
		mobileCountryCodeToPrefixMap.put("454", "HK");
		mobileCountryCodeToPrefixMap.put("216", "HU");
		mobileCountryCodeToPrefixMap.put("274", "IS");
		mobileCountryCodeToPrefixMap.put("404", "IN");
		mobileCountryCodeToPrefixMap.put("405", "IN");
		mobileCountryCodeToPrefixMap.put("406", "IN");
		mobileCountryCodeToPrefixMap.put("510", "ID");
		mobileCountryCodeToPrefixMap.put("432", "IR");
		mobileCountryCodeToPrefixMap.put("418", "IQ");
		mobileCountryCodeToPrefixMap.put("272", "IE");
		mobileCountryCodeToPrefixMap.put("425", "IL");
		mobileCountryCodeToPrefixMap.put("222", "IT");
		mobileCountryCodeToPrefixMap.put("338", "JM");
		mobileCountryCodeToPrefixMap.put("441", "JP");
		mobileCountryCodeToPrefixMap.put("440", "JP");
		mobileCountryCodeToPrefixMap.put("416", "JO");
		mobileCountryCodeToPrefixMap.put("401", "KZ");
		mobileCountryCodeToPrefixMap.put("639", "KE");
		mobileCountryCodeToPrefixMap.put("545", "KI");
		mobileCountryCodeToPrefixMap.put("467", "KP");
		mobileCountryCodeToPrefixMap.put("450", "KR");
		mobileCountryCodeToPrefixMap.put("419", "KW");
		mobileCountryCodeToPrefixMap.put("437", "KG");
		mobileCountryCodeToPrefixMap.put("457", "LA");
		mobileCountryCodeToPrefixMap.put("247", "LV");
		mobileCountryCodeToPrefixMap.put("415", "LB");
		mobileCountryCodeToPrefixMap.put("651", "LS");
		mobileCountryCodeToPrefixMap.put("618", "LR");
		mobileCountryCodeToPrefixMap.put("606", "LY");
		mobileCountryCodeToPrefixMap.put("295", "LI");
		mobileCountryCodeToPrefixMap.put("246", "LT");
		mobileCountryCodeToPrefixMap.put("270", "LU");
		mobileCountryCodeToPrefixMap.put("455", "MO");
		mobileCountryCodeToPrefixMap.put("294", "MK");
		mobileCountryCodeToPrefixMap.put("646", "MG");
		mobileCountryCodeToPrefixMap.put("650", "MW");
		mobileCountryCodeToPrefixMap.put("502", "MY");
		mobileCountryCodeToPrefixMap.put("472", "MV");
		mobileCountryCodeToPrefixMap.put("610", "ML");
		mobileCountryCodeToPrefixMap.put("278", "MT");
		mobileCountryCodeToPrefixMap.put("551", "MH");
		mobileCountryCodeToPrefixMap.put("340", "MQ");
		mobileCountryCodeToPrefixMap.put("609", "MR");
		mobileCountryCodeToPrefixMap.put("617", "MU");
		mobileCountryCodeToPrefixMap.put("334", "MX");
		mobileCountryCodeToPrefixMap.put("550", "FM");
		mobileCountryCodeToPrefixMap.put("259", "MD");
		mobileCountryCodeToPrefixMap.put("212", "MC");
		mobileCountryCodeToPrefixMap.put("428", "MN");
		mobileCountryCodeToPrefixMap.put("297", "ME");
		mobileCountryCodeToPrefixMap.put("354", "MS");
		mobileCountryCodeToPrefixMap.put("604", "MA");
		mobileCountryCodeToPrefixMap.put("643", "MZ");
		mobileCountryCodeToPrefixMap.put("414", "MM");
		mobileCountryCodeToPrefixMap.put("649", "NA");
		mobileCountryCodeToPrefixMap.put("536", "NR");
		mobileCountryCodeToPrefixMap.put("429", "NP");
		mobileCountryCodeToPrefixMap.put("204", "NL");
		mobileCountryCodeToPrefixMap.put("546", "NC");
		mobileCountryCodeToPrefixMap.put("530", "NZ");
		mobileCountryCodeToPrefixMap.put("710", "NI");
		mobileCountryCodeToPrefixMap.put("614", "NE");
		mobileCountryCodeToPrefixMap.put("621", "NG");
		mobileCountryCodeToPrefixMap.put("555", "NU");
		mobileCountryCodeToPrefixMap.put("534", "MP");
		mobileCountryCodeToPrefixMap.put("242", "NO");
		mobileCountryCodeToPrefixMap.put("422", "OM");
		mobileCountryCodeToPrefixMap.put("410", "PK");
		mobileCountryCodeToPrefixMap.put("552", "PW");
		mobileCountryCodeToPrefixMap.put("425", "PS");
		mobileCountryCodeToPrefixMap.put("714", "PA");
		mobileCountryCodeToPrefixMap.put("537", "PG");
		mobileCountryCodeToPrefixMap.put("744", "PY");
		mobileCountryCodeToPrefixMap.put("716", "PE");
		mobileCountryCodeToPrefixMap.put("515", "PH");
		mobileCountryCodeToPrefixMap.put("260", "PL");
		mobileCountryCodeToPrefixMap.put("268", "PT");
		mobileCountryCodeToPrefixMap.put("330", "PR");
		mobileCountryCodeToPrefixMap.put("427", "QA");
		mobileCountryCodeToPrefixMap.put("647", "RE");
		mobileCountryCodeToPrefixMap.put("226", "RO");
		mobileCountryCodeToPrefixMap.put("250", "RU");
		mobileCountryCodeToPrefixMap.put("635", "RW");
		mobileCountryCodeToPrefixMap.put("356", "KN");
		mobileCountryCodeToPrefixMap.put("358", "LC");
		mobileCountryCodeToPrefixMap.put("308", "PM");
		mobileCountryCodeToPrefixMap.put("360", "VC");
		mobileCountryCodeToPrefixMap.put("549", "WS");
		mobileCountryCodeToPrefixMap.put("292", "SM");
		mobileCountryCodeToPrefixMap.put("626", "ST");
		mobileCountryCodeToPrefixMap.put("420", "SA");
		mobileCountryCodeToPrefixMap.put("608", "SN");
		mobileCountryCodeToPrefixMap.put("220", "RS");
		mobileCountryCodeToPrefixMap.put("633", "SC");
		mobileCountryCodeToPrefixMap.put("619", "SL");
		mobileCountryCodeToPrefixMap.put("525", "SG");
		mobileCountryCodeToPrefixMap.put("231", "SK");
		mobileCountryCodeToPrefixMap.put("293", "SI");
		mobileCountryCodeToPrefixMap.put("540", "SB");
		mobileCountryCodeToPrefixMap.put("637", "SO");
		mobileCountryCodeToPrefixMap.put("655", "ZA");
		mobileCountryCodeToPrefixMap.put("214", "ES");
		mobileCountryCodeToPrefixMap.put("413", "LK");
		mobileCountryCodeToPrefixMap.put("634", "SD");
		mobileCountryCodeToPrefixMap.put("746", "SR");
		mobileCountryCodeToPrefixMap.put("653", "SZ");
		mobileCountryCodeToPrefixMap.put("240", "SE");
		mobileCountryCodeToPrefixMap.put("228", "CH");
		mobileCountryCodeToPrefixMap.put("417", "SY");
		mobileCountryCodeToPrefixMap.put("466", "TW");
		mobileCountryCodeToPrefixMap.put("436", "TJ");
		mobileCountryCodeToPrefixMap.put("640", "TZ");
		mobileCountryCodeToPrefixMap.put("520", "TH");
		mobileCountryCodeToPrefixMap.put("615", "TG");
		mobileCountryCodeToPrefixMap.put("539", "TO");
		mobileCountryCodeToPrefixMap.put("374", "TT");
		mobileCountryCodeToPrefixMap.put("605", "TN");
		mobileCountryCodeToPrefixMap.put("286", "TR");
		mobileCountryCodeToPrefixMap.put("438", "TM");
		mobileCountryCodeToPrefixMap.put("376", "TC");
		mobileCountryCodeToPrefixMap.put("641", "UG");
		mobileCountryCodeToPrefixMap.put("255", "UA");
		mobileCountryCodeToPrefixMap.put("424", "AE");
		mobileCountryCodeToPrefixMap.put("430", "AE");
		mobileCountryCodeToPrefixMap.put("431", "AE");
		mobileCountryCodeToPrefixMap.put("235", "GB");
		mobileCountryCodeToPrefixMap.put("234", "GB");
		mobileCountryCodeToPrefixMap.put("310", "US");
		mobileCountryCodeToPrefixMap.put("311", "US");
		mobileCountryCodeToPrefixMap.put("312", "US");
		mobileCountryCodeToPrefixMap.put("313", "US");
		mobileCountryCodeToPrefixMap.put("314", "US");
		mobileCountryCodeToPrefixMap.put("315", "US");
		mobileCountryCodeToPrefixMap.put("316", "US");
		mobileCountryCodeToPrefixMap.put("332", "VI");
		mobileCountryCodeToPrefixMap.put("748", "UY");
		mobileCountryCodeToPrefixMap.put("434", "UZ");
		mobileCountryCodeToPrefixMap.put("541", "VU");
		mobileCountryCodeToPrefixMap.put("225", "VA");
		mobileCountryCodeToPrefixMap.put("734", "VE");
		mobileCountryCodeToPrefixMap.put("452", "VN");
		mobileCountryCodeToPrefixMap.put("543", "WF");
		mobileCountryCodeToPrefixMap.put("421", "YE");
		mobileCountryCodeToPrefixMap.put("645", "ZM");
		mobileCountryCodeToPrefixMap.put("648", "ZW");
	}

	// the detected country: taken from the mobile country code if available,
	// otherwise looked up over the network; null if neither succeeds
	private CountryInfo mCountryFromNetwork;

	@Override
	public CountryInfo getCountryInfoForId(String id) {
		// Upper-casing the argument means a lookup such as "us" finds an entry only if catalog ids
		// are stored upper case. A null id or an unloaded catalog both yield null.
		return mCountryInfoMap != null && id != null ? mCountryInfoMap.get(id.toUpperCase()) : null;
	}

	@Override
	public ArrayList<CountryInfo> getCountryInfoList() {
		// Returns a copy, so callers may sort or edit the result without touching the catalog,
		// unlike getSupportedCountries, which hands out the live list.
		return mAllCountries != null ? new ArrayList<CountryInfo>(mAllCountries) : new ArrayList<CountryInfo>(0);
	}
	
	/**
	 * Indexes countries by getId(); if two entries share an id, the later one wins. A null list
	 * gives a null map, which callers treat as not loaded.
	 */
	private Map<String, CountryInfo> buildCountryInfoMap(List<CountryInfo> countryInfoList) {
		final Map<String, CountryInfo> temp;
		if (countryInfoList == null) {
			temp = null;
		} else {
			temp = new HashMap<String, CountryInfo>(countryInfoList.size());
			for (CountryInfo countryInfo : countryInfoList) {
				temp.put(countryInfo.getId(), countryInfo);
			}
		}
		return temp != null ? Collections.unmodifiableMap(temp) : null;
	}

	/**
	 * Order matters: detection resolves ids through the map built by the download, so running
	 * detectCountry first would find nothing. Both steps do blocking network I/O on the calling
	 * thread.
	 */
	@Override
	public void setupCountryInfo() {
		// retrieve the country list from the server
		populateCountriesFromRemote();

		// figure out and save the country info
		detectCountry();
	}

	@Override
	public void populateCountriesFromRemote() {

		// Any failure, from connecting to parsing, is printed and swallowed, and the previously
		// loaded lists stay in place.
		try {

			// get the json from the remote query
			URL url = new URL(COUNTRY_TYPE_URL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			String jsonStr = Utils.read(is);

			// save the json and read the countries from it
			BobsledApp.getUserSettings().saveCountryList(jsonStr);
			// The raw JSON is saved before parsing, so the stored copy is updated even if parsing
			// then fails.
			populateSupportedCountriesFromJson(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void populateSupportedCountriesFromJson(String svcUpJsonBody) {

		// Results are built in locals and copied to the fields only after every entry parses. A
		// malformed array therefore leaves the old state fully intact rather than half replaced.
		ArrayList<CountryInfo> countries = new ArrayList<CountryInfo>();
		ArrayList<CountryInfo> supportedCountries = new ArrayList<CountryInfo>();
		ArrayList<String> supportedCountryNames = new ArrayList<String>();

		try {
			JSONArray list = new JSONArray(svcUpJsonBody);
			for (int ii = 0; ii < list.length(); ++ii) {
				JSONObject object = list.getJSONObject(ii);
				// optString yields an empty string for a missing text field, while getBoolean
				// throws for a missing or non-boolean flag, which aborts the whole parse.
				String countryName = object.optString("country");
				String ch2Id = object.optString("ch2");
				String prefix = object.optString("prefix");
				String iconUrl = object.optString("icon_url");
				boolean isSupported = object.getBoolean("supported");
				boolean allowPurchase = object.getBoolean("purchase");
				boolean hasPromo = object.getBoolean("promo");
				boolean isFreeToCall = object.getBoolean("free");

				// create the country object and save it
				CountryInfo country = new DefaultCountryInfo(BobsledApp.getContext(), ch2Id, countryName, prefix, iconUrl, isSupported, allowPurchase, hasPromo, isFreeToCall);
				countries.add(country);
				// Example: an entry with "ch2":"FR" and "supported":true goes into all three
				// lists; with false it appears only in mAllCountries and the id map.
				if (isSupported) {
					supportedCountryNames.add(country.getId());
					supportedCountries.add(country);
				}
			}
			mAllCountries = countries;
			mSupportedCountryList = supportedCountries;
			mSupportedCountryNames = supportedCountryNames;
			mCountryInfoMap = buildCountryInfoMap(mAllCountries);

			// invalidate these cached lists
			mCountriesForFullPrivilegeUser = null;
			// The full and free subsets are derived from the supported list just replaced, so they
			// must be rebuilt. The call below rebuilds the user's list only when
			// mILDCallingCountries is already null.
			mCountriesForFreeCallingPrivilegeUser = null;
			
			//populate this cached list
			getILDCallingCountries();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<CountryInfo> getSupportedCountries() {
		// Returns the live field, not a copy, and the subset caches are built from this same list.
		return mSupportedCountryList;
	}

	@Override
	public ArrayList<String> getSupportedCountryNames() {
		return mSupportedCountryNames;
	}
	
	@Override
	public boolean isSupportedCountry(String countryName) {
		// Exact, case-sensitive match against stored ids, so "fr" is not found when the catalog
		// holds "FR".
		return mSupportedCountryNames != null ? mSupportedCountryNames.contains(countryName) : false;
	}

	@Override
	public ArrayList<CountryInfo> getILDCallingCountries() {
		// if the list is already populated, return it without consulting
		// the account balance
		if (mILDCallingCountries != null) {
		    return mILDCallingCountries;
		}

		// get account balance
		EmailAccount primaryAccount = BobsledApp.getAccountManager().getPrimaryEmailAccount();
		// A missing account, a null balance or a non-numeric string all leave the balance at zero.
		Long balance = 0L;
		if (primaryAccount != null) {
			String balanceString = primaryAccount.getBalance();
			if (balanceString != null) {
				try {
					// Example: "250" parses to 250 and counts as credit. "0" and "-5" do not
					// count, and neither does "12.50", because parseLong rejects the decimal point
					// and the exception is caught below.
					balance = Long.parseLong(balanceString);
				}
				catch (NumberFormatException e) {
					// balance string was not a number; leave at zero
                    e.printStackTrace();
				}
			}
		}
		// Example: no credit and no whitelisting gives the free-only subset; credit above zero or
		// whitelisting gives every callable supported country.
		boolean isWhiteListed = isUserInWhiteListedCountry();
		// Despite its name, this flag only records whether the balance is above zero.
		boolean countryInfo = balance > 0;


		// create the calling countries list and return it
		if (!isWhiteListed && !countryInfo) {
			// if you dont have credit and are not whitelisted, you can only call free numbers
			mILDCallingCountries = getCountriesForFreeCallingPrivilegeUser();
		} else {
			// if you are whitelisted or have credit, you can call anything 
			mILDCallingCountries = getCountriesForFullPrivilegeUser();
		}
		// The id map is rebuilt alongside the list so isValidCallingCountryForUser can test
		// membership without scanning. The two are assigned together here and cleared together by
		// onHomeCountryChange.
		mILDCallingCountriesInfoMap = buildCountryInfoMap(mILDCallingCountries);

		return mILDCallingCountries;

	}

	/**
	 * returns the cached list of callable countries for a full permissions user
	 * (the cache is invalidated every time SVC-up content is reloaded)
	 */
	private ArrayList<CountryInfo> getCountriesForFullPrivilegeUser() {
		// Computed once per catalog load; populateSupportedCountriesFromJson nulls this field to
		// force a rebuild.
		if (mCountriesForFullPrivilegeUser != null) {
			return mCountriesForFullPrivilegeUser;
		}
		mCountriesForFullPrivilegeUser = getCallingCountriesSubsetWithMatcher(mSupportedCountryList, mFullCallingPrivilegeCountryMatcher);
		return mCountriesForFullPrivilegeUser;
	}

	/**
	 * returns the cached list of callable countries for a free calling
	 * permissions user (the cache is invalidated every time SVC-up content is
	 * reloaded)
	 */
	private ArrayList<CountryInfo> getCountriesForFreeCallingPrivilegeUser() {
		if (mCountriesForFreeCallingPrivilegeUser != null) {
			return mCountriesForFreeCallingPrivilegeUser;
		}
		mCountriesForFreeCallingPrivilegeUser = getCallingCountriesSubsetWithMatcher(mSupportedCountryList, mFreeCallingPrivilegeCountryMatcher);
		return mCountriesForFreeCallingPrivilegeUser;
	}

	/**
	 * returns an ArrayList containing CountryInfo objects that are a subset of
	 * the specified superset;
	 * 
	 * the resulting list contains only those CountryInfo object that match the
	 * CountryMatcher (see below) criteria
	 * 
	 * @param superset
	 * @param matcher
	 * @return the matching countries, or null if the superset is null
	 */
	private ArrayList<CountryInfo> getCallingCountriesSubsetWithMatcher(ArrayList<CountryInfo> superset,
			CountryMatcher matcher) {
		// Only a null superset gives null; an empty superset or one with no matches gives an empty
		// list. Input order is kept.
		if (superset == null) {
			return null;
		}
		ArrayList<CountryInfo> ret = new ArrayList<CountryInfo>();
		for (CountryInfo country : superset) {
			if (matcher.match(country)) {
				ret.add(country);
			}
		}
		return ret;
	}

	/**
	 * Id-keyed index of mILDCallingCountries; null means it has not been derived yet or has been
	 * cleared.
	 */
	private Map<String, CountryInfo> mILDCallingCountriesInfoMap;

	/*
	 * this object matches
	 * -- all callable countries, both free and paid, for full user calling
	 * privilege
	 */
	private class FullCallingPrivilegeCountryMatcher implements CountryMatcher {

		@Override
		public boolean match(CountryInfo country) {
			// isCallable alone decides, so paid and free destinations both pass.
			return country.isCallable();
		}

	}

	/*
	 * this object matches
	 * -- only free callable countries, for users without full calling privileges
	 */
	private class FreeCallingPrivilegeCountryMatcher implements CountryMatcher {

		@Override
		public boolean match(CountryInfo country) {
			// Both conditions are needed: a free destination that is not callable is still
			// excluded.
			return country.isCallable() && country.isFreeToCall();
		}

	}

	/**
	 * Stateless matchers, created once per manager and reused for each subset build.
	 */
	private final FullCallingPrivilegeCountryMatcher mFullCallingPrivilegeCountryMatcher = new FullCallingPrivilegeCountryMatcher();
	private final FreeCallingPrivilegeCountryMatcher mFreeCallingPrivilegeCountryMatcher = new FreeCallingPrivilegeCountryMatcher();

	/*
	 * CountryMatcher Interface
	 */
	private interface CountryMatcher {
		boolean match(CountryInfo tester);
	}

	/*
	 * returns true if the user is whitelisted
	 */
	@Override
	public boolean isUserInWhiteListedCountry() {
		// if home country or detected country does not allow purchase,
		// do not allow this account to use ILD calling
		CountryInfo homecountry = BobsledApp.getUserSettings().getUserHomeCountry();
		// The saved home country and the detected country must both exist and allow purchase. If
		// detection has not run or failed, mCountryFromNetwork is null and the answer is false.
		return homecountry != null && homecountry.allowsPurchase() && mCountryFromNetwork !=null && mCountryFromNetwork.allowsPurchase();
	}

	@Override
	public CountryInfo getDetectedCountry(boolean isDetectEnabled) {
		// With detection enabled this runs a fresh, possibly blocking, detection and clears the
		// callable-country caches. Otherwise it returns the last stored result, which may be null.
		if (isDetectEnabled) {
			return detectCountry();
		} else {
			return mCountryFromNetwork;
		}
	}

	@Override
	public void triggerDetectCountryAsync() {
		// A new task is created on each call, since an AsyncTask instance can be executed only
		// once. The result is stored in mCountryFromNetwork rather than returned.
		DetectCountryTask task = new DetectCountryTask();
		task.execute();
	}
	
	@Override
	public CountryInfo detectCountry() {
		CountryInfo home_country = null;

		DeviceInfo deviceInfo = new DeviceInfo();
		String mcc = deviceInfo.getMcc();
		// The mobile code is tried first because it needs no network. A code missing from the
		// table, or a country missing from the catalog, yields null and falls through to the
		// network lookup.
		if (mcc != null) {
			// look up the country for the device's mobile country code
			home_country = getCountryInfoFromMCC(mcc);
		}

		// if no country was found from the mobile country code, ask the network
		if (home_country == null) {
			home_country = detectCountryViaNetwork();
		} 

		// The result is stored even when null, replacing any earlier detection. The ILD caches are
		// cleared because whitelisting depends on this country.
		mCountryFromNetwork = home_country;
		onHomeCountryChange();

		return home_country;
	}

	// DetectCountryTask
	public class DetectCountryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs the same blocking detection off the calling thread; nothing is passed back
			// through onPostExecute.
			detectCountry();
			return null;
		}

	}
	

	protected CountryInfo detectCountryViaNetwork() {
		CountryInfo home_country = null;
		// Any failure in connecting, reading or parsing, including a reply without countryCode, is
		// printed and yields null.
		try {
			// get the json from the remote query
			URL url = new URL("https://api.ipinfodb.com/v3/ip-country/?key=YOUR_IPINFODB_API_KEY&format=json");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			String jsonStr = Utils.read(is);

			// read the country code from the json

			JSONObject object = new JSONObject(jsonStr);
			if (object != null) {
				String countryId = object.getString("countryCode");
				// The returned code goes through the catalog map, so it resolves only if the
				// catalog has been loaded and contains that id.
				home_country = getCountryInfoForId(countryId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return home_country;

	}
	
	protected CountryInfo getCountryInfoFromMCC(String mobileCountryCode) {
		// An unknown code gives null here, and getCountryInfoForId returns null for a null id, so
		// no extra check is needed.
		String countryName = mobileCountryCodeToPrefixMap.get(mobileCountryCode);

		CountryInfo countryObj = null;
		countryObj = getCountryInfoForId(countryName);
		return countryObj;
	}

	@Override
	public boolean isValidCallingCountryForUser(CountryInfo testCountry) {
		// if the calling countries info map is empty, derive the ILD calling countries
		// list (which will populate the ILD calling countries info map)
		if (mILDCallingCountriesInfoMap == null) {
			// Deriving the list also builds the map. The map can still be null afterwards only if
			// the derived list was null.
			getILDCallingCountries();
		}
		
		boolean ret = false;
		
		if (mILDCallingCountriesInfoMap != null && testCountry != null) {
			// Membership is by id, so a different CountryInfo instance with the same id still
			// counts as valid.
			ret = mILDCallingCountriesInfoMap.containsKey(testCountry.getId());
		}
		
		return ret;
	}

	@Override
	public void onHomeCountryChange() {
		// force recalculation
		mILDCallingCountriesInfoMap = null;
		// Only the user-specific list and its map are cleared. The full and free subsets depend
		// only on the catalog and stay cached.
		mILDCallingCountries = null;
	}

}
