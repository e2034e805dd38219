/*
 * Describes a contact or conversation peer that can be serialized; it is built only through static
 * factories. fromContactsCursor reads uid, type and account_id from the app's contacts rows and
 * branches on the type: a Facebook row is filled from the cursor, while a phone-contact row is
 * replaced by a fresh lookup in the system contacts provider, which also reads the favorite flag
 * back from the app database. Objects made from system contacts, dialed PSTN numbers or raw ids
 * take accountId from the primary phone account's database id, or null if there is none.
 */
package com.lanrodex.bobsled.datastore;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.PhoneAccount;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.Log;

import java.io.Serializable;

public class FriendsData implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private static final String TAG = FriendsData.class.getSimpleName();

    /**
     * Contact uid; for phone contacts the system contact id, and for a parsed dialed number a
     * "dialout-pstn-00" id.
     */
    public String _id;
    public String accountId;
    
    public String name;
    public String sts; // status
    public int type; // contact type
    public String isonline; // online state; "offline" when unknown
    public String selectedNumber;
    public String time;
    public short isFavorite=0;

    /**
     * Filled by fromConversationCursor from the row's "type" column.
     */
    public int isMissed=0;
    
    public String profileimageUrl; // small pic url
    public String BigimageUrl; // big image url

    public boolean isOnline()
    {
        // Online unless the value is null, "offline" or the text "null"; for example "available"
        // gives true.
        boolean online=false;
        if(isonline!=null && !isonline.equals("offline") && !isonline.equals("null"))
            online=true;
        return online;
    }

    // Returns the database id of the primary phone account, or null if there is none.
    private static String getPrimaryPhoneAccountDatabaseId() {
        String accountId = null;

        AccountManager accountManager = BobsledApp.getAccountManager();
        Account account = accountManager.getPrimaryPhoneAccount();
        if(account!=null) {
            long id = BobsledApp.getAccountManager().getAccountDatabaseId(account);
            accountId = Long.toString(id);
        }

        return accountId;
    }

    // Use the factory functions to create new objects.
    private FriendsData() {
        // This space intentionally left blank.
    }

    public static FriendsData fromContactsCursor(Context context, Cursor cursor)
    {
        return fromContactsCursor(context, cursor, "type");
    }

    public static FriendsData fromConversationCursor(Context context, Cursor cursor)
    {
        // Conversation rows keep the contact type in "info_type" because their "type" column is
        // read into isMissed below.
        FriendsData data = fromContactsCursor(context, cursor, "info_type");
        // Null when a phone-contact row no longer matches a system contact.
        if (data != null)
        {
            data.time = cursor.getString(cursor.getColumnIndex("currenttime"));
            data.isMissed = cursor.getInt(cursor.getColumnIndex("type"));
        }

        return data;
    }
    
    private static FriendsData fromContactsCursor(Context context, Cursor cursor, String contactTypeColumnName)
    {
        // The caller must put the cursor on a row first; every factory here calls moveToFirst
        // before calling this.
        if (cursor.isAfterLast() || cursor.isBeforeFirst())
        {
            throw new IllegalStateException("Invalid cursor position: " + cursor.getPosition());
        }

        FriendsData data = new FriendsData();
        data._id = cursor.getString(cursor.getColumnIndex("uid"));
        data.type = cursor.getShort(cursor.getColumnIndex(contactTypeColumnName));

        data.accountId = cursor.getString(cursor
                .getColumnIndex("account_id"));
        if (data.type == BobsledConst.CONTACT_TYPE_FACEBOOK)
        {
            data.name = cursor.getString(cursor.getColumnIndex("name"));
            data.isonline = cursor.getString(cursor.getColumnIndex("online"));
            data.sts = cursor.getString(cursor.getColumnIndex("status"));
            data.BigimageUrl = cursor.getString(cursor
                    .getColumnIndex("imageurl"));
            data.profileimageUrl = cursor.getString(cursor.getColumnIndex("pic"));
            data.isFavorite = cursor.getShort(cursor.getColumnIndex("isFavorite"));

            // Guard against a missing online value.
            data.isonline = (data.isonline == null) ? "offline" : data.isonline;
        }
        else if (data.type == BobsledConst.CONTACT_TYPE_CONTACT)
        {
            // Discards the object read from the cursor, so accountId now comes from the primary
            // phone account instead of account_id, and the result is null if the system contact is
            // gone.
            data = fromPhoneContactId(context, data._id);
        }
        else if (data.type == BobsledConst.CONTACT_TYPE_PSTN)
        {
            // No op for PSTN contacts.
        }

        // PSTN rows and any unmatched type keep only _id, type and accountId; name stays null and
        // isonline stays null, so isOnline is false.
        return data;
    }

    public static FriendsData fromFacebookContactId(Context context, String uid)
    {
        ContentResolver cr = context.getContentResolver();
        // Matches rows whose type is 1 and whose uid matches; only the first row by name ascending
        // is used, and null is returned when there is none.
        Cursor cursor = cr.query(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null,
                "type = ? AND uid = ?",
                new String[] { Integer.toString(1), uid },
                "name ASC");

        FriendsData data = null;

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                data = fromContactsCursor(context, cursor);
            }

            cursor.close();
        }

        return data;
    }

    public static FriendsData fromContactId(Context context, String rowId) {
        ContentResolver cr = context.getContentResolver();
        // Looks up by row id; null when no row matches.
        Cursor cursor = cr.query(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, null,
                "_id = ?", new String[] { rowId },
                "name ASC");
        
        FriendsData data = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                data = fromContactsCursor(context, cursor);
            }
            cursor.close();
        }
        return data;
    }

    public static FriendsData fromPhoneContactCursor(Context context, Cursor cursor, boolean loadFavorites)
    {
        FriendsData data = fromPhoneContactCursor(cursor);
        // When true this costs one more app-database query per contact; when false isFavorite
        // keeps its default of 0.
        if (loadFavorites)
        {
            if (isPhoneContactFavorited(context, data._id))
            {
                data.isFavorite =  1;
            }
            else
            {
                data.isFavorite =  0;
            }
        }

        return data;
    }

    private static FriendsData fromPhoneContactCursor(Cursor cursor)
    {
        if (cursor.isAfterLast() || cursor.isBeforeFirst())
        {
            throw new IllegalStateException("Invalid cursor position: " + cursor.getPosition());
        }

        FriendsData data = new FriendsData();

        data._id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        // Null when there is no primary phone account.
        data.accountId = getPrimaryPhoneAccountDatabaseId();
        data.name = cursor.getString(cursor.getColumnIndex(
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY));

        // Set phone contact attributes that we don't know right away.
        data.isonline = "offline";
        // The same type value that isPhoneContactFavorited queries with, so favorite lookups match
        // these objects.
        data.type = 3;
        data.sts = "";

        return data;
    }

    public static FriendsData fromPhoneContactId(Context context, long contactId)
    {
        return fromPhoneContactId(context, Long.toString(contactId));
    }

    public static FriendsData fromPhoneContactId(Context context, String contactId)
    {
        // First find the basic data out of the main contact database.
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                ContactsContract.Contacts._ID + " = ?",
                new String[] {contactId},
                null);

        FriendsData data = null;

        if (cursor != null)
        {
            // Null when the system contact id does not exist; otherwise the favorite flag is
            // always loaded.
            if (cursor.moveToFirst())
            {
                data = fromPhoneContactCursor(context, cursor, true);
            }
            cursor.close();
        }

        return data;
    }

    public static boolean isPhoneContactFavorited(Context context, long contactId)
    {
        return isPhoneContactFavorited(context, Long.toString(contactId));
    }

    public static boolean isPhoneContactFavorited(Context context, String contactId) {
        String columns[]= new String[] { "isFavorite" };
        String selection = "uid = ? AND type = ? ";
        String[] selectionArgs = { contactId, Integer.toString(3) };
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(DBConstants.URI_LOGGEDIN_ACCOUNTS_CONTACTS, columns,
                selection, selectionArgs, null);

        boolean isFav=false;
        // Only the first matching row counts; a null cursor or no row gives false.
        if(cursor!=null && cursor.moveToFirst())
        {
            cursor.moveToFirst();
            int fav = cursor.getShort(cursor.getColumnIndex("isFavorite"));
            if(fav!=0)
                isFav= true;
            else{
                isFav= false;
            }
        }
        // Closes the cursor whenever one was returned, whether or not a row matched.
        if(cursor!=null && !cursor.isClosed())
            cursor.close();
        
        return isFav;
    }

    public static FriendsData fromPstnNumber(String pstnNumber)
    {
        FriendsData data = new FriendsData();
        data.accountId = getPrimaryPhoneAccountDatabaseId();
        // name keeps the number as dialed; only _id is normalized below.
        data.name = pstnNumber;
        data._id = pstnNumber;

        // Keep only the network portion of the dialed number.
        PhoneNumberUtil phoneNumberUtils = PhoneNumberUtil.getInstance();
        String num = PhoneNumberUtils.extractNetworkPortion(pstnNumber);

        try
        {
            AccountManager accountManager = BobsledApp.getAccountManager();
            PhoneAccount account = accountManager.getPrimaryPhoneAccount();

            // Parse the number as it was dialed assuming the user's home country code.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtils.parse ("+" + num, account != null ? account.getCountryId() : null);

            // Represent in E.164 format and strip off the leading + if there is one.
            num = phoneNumberUtils.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            if (num.startsWith("+"))
            {
                data._id = num.substring(1);
            }

            // Format: "dialout-pstn-00" + country code + subscriber number.
            data._id = "dialout-pstn-00" + data._id;
        }
        catch (NumberParseException ex)
        {
            // On a parse failure _id keeps the raw dialed string without the prefix.
            Log.e(TAG, "Failed to parse " + num, ex);
        }

        return data;
    }

    public static FriendsData fromUnknownId(String rawId)
    {
        // Both name and _id are the raw id; type stays 0 and isonline stays null, so isOnline
        // returns false.
        FriendsData data = new FriendsData();
        data._id = rawId;
        data.accountId = getPrimaryPhoneAccountDatabaseId();
        data.name = rawId;
        return data;
    }
}
