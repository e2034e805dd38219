/*
 * Stores one externaldata row per msisdn, holding its attribute map as a JSON string plus a
 * refreshedon timestamp. saveAll writes through upsert inside one transaction and collects the
 * entries that were written. getAll reads rows back through toExternalData, which parses the JSON
 * into the entry's attribute map using the inherited jsonToMap. getMobileNumbers returns the
 * numbers refreshed before, or at or after, a given time.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class ExternalDataDao extends JsonHelper {
    private StorageDatabase dbHelper;
    /**
     * Statements picked by array position; index 0 is not read anywhere in this class.
     */
    private String[] queries;

    ExternalDataDao(StorageDatabase dbHelper) {
        this.dbHelper = dbHelper;
        String[] sqlArray = new String[4];
        this.queries = sqlArray;
        sqlArray[0] = "SELECT * FROM externaldata WHERE msisdn=?";
        this.queries[1] = "SELECT * FROM externaldata";
        this.queries[2] = "SELECT msisdn FROM externaldata WHERE refreshedon >=?";
        this.queries[3] = "SELECT msisdn FROM externaldata WHERE refreshedon <?";
    }

    final boolean clearAll() {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("externaldata", null, null);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    final List<ExternalData> getAll(List<ExternalData> allData) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(this.queries[1], null);
        while (cursor.moveToNext()) {
            allData.add(toExternalData(cursor));
        }
        cursor.close();
        return allData;
    }

    /**
     * For refreshedOn 500, a row at exactly 500 is returned when reverseComparison is false (>=)
     * and excluded when it is true (<).
     */
    final List<String> getMobileNumbers(long refreshedOn, boolean reverseComparison, List<String> numbers) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(this.queries[reverseComparison ? 3 : 2], new String[]{Long.toString(refreshedOn)});
        while (cursor.moveToNext()) {
            numbers.add(cursor.getString(cursor.getColumnIndex("msisdn")));
        }
        cursor.close();
        return numbers;
    }

    final List<ExternalData> saveAll(List<ExternalData> allData, List<ExternalData> results) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        try {
            // A failed or null entry is only left out of results; the transaction is still
            // committed for the rest.
            for (ExternalData one : allData) {
                if (upsert(db, one, values)) {
                    results.add(one);
                }
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The attributes map is serialized to a JSON string and stored in the deliveryvia column.
     * replace returns the row id, or -1 on failure, so only a positive id counts as success.
     */
    private static boolean upsert(SQLiteDatabase db, ExternalData externalData, ContentValues values) {
        boolean success = false;
        if (externalData != null) {
            HashMap<String, String> map = externalData.attributes;
            JSONObject disObj = new JSONObject(map);
            String deliveryVia = disObj.toString();
            values.clear();
            values.put("msisdn", externalData.id);
            values.put("deliveryvia", deliveryVia);
            values.put("refreshedon", Long.valueOf(externalData.timestamp));
            long status = db.replace("externaldata", null, values);
            success = status > 0;
        }
        return success;
    }

    /**
     * A JSONException is swallowed: the entry is still returned with its number and timestamp, and
     * its attributes hold whatever was put in before the failure.
     */
    private static ExternalData toExternalData(Cursor cursor) {
        ExternalData extData = null;
        try {
            String number = cursor.getString(cursor.getColumnIndex("msisdn"));
            long refreshedOn = cursor.getLong(cursor.getColumnIndex("refreshedon"));
            extData = new ExternalData(number, refreshedOn);
            String deliveryStart = cursor.getString(cursor.getColumnIndex("deliveryvia"));
            HashMap<String, String> deliveryMap = extData.attributes;
            new JSONObject(deliveryStart);
            jsonToMap(new JSONObject(deliveryStart), deliveryMap);
        } catch (JSONException e) {
        }
        return extData;
    }
}
