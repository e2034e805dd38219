package com.lanrodex.bobsled.datastore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.util.DBConstants;

/**
 * This class wraps calls to ContentResolver so that inserted values are scoped to the
 * logged in master account.
 */
@Deprecated
public class ContentResolverHelper
{
    /**
     * Builds a new helper on every call; no instance is cached or shared.
     */
    public static final ContentResolverHelper getHelper(Context context)
    {
        return new ContentResolverHelper(context);
    }

    ContentResolverHelper(Context context)
    {
        mContext = context;
    }

    /**
     * The caller's values are not modified; a copy carrying account_id is what gets inserted.
     */
    public final Uri insert(ContentResolver cr, Uri uri, ContentValues values)
    {
        values = updatedContentValues(values);
        return cr.insert(uri, values);
    }

    /**
     * The selection and arguments pass through unchanged, so results are not limited to the
     * current account.
     */
    public final Cursor query(ContentResolver cr, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder)
    {
        selection = updatedSelection(selection);
        selectionArgs = updatedSelectionArgs(selectionArgs);
        return cr.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public final int update(ContentResolver cr, Uri uri, ContentValues values,
            String where, String[] selectionArgs)
    {
        where = updatedSelection(where);
        selectionArgs = updatedSelectionArgs(selectionArgs);
        return cr.update(uri, values, where, selectionArgs);
    }

    // Query the DB to get the current account id.
    // Returns -1 if it cannot find the account id.
    private final int getAccountId()
    {
        String uid=null;
        int type=0;

        // Get the ID of the currently logged in master account
        AccountManager accountManager = BobsledApp.getAccountManager();
        Account account = accountManager.getMasterAccount();
        if(account!=null && account.isLoggedIn())
        {
            uid = account.getId().id;
            type = account.getId().type.toInt();
        }

        int accountId = -1;

        if (uid != null)
        {
            Cursor cursor = mContext.getContentResolver().query(DBConstants.URI_ACCOUNTS,
                    null, "uid = ? AND type = ? ", new String[] {uid, String.valueOf(type)}, null);
            if(cursor!=null && !cursor.isClosed())
            {
                if (cursor.getCount() > 0)
                {
                    // If several rows match, the first one is used.
                    cursor.moveToFirst();
                    accountId = cursor.getInt(cursor.getColumnIndex("_id"));
                }

                cursor.close();
            }
        }

        return accountId;
    }

    /**
     * Interface to append where condition. Currently returns the selection unchanged.
     */
    public final String updatedSelection(String selection)
    {
        return selection;
    }

    /**
     * Interface to calculate and append selectionArgs. Currently returns the arguments unchanged.
     */
    public final String[] updatedSelectionArgs(String[] selectionArgs)
    {
        return selectionArgs;
    }

    /**
     * Interface to append/update values. Returns a copy with the current account id added.
     */
    public final ContentValues updatedContentValues(ContentValues values)
    {
        if (values == null || values.size() == 0)
        {
            values = new ContentValues(1);
        }
        else
        {
            values = new ContentValues(values);
        }

        values.put("account_id", getAccountId());

        return values;
    }

    private final Context mContext;
}
