package com.lanrodex.bobsled.datastore;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.country.CountryInfo;

public class UserSettings {
    /**
     * One editor is reused for all writes. commit() writes to disk before it returns.
     */
    private SharedPreferences settings = null; 
    private SharedPreferences.Editor editor = null; 
    public static final String LASTDIALED_NUM = "lastdialled_number";
    public static final String LAST_CONTACT_ROW_ID = "lastdialled_contactRowId";
    public static final String LAST_ISFROMCONTACT = "lastdialled_fromContact";
    /**
     * Kept in memory only and per instance. It is not saved to preferences.
     */
    private CountryInfo mSelectedCallingCountyInfo=null;
    public static final String COUNTRY_JSON = "countryListJson";
    
    
    public UserSettings(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = settings.edit();
    }


    /**
     * Creates a logged in test Facebook user and sets it as the account.
     */
    @Deprecated
    public void setTestUser(String id, String token){
        FacebookAccount facebookAccount=new FacebookAccount(id);
        facebookAccount.setToken(token);
        // A token expiration time of 0 is stored for the test token.
        facebookAccount.setTokenExpirationTime(0);
        facebookAccount.setActive(true);
        facebookAccount.setLoggedIn(true);
        BobsledApp.getAccountManager().setAccount(facebookAccount);
    }

    /**
     * Stores the raw JSON string. getCountryList returns null until this has been called once.
     */
    public void saveCountryList(String object) {
        if (editor != null) {
            editor.putString(COUNTRY_JSON, object).commit();
        }
    }

    public String getCountryList() {
        if (settings != null) {
            return settings.getString(COUNTRY_JSON, null);
        }
        return null;
    }

    
    /**
     * Resets only the last dialed number. The contact flag and row id are kept.
     */
    public void setDefault(){
        setLastDialledNumber("");
    }

    /**
     * Remembers the selected country for the dial pad.
     * @param country the selected country info
     */
    public void setSelectedCountryForDialPad(CountryInfo country){
        mSelectedCallingCountyInfo = country;
    }
    /**
     * @return  the selected country info for the dial pad.
     */
    public CountryInfo getSelectedCountryForDialPad(){
        return mSelectedCallingCountyInfo;
    }

    /**
     * Save the lastPhone key/number.
     *
     * @param lastPhone Last phone number.
     */
    public void setLastDialledNumber(String lastPhone) {
        if (editor != null) {
            editor.putString(LASTDIALED_NUM, lastPhone).commit();
        }
    }

    /**
     * Saves whether the last dialed number was a contact, and the contact's row id.
     */
    public void setisLastDialledContact(boolean isFromContact, String rowId) {
        // Each value is committed separately, so there are two disk writes, and the first can
        // persist without the second.
        if (editor != null) {
            editor.putBoolean(LAST_ISFROMCONTACT, isFromContact).commit();
            editor.putString(LAST_CONTACT_ROW_ID, rowId).commit();
        }
    }

    /**
     * @return the lastPhone number recently called.
     */
    public String getLastDialedNum() {
        String num = "";
        if (settings != null) {
            num = settings.getString(LASTDIALED_NUM, "");
        }
        return num;
    }

    /**
     * @return the rowId of last selected contact.
     */
    public String getLastDialedRowId() {
        // Returns an empty string when no row id was ever saved.
        String num = "";
        if (settings != null) {
            num = settings.getString(LAST_CONTACT_ROW_ID, "");
        }
        return num;
    }
    
    /**
     * Returns true if the number was a contact from the app.
     */
    public boolean isLastDialledContact() {
        boolean isContact = false;
        if(settings!=null){
            isContact = settings.getBoolean(LAST_ISFROMCONTACT, false);
        }
        return isContact;
    }

    /**
     * @return user home country info.
     */
    public CountryInfo getUserHomeCountry() {

        return BobsledApp.getCountryInfoManager()
                .getCountryInfoForId(BobsledApp.
                        getAccountManager().getPrimaryPhoneAccount().getCountryId());
    }
}
