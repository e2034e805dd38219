/*
 * Persists the single local user and a list of friend-discovery numbers. An in-memory copy of the
 * user serves reads after the first load or a successful save. getUser always hands out a copy, so
 * changes a caller makes never reach the cached object. clear empties both tables and drops the
 * cache.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obnezo.sdk.data.User;

import java.util.List;

final class UserDao {
    private User cachedUser;
    private StorageDatabase dbHelper;

    UserDao(StorageDatabase dbHelper) {
        this.dbHelper = dbHelper;
    }

    final boolean clear() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        // The cache is dropped before the deletes, so if they fail the next getUser rereads the
        // table instead of serving stale data.
        this.cachedUser = null;
        try {
            db.delete("user", null, null);
            db.delete("frienddiscovery", null, null);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    final boolean saveUser(User user) {
        boolean result;
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("id", user.id);
            values.put("firstname", user.firstName);
            values.put("lastname", user.lastName);
            values.put("avatarurl", user.avatarUrl);
            values.put("mobilenumber", user.mobileNumber);
            values.put("country", user.country);
            values.put("language", user.language);
            // replace returns -1 on failure; the transaction is still committed, and the cache is
            // refreshed only when the write succeeded.
            long id = db.replace("user", null, values);
            if (id != -1) {
                result = true;
            } else {
                result = false;
            }
            db.setTransactionSuccessful();
            if (result) {
                this.cachedUser = user.copy();
            }
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Goes through getUser, so the first call loads the table and fills the cache; null when no
     * user row exists.
     */
    final String getUserId() {
        this.cachedUser = getUser();
        if (this.cachedUser != null) {
            return this.cachedUser.id;
        }
        return null;
    }

    final User getUser() {
        if (this.cachedUser != null) {
            return this.cachedUser.copy();
        }
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.query("user", null, null, null, null, null, null);
        User user = null;
        // Only the first row is read; any further rows in the user table are ignored.
        if (cursor.moveToFirst()) {
            user = new User(cursor.getString(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("firstname")), cursor.getString(cursor.getColumnIndex("lastname")), cursor.getString(cursor.getColumnIndex("avatarurl")), cursor.getString(cursor.getColumnIndex("mobilenumber")), cursor.getString(cursor.getColumnIndex("country")), cursor.getString(cursor.getColumnIndex("language")));
        }
        cursor.close();
        if (user != null) {
            this.cachedUser = user.copy();
        }
        return user;
    }

    final List<String> getFriendDiscoveryNumbers(List<String> numbers) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.query("frienddiscovery", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            numbers.add(cursor.getString(cursor.getColumnIndex("mobilenumber")));
        }
        cursor.close();
        return numbers;
    }

    /**
     * Null or empty numbers are skipped. Results from insert are not checked, so true is returned
     * whenever no exception escapes.
     */
    final boolean saveFriendDiscoveryNumbers(List<String> numbers) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            for (String number : numbers) {
                if (!TextUtils.isEmpty(number)) {
                    values.clear();
                    values.put("mobilenumber", number);
                    db.insert("frienddiscovery", null, values);
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }
}
