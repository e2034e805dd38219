package com.lanrodex.bobsled;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: the contacts (Contacts.CONTENT_URI: _id, display_name, display_name_primary,
 * has_phone_number) and their phone numbers (Phone.CONTENT_URI: _id, contact_id, data1 the number,
 * data2 the type, display_name), kept in an in-memory database. No photos. A test adds contacts
 * with {@link #add}.
 */
public class DeviceContacts extends ContentProvider
{
    private static DeviceContacts sProvider;

    private SQLiteDatabase mDb;

    /** Registers the provider in this test's sandbox, empty. */
    public static void install()
    {
        sProvider = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact with its phone numbers (mobile first, then other); returns its id. */
    public static long add(String name, String... numbers)
    {
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        contact.put(ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, name);
        contact.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, numbers.length > 0 ? 1 : 0);
        long id = sProvider.mDb.insert("contacts", null, contact);
        for (int i = 0; i < numbers.length; i++)
        {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id);
            phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, numbers[i]);
            phone.put(ContactsContract.CommonDataKinds.Phone.TYPE, i == 0
                    ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                    : ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
            sProvider.mDb.insert("phones", null, phone);
        }
        RuntimeEnvironment.getApplication().getContentResolver()
                .notifyChange(ContactsContract.AUTHORITY_URI, null);
        return id;
    }

    @Override
    public boolean onCreate()
    {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " display_name_primary TEXT, has_phone_number INTEGER)");
        mDb.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " data1 TEXT, data2 INTEGER)");
        mDb.execSQL("CREATE VIEW phone_view AS SELECT p._id AS _id, p.contact_id AS contact_id,"
                + " p.data1 AS data1, p.data2 AS data2, c.display_name AS display_name"
                + " FROM phones p JOIN contacts c ON p.contact_id = c._id");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        String path = uri.getPath();
        String table;
        if ("/contacts".equals(path))
        {
            table = "contacts";
        }
        else if ("/data/phones".equals(path))
        {
            table = "phone_view";
        }
        else
        {
            // photos and the rest: none
            return null;
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        Cursor cursor = builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("add contacts with DeviceContacts.add");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException();
    }
}
