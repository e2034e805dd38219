/*
 * Brings the stored friends of one Facebook account in line with a parsed friend list by building
 * one batch of contact-provider operations and applying it. The first queued operation marks every
 * type 1 contact of the account deleted. Each parsed friend then queues an update or insert that
 * clears the mark, and a final delete removes rows still marked. If the parsed error code equals
 * the Facebook error constant, or anything throws, the batch is dropped and nothing changes.
 * Example: stored A and B with parsed B and C leave B updated, C inserted and A deleted.
 */
package com.facebook.android.fbutil;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.account.AccountId;
import com.lanrodex.bobsled.util.BobsledConst;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Importer of facebook friends to the contacts database.
 */
public class FacebookFriendsImporter implements FacebookFriendsXMLStreamParser.OnFacebookFriendInfoParserListener,
        FacebookFriendsXMLStreamParser.OnFacebookErrorResponseParserListener {
    /**
     * Result codes returned by parseXml.
     */
    public static final int FB_ERROR = 0;
    public static final int EXCEPTION = 1;
    public static final int SUCCESS = 2;
    public static final int CANCELLED = 3;

    private static final String FACEBOOK_CHAT_STATUS_ACTIVE = "active";
    private static final String FACEBOOK_CHAT_STATUS_IDLE = "idle";

    private static final String TAG = FacebookFriendsFetcher.class.getSimpleName();

    private final Context mContext;
    private final ContentResolver mResolver;
    /**
     * Database id of the account, resolved once and used in every selection.
     */
    private final Long mFacebookAccountDatabaseId;
    private String mUid;
    /**
     * Non-null only while parseXml runs; commit and the mark and delete steps queue nothing
     * outside it.
     */
    private ArrayList<ContentProviderOperation> mOperationBatch;
    private ContentValues mValues;
    /**
     * Last parsed error response, or null; reset at the start of each parseXml.
     */
    private FbError mError;

    public class FbError {
        public String ErrorMsg = null;
        /**
         * Stays -1 until a code is parsed.
         */
        public int ErrorCode = -1;

        public FbError() {
            ErrorMsg = null;
            ErrorCode = -1;
        }
    }

    public FbError getError() {
        return mError;
    }

    public FacebookFriendsImporter(Context context, AccountId fbAccountId) {
        mContext = context;
        mResolver = mContext.getContentResolver();
        mFacebookAccountDatabaseId = BobsledApp.getAccountManager().getAccountDatabaseId(fbAccountId);
    }

    /**
     * Returns EXCEPTION for a null stream or any thrown exception, FB_ERROR when the parsed code
     * equals the Facebook error constant, and SUCCESS otherwise, including when an error with
     * another code was parsed.
     */
    public int parseXml(InputStream xmlStream) {
        int result = EXCEPTION;

        mError = null;
        if (xmlStream != null) {
            mOperationBatch = new ArrayList<>();
            // Must be queued first, so the per-friend operations that follow can reset isdeleted
            // for friends still present.
            markAsDeleted();
            try {
                FacebookFriendsXMLStreamParser woktParser = new FacebookFriendsXMLStreamParser();
                woktParser.setOnFacebookErrorResponseParserListener(this);
                woktParser.setOnFacebookFriendInfoParserListener(this);
                woktParser.parse(xmlStream);
                // Returning here skips applyBatch, leaving existing contacts untouched.
                if ((mError != null) && (mError.ErrorCode == BobsledConst.FACEBOOK_ERROR)) {
                    result = FB_ERROR;
                }
                else {
                    // Queued last, so only contacts no parsed friend reset are removed.
                    removeDeleted();
                    if (mOperationBatch.size() != 0) {
                        // The mark and delete operations are always queued by now, so an empty
                        // friend list is still applied and removes all of the account's type 1
                        // contacts.
                        mResolver.applyBatch(DBConstants.AUTHORITY, mOperationBatch);
                    }

                    result = SUCCESS;
                }
            }
            catch (Exception e) {
                Log.e("SAX XML", "sax parse error");
            }
            finally {
                // Cleared in every case so later parser callbacks cannot queue into a finished
                // batch.
                mOperationBatch = null;
            }
        }
        return result;
    }

    private void markAsDeleted() {
        if (mOperationBatch != null) {
            ContentValues values = new ContentValues();
            values.put("isdeleted", true);
            String where = "account_id = ? AND type = ? ";
            String[] whereArgs = { mFacebookAccountDatabaseId.toString(), Integer.toString(1) };
            mOperationBatch.add(ContentProviderOperation.newUpdate(DBConstants.URI_CONTACTS).withValues(values)
                    .withSelection(where, whereArgs).build());
        }
    }

    private void removeDeleted() {
        try {
            if (mOperationBatch != null) {
                String where = "account_id = ? AND isdeleted <> ? AND type = ? ";
                String[] whereArgs = { mFacebookAccountDatabaseId.toString(), Integer.toString(0),
                        Integer.toString(1) };
                mOperationBatch.add(ContentProviderOperation.newDelete(DBConstants.URI_CONTACTS).withSelection(where, whereArgs)
                        .build());
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Failed to remove users from database.", ex);
        }
    }

    /**
     * Queues the write for the current friend. The existence check queries the database directly,
     * seeing rows as they were before this batch; that suffices because the pending mark only
     * flags rows and never removes them.
     */
    private void commit() {
        try {
            if (mOperationBatch != null) {
                boolean contactExists = false;
                String where = "account_id = ? AND uid = ? AND type = ?";
                String[] whereArgs = { mFacebookAccountDatabaseId.toString(), mUid, Integer.toString(1) };
                Cursor cursor = mResolver.query(DBConstants.URI_CONTACTS, null, where, whereArgs, null);
                if (cursor != null) {
                    contactExists = cursor.moveToFirst();
                    cursor.close();
                }

                // An existing row is updated in place, which also writes isdeleted false from
                // mValues.
                if (contactExists) {
                    mOperationBatch.add(ContentProviderOperation.newUpdate(DBConstants.URI_CONTACTS)
                            .withValues(mValues)
                            .withSelection(where, whereArgs)
                            .build());
                }
                else {
                    // New rows get account_id and type added to a copy, leaving mValues with only
                    // the parsed fields.
                    ContentValues values = new ContentValues(mValues);
                    values.put("account_id", mFacebookAccountDatabaseId.toString());
                    values.put("type", Integer.toString(1));
                    mOperationBatch.add(ContentProviderOperation.newInsert(DBConstants.URI_CONTACTS)
                                    .withValues(values)
                                    .build());
                }
            }
        }
        catch (Exception e) {
            // A failure for one friend is logged and skipped, and later friends are still queued.
            Log.e(TAG, "Failed to improt facebook user.", e);
        }
    }

    @Override
    public void onStartFacebookFriendInfoParsing() {
        mValues = new ContentValues();
    }

    @Override
    public void onParseFacebookFriendUID(String uid) {
        // Kept separately as well because commit's lookup selects by uid.
        mUid = uid;
        mValues.put("uid", uid);
    }

    @Override
    public void onParseFacebookFriendName(String name) {
        mValues.put("name", name);
    }

    @Override
    public void onParseFacebookFriendPictureUrl(String pictureUrl) {
        mValues.put("pic", pictureUrl);
    }

    @Override
    public void onParseFacebookFriendSquarePictureUrl(String pictureUrl) {
        mValues.put("imageurl", pictureUrl);
    }

    @Override
    public void onParseFacebookFriendStatus(String status) {
        mValues.put("status", status);
    }

    @Override
    public void onParseFacebookFriendOnlinePresence(String onlinePresence) {
        // Only active or idle counts as online; any other value, or null, is stored as offline.
        boolean online = false;
        if (onlinePresence != null) {
            if (onlinePresence.equals(FACEBOOK_CHAT_STATUS_ACTIVE) || onlinePresence.equals(FACEBOOK_CHAT_STATUS_IDLE)) {
                online = true;
            }
        }
        mValues.put("online", online ? "online" : "offline");
    }

    @Override
    public void onEndFacebookFriendInfoParsing() {
        // Clears the mark set at the start so this friend survives the final delete.
        mValues.put("isdeleted", false);
        commit();
    }

    @Override
    public void onStartFacebookErrorResponseParsing() {
        mError = new FbError();
    }

    @Override
    public void onParseFacebookErrorCode(String errorCode) {
        // A non-numeric code throws NumberFormatException out of this callback.
        mError.ErrorCode = Integer.parseInt(errorCode);
    }

    @Override
    public void onParseFacebookErrorMessage(String errorMessage) {
        mError.ErrorMsg = errorMessage;
    }

    @Override
    public void onEndFacebookErrorResponseParsing() {
        Log.i("MYTEST", "mError.ErrorCode " + mError.ErrorCode + " mError.ErrorMsg " + mError.ErrorMsg);
    }
}
