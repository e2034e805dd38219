package com.obnezo.app.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric does
 * not have, as both apps read it: raw contacts (one contact each, lookup key "lookup<id>") and
 * their ContactsContract.Data rows (mimetype, data1..data5), inserted, updated and deleted through the
 * ContentResolver as the system's contacts app writes them. Queries of Data.CONTENT_URI (the messaging
 * app) take the app's selection and give the columns it reads (lookup, _id, contact_id, raw_contact_id,
 * name_raw_contact_id, has_phone_number, in_visible_group, photo_uri); a contact's lookup URI gives its
 * lookup key; Contacts.CONTENT_URI (_id, display_name, display_name_primary, has_phone_number) and
 * Phone.CONTENT_URI (_id, contact_id, data1 the number, data2 the type, display_name) serve the calling
 * app. No photos. Every change is told to the observers of Contacts.CONTENT_URI. install() registers it
 * in this test's sandbox; add(name, numbers...) inserts a contact with its name and its (E.164) numbers,
 * addField a further row.
 */
public class AddressBook extends ContentProvider {
    private SQLiteDatabase db;

    public static void install() {
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /**
     * Inserts a contact (name row, one phone row per number: mobile first, then other) as the contacts
     * app does; gives its lookup key.
     */
    public static String add(String name, String... numbers) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long raw = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, raw);
        row.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        row.put(StructuredName.DISPLAY_NAME, name);
        row.put(StructuredName.GIVEN_NAME, name.split(" ")[0]);
        resolver.insert(Data.CONTENT_URI, row);
        for (int i = 0; i < numbers.length; i++) {
            row = new ContentValues();
            row.put(Data.RAW_CONTACT_ID, raw);
            row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            row.put(Phone.NUMBER, numbers[i]);
            row.put(Phone.TYPE, i == 0 ? Phone.TYPE_MOBILE : Phone.TYPE_OTHER);
            row.put(Phone.NORMALIZED_NUMBER, numbers[i]);
            resolver.insert(Data.CONTENT_URI, row);
        }
        return "lookup" + raw;
    }

    /** The contact id of a lookup key that add gave. */
    public static long contactId(String lookupKey) {
        return Long.parseLong(lookupKey.substring("lookup".length()));
    }

    /** Inserts one more row (e-mail address, website, ...) of type "home" for the contact of the lookup key. */
    public static void addField(String lookupKey, String mimeType, String value) {
        ContentValues row = new ContentValues();
        row.put(Data.RAW_CONTACT_ID, contactId(lookupKey));
        row.put(Data.MIMETYPE, mimeType);
        row.put(Data.DATA1, value);
        row.put(Data.DATA2, 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Data.CONTENT_URI, row);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, photo_uri TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT)");
        db.execSQL("CREATE VIEW data_view AS SELECT d.*, d.raw_contact_id AS contact_id,"
                + " d.raw_contact_id AS name_raw_contact_id, 'lookup' || d.raw_contact_id AS lookup, r.photo_uri AS photo_uri,"
                + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = d.raw_contact_id AND p.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, 1 AS in_visible_group"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
        db.execSQL("CREATE VIEW contacts_view AS SELECT r._id AS _id, n.data1 AS display_name, n.data1 AS display_name_primary,"
                + " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE
                + "') AS has_phone_number FROM raw_contacts r"
                + " LEFT JOIN data n ON n.raw_contact_id = r._id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'");
        db.execSQL("CREATE VIEW phone_view AS SELECT p._id AS _id, p.raw_contact_id AS contact_id, p.data1 AS data1,"
                + " p.data2 AS data2, n.data1 AS display_name FROM data p"
                + " LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'"
                + " WHERE p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        Cursor cursor;
        if (path.size() == 1 && path.get(0).equals("data")) {
            cursor = db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
        } else if (path.size() == 1 && path.get(0).equals("contacts")) {
            cursor = db.query("contacts_view", projection, selection, selectionArgs, null, null, sortOrder);
        } else if (path.size() == 2 && path.get(0).equals("data") && path.get(1).equals("phones")) {
            cursor = db.query("phone_view", projection, selection, selectionArgs, null, null, sortOrder);
        } else if (path.size() >= 3 && path.get(0).equals("contacts") && path.get(1).equals("lookup")) {
            cursor = db.rawQuery("SELECT DISTINCT lookup, contact_id AS _id FROM data_view WHERE lookup = ?",
                    new String[] {path.get(2)});
        } else {
            return null;
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0).equals("raw_contacts") ? "raw_contacts" : "data";
        if (table.equals("raw_contacts") && values.size() == 0) {
            values.putNull("photo_uri");
        }
        long id = db.insert(table, null, values);
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db.update("data", values, selection, selectionArgs);
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        if (uri.getPathSegments().get(0).equals("raw_contacts")) {
            String id = String.valueOf(ContentUris.parseId(uri));
            db.delete("data", "raw_contact_id = ?", new String[] {id});
            count = db.delete("raw_contacts", "_id = ?", new String[] {id});
        } else {
            count = db.delete("data", selection, selectionArgs);
        }
        changed();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
