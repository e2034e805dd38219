/*
 * Keeps one process-wide cache of device address-book contacts and their phone numbers, and tells
 * registered listeners when the contacts provider reports a change. The observer registers itself
 * on the contacts URI when first built; every change notification empties the cache before the
 * listeners run. getContacts and getPhoneNumbers refill the cache on demand through loadContacts,
 * which reads name and phone rows from the Data table and groups them by lookup key.
 * findContactsByPhone and loadContact query the provider directly and never touch the cache. All
 * rows pass through the typed cursor readers and applyRowDetail, which turns each row into names
 * or fields on an AddressBookContact.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.obnezo.app.MainActivity;
import com.obnezo.sdk.util.AddressBookException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AddressBookObserver extends ContentObserver {
    /**
     * Written once inside the class-level lock in getInstance; volatile so other threads see the
     * fully built observer without taking that lock.
     */
    private static volatile AddressBookObserver instance;
    /**
     * Guards contactsByLookup and phoneNumbers, so a refill, a read and a clear never interleave.
     */
    private final Object lock = new Object();
    /**
     * Public and mutable; any direct use must synchronize on this set, as addListener and onChange
     * do.
     */
    public final HashSet<UriListener> listeners = new HashSet<>();
    /**
     * Contacts keyed by lookup key; an empty map means the cache is not filled.
     */
    private HashMap<String, AddressBookContact> contactsByLookup;
    /**
     * A set, so a number shared by several contacts or entries is kept once.
     */
    private HashSet<String> phoneNumbers;
    /**
     * Set to the application context in the constructor, so the singleton does not hold an
     * activity or service.
     */
    public Context context;

    private AddressBookObserver(@NonNull Context context) {
        // With no handler, change callbacks are dispatched directly on the calling binder thread,
        // not on the main thread.
        super(null);

        contactsByLookup = new HashMap<>();
        phoneNumbers = new HashSet<>();

        this.context = context.getApplicationContext();
        // The true flag also delivers changes to URIs below the contacts URI, so per-contact edits
        // reach onChange too.
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, this);
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static AddressBookObserver getInstance(@NonNull Context context) {
        if (context == null)
            throw new IllegalArgumentException("context cannot be null");

        // Fast path without locking; the null check is repeated inside the synchronized block so
        // two racing callers cannot both build an observer.
        AddressBookObserver addressBookObserver = instance != null ? instance : null;
        if (addressBookObserver == null) {
            synchronized (AddressBookObserver.class) {
                if (instance == null)
                    instance = new AddressBookObserver(context);

                addressBookObserver = instance;
            }
        }
        return addressBookObserver;
    }

    /**
     * A set, so adding the same listener twice still yields one callback per change.
     */
    public final void addListener(UriListener uriListener) {
        synchronized (listeners) {
            listeners.add(uriListener);
        }
    }

    @Override
    public final void onChange(boolean selfUpdate) {
        // Routes the older single-argument callback into the two-argument one with no URI, so
        // listeners always get the same call.
        onChange(selfUpdate, null);
    }

    @Override
    public final void onChange(boolean selfUpdate, Uri uri) {
        // The cache is cleared before listeners run, so a listener that reads contacts in its
        // callback triggers a fresh load.
        clearCache();
        // Listeners are called while this monitor is held, so addListener on another thread waits
        // until every listener has been notified.
        synchronized (listeners) {
            for (UriListener uriListener : listeners)
                uriListener.onUriResult(selfUpdate, uri);
        }
    }

    @NonNull
    public final List<AddressBookContact> getContacts(@Nullable String country) {
        List<AddressBookContact> contacts = new ArrayList<>();
        synchronized (lock) {
            // Loading and copying share one lock hold, so a clearCache from onChange cannot empty
            // the map between the two steps.
            loadContacts(country);
            contacts.addAll(contactsByLookup.values());
        }
        return contacts;
    }

    @NonNull
    public final List<String> getPhoneNumbers(@Nullable String country) {
        List<String> phoneNumbers = new ArrayList<>();
        synchronized (lock) {
            loadContacts(country);
            // The qualified name reads the cache field, not the local list that shadows it.
            phoneNumbers.addAll(AddressBookObserver.this.phoneNumbers);
        }
        return phoneNumbers;
    }

    @NonNull
    public final List<AddressBookContact> findContactsByPhone(@NonNull String phone) {
        Cursor cursor = null;
        List<AddressBookContact> addressBookContacts = new ArrayList<>();
        if (!TextUtils.isEmpty(phone)) {
            // The number is URI-encoded, since characters such as '+' or '#' would otherwise
            // change the path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            String[] strings = {"lookup", "_id"};
            try {
                cursor = context.getContentResolver().query(uri, strings, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        try {
                            String lookup = getString(cursor, "lookup");
                            long contactId = getLong(cursor, "_id");
                            AddressBookContact addressBookContact = new AddressBookContact(lookup, contactId, 0L);
                            // Several matching phone rows can belong to one contact; contains,
                            // which relies on AddressBookContact.equals, keeps one entry each.
                            if (!addressBookContacts.contains(addressBookContact))
                                addressBookContacts.add(addressBookContact);
                        } catch (AddressBookException e) {
                        }
                    }
                }
            } catch (SQLiteException e) {
                StringBuilder stringBuilder = new StringBuilder("at search contact ids, error with address book query, e=");
                stringBuilder.append(e.getMessage());
            } catch (SecurityException e) {
            } catch (IllegalStateException e) {
                StringBuilder stringBuilder = new StringBuilder("error, while searching contact ids from address book: ");
                stringBuilder.append(e);

            } finally {
                if (cursor != null && !cursor.isClosed())
                    try {
                        cursor.close();
                    } catch (Exception e) {
                    }
            }
        }
        return addressBookContacts;
    }

    @Nullable
    public final AddressBookContact loadContact(@Nullable String lookup, @Nullable String uri, @Nullable String countryCode) {
        AddressBookContact addressBookContact = null;
        ContentResolver contentResolver = context.getContentResolver();

        if (!TextUtils.isEmpty(uri)) {
            // the lookup key is taken from the given contact uri
            lookup = getLookupKey(contentResolver, uri);
            if (lookup == null) return null;
        }

        if (lookup == null) return null;

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        // A null region is allowed; it only stops the E.164 fallback for phone rows on releases
        // before JELLY_BEAN.
        String regionCode = getRegionCode(phoneNumberUtil, countryCode);

        Cursor cursor = null;
        try {
            // Unlike loadContacts, this also asks for email and website rows, so only a contact
            // loaded here carries those fields.
            cursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    "lookup=? AND has_phone_number!=0 AND in_visible_group!=0 AND (mimetype=? OR mimetype=? OR mimetype=? OR mimetype=? )",
                    new String[]{
                            lookup,
                            "vnd.android.cursor.item/name",
                            "vnd.android.cursor.item/phone_v2",
                            "vnd.android.cursor.item/email_v2",
                            "vnd.android.cursor.item/website"},
                    "lookup");

            if (cursor == null) return null;

            // an unreadable row stops reading; the contact read so far is returned
            try {
                while (cursor.moveToNext()) {
                    // The contact's ids and photo come from the first row; later rows of the same
                    // lookup key only add names and fields.
                    if (addressBookContact == null) {
                        String rowLookup = getString(cursor, "lookup");

                        addressBookContact = new AddressBookContact(rowLookup, getLong(cursor, "contact_id"), getLong(cursor, "name_raw_contact_id"));

                        String photoUri = getOptionalString(cursor, "photo_uri");
                        if (!TextUtils.isEmpty(photoUri)) {
                            addressBookContact.photoUri = Uri.parse(photoUri);
                        }
                    }
                    String mimetype = getString(cursor, "mimetype");
                    if (!TextUtils.isEmpty(mimetype)) {
                        applyRowDetail(addressBookContact, mimetype, cursor, phoneNumberUtil, regionCode);
                    }
                }
            } catch (AddressBookException e) {
            }
        } catch (SQLiteException e) {
            StringBuilder stringBuilder = new StringBuilder("error while reading contact details, with address book query, e=");
            stringBuilder.append(e.getMessage());
        } catch (SecurityException e) {
        } catch (IllegalStateException e) {
            StringBuilder stringBuilder = new StringBuilder("error, while while reading contact details from address book: ");
            stringBuilder.append(e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                try {
                    cursor.close();
                } catch (Exception e) {
                }
        }
        return addressBookContact;
    }

    /**
     * Only empties the cache; the next getContacts or getPhoneNumbers call queries the provider
     * again.
     */
    public final void clearCache() {
        synchronized (lock) {
            contactsByLookup.clear();
            phoneNumbers.clear();
        }
    }

    /**
     * Refills only when the map is empty. If no visible contact has a phone, the map stays empty
     * and every call queries again. Re-entering the same monitor is allowed, as Java locks are
     * reentrant.
     */
    private void loadContacts(@Nullable String country) {
        String regionCode;
        PhoneNumberUtil phoneNumberUtil;
        synchronized (lock) {
            if (contactsByLookup.size() <= 0) {
                synchronized (lock) {
                    AddressBookContact addressBookContact;
                    phoneNumberUtil = PhoneNumberUtil.getInstance();
                    // The region is computed once per load and shared by every phone row.
                    regionCode = getRegionCode(phoneNumberUtil, country);
                    ContentResolver contentResolver = context.getContentResolver();
                    Cursor cursor = null;
                    addressBookContact = null;
                    try {
                        cursor = contentResolver.query(
                                ContactsContract.Data.CONTENT_URI,
                                null,
                                "has_phone_number!=0 AND in_visible_group!=0 AND (mimetype=? OR mimetype=? )",
                                new String[]{"vnd.android.cursor.item/name", "vnd.android.cursor.item/phone_v2"}, "lookup");

                        if (cursor != null) {
                            // rows are sorted by lookup key, so a new key starts a new contact
                            for (; cursor.moveToNext(); ) {
                                try {
                                    String lookup = getString(cursor, "lookup");
                                    // Works only because the query orders by lookup. For keys A,
                                    // A, B the first two rows fill one contact and the third
                                    // starts another.
                                    if (addressBookContact == null || !addressBookContact.lookupKey.equals(lookup)) {
                                        addressBookContact = new AddressBookContact(lookup, getLong(cursor, "contact_id"), getLong(cursor, "name_raw_contact_id"));
                                        contactsByLookup.put(addressBookContact.lookupKey, addressBookContact);
                                        String uri = getOptionalString(cursor, "photo_uri");
                                        if (!TextUtils.isEmpty(uri)) {
                                            addressBookContact.photoUri = Uri.parse(uri);
                                        }
                                    }
                                    String mimetype = getString(cursor, "mimetype");
                                    if (addressBookContact != null && !TextUtils.isEmpty(mimetype)) {
                                        applyRowDetail(addressBookContact, mimetype, cursor, phoneNumberUtil, regionCode);
                                    }
                                } catch (AddressBookException e) {
                                    StringBuilder stringBuilder = new StringBuilder("error, while reading contact data from address book: ");
                                    stringBuilder.append(e);
                                }
                            }
                        }
                    } catch (SQLiteException e) {
                        StringBuilder stringBuilder = new StringBuilder("error with query, while reading contacts from address book:");
                        stringBuilder.append(e);
                    } catch (SecurityException e) {
                    } catch (IllegalStateException e) {
                        StringBuilder stringBuilder = new StringBuilder("error, while reading contacts from address book: ");
                        stringBuilder.append(e);

                    } finally {
                        if (cursor != null && !cursor.isClosed())
                            try {
                                cursor.close();
                            } catch (Exception e) {
                            }
                    }
                }
            }
        }
    }

    /**
     * Empty or null numbers are dropped, so the cached set never holds them.
     */
    private void addPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) return;
        synchronized (lock) {
            phoneNumbers.add(number);
        }
    }

    @Nullable
    private static String getLookupKey(@NonNull ContentResolver contentResolver, @NonNull String uri) {
        String lookup = null;
        Uri resultUri = Uri.parse(uri);
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(resultUri, null, null, null, null);
        } catch (SQLiteException e) {
            StringBuilder stringBuilder = new StringBuilder("error while reading lookup key, with address book query, e=");
            stringBuilder.append(e.getMessage());
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    lookup = getString(cursor, "lookup");
                } catch (AddressBookException e) {
                }
            }
            cursor.close();
        }

        return lookup;
    }

    /**
     * Mutates contact in place and also adds phone numbers to the cache set, so it has side
     * effects on the cache even when called from loadContact.
     */
    private void applyRowDetail(
            @NonNull AddressBookContact contact,
            @NonNull String mimetype,
            @NonNull Cursor cursor,
            @NonNull PhoneNumberUtil phoneNumberUtil,
            @Nullable String countryCode) throws AddressBookException {
        if (contact == null) throw new AddressBookException(new Exception("invalid contact"));

        if (TextUtils.isEmpty(mimetype)) throw new AddressBookException(new Exception("invalid mimetype"));

        // The flag is true when this row belongs to the raw contact whose id matches
        // contact.revision. Only such name rows set the names, so the names of one raw contact are
        // not mixed with those of another.
        boolean primaryForRawContact = getLong(cursor, "raw_contact_id") == contact.revision;

        if (mimetype.equals("vnd.android.cursor.item/name")) {
            if (primaryForRawContact) {
                // In the structured-name kind these columns hold the display, given, family and
                // middle names.
                contact.displayName = getOptionalString(cursor, "data1");
                contact.givenName = getOptionalString(cursor, "data2");
                contact.middleName = getOptionalString(cursor, "data5");
                contact.familyName = getOptionalString(cursor, "data3");
            }
        } else if (mimetype.equals("vnd.android.cursor.item/phone_v2")) {
            String number = getString(cursor, "data1");
            int type = getInt(cursor, "data2");
            String raw = null;

            // From JELLY_BEAN on, data4 holds the provider's normalized number and is used only if
            // it passes the MainActivity check. Older releases format data1 to E.164 with the
            // derived region. In either case raw stays null when no form is accepted, and the
            // field is still added with only the display number.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                String normalizePhone = getOptionalString(cursor, "data4");
                if (MainActivity.isValidPhoneNumber(normalizePhone)) {
                    raw = normalizePhone;
                    addPhoneNumber(raw);
                }
            } else if (!TextUtils.isEmpty(number)) {
                String e164 = formatE164(number, phoneNumberUtil, countryCode);
                if (!TextUtils.isEmpty(e164)) {
                    raw = e164;
                    addPhoneNumber(raw);
                }
            }

            if (!TextUtils.isEmpty(number)) {
                AddressBookField addressBookField;
                switch (type) {
                    // Type 0 is the custom type in the contacts data kinds, the only case where a
                    // label is read.
                    case 0:
                        // data3: Custom label
                        addressBookField = new AddressBookField(mimetype, type, number, raw, getOptionalString(cursor, "data3"), primaryForRawContact);
                        break;
                    default:
                        addressBookField = new AddressBookField(mimetype, type, number, raw, null, primaryForRawContact);
                        break;
                }
                if (!contact.containsField(addressBookField)) {
                    contact.addField(addressBookField);
                }
            }
        } else if (mimetype.equals("vnd.android.cursor.item/email_v2")) {
            // Emails are stored in the raw slot with no display number, and duplicates are skipped
            // through containsField.
            String email = getString(cursor, "data1");
            int type = getInt(cursor, "data2");

            if (!TextUtils.isEmpty(email)) {
                AddressBookField addressBookField;

                switch (type) {
                    case 0:
                        // data3: Custom label
                        addressBookField = new AddressBookField(mimetype, type, null, email, getOptionalString(cursor, "data3"), primaryForRawContact);
                        break;
                    default:
                        addressBookField = new AddressBookField(mimetype, type, null, email, null, primaryForRawContact);
                        break;
                }
                if (!contact.containsField(addressBookField)) {
                    contact.addField(addressBookField);
                }
            }
        } else if (mimetype.equals("vnd.android.cursor.item/website")) {
            // Website fields always pass false for the primary flag, unlike phone and email
            // fields.
            String address = getString(cursor, "data1");
            int type = getInt(cursor, "data2");
            if (!TextUtils.isEmpty(address)) {
                AddressBookField addressBookField;

                switch (type) {
                    case 0:
                        // data3: Custom label
                        addressBookField = new AddressBookField(mimetype, type, null, address, getOptionalString(cursor, "data3"), false);
                        break;
                    default:
                        addressBookField = new AddressBookField(mimetype, type, null, address, null, false);
                        break;
                }
                if (!contact.containsField(addressBookField)) {
                    contact.addField(addressBookField);
                }
            }
        }
    }

    /**
     * A missing column and a failed read both become AddressBookException, so callers catch a
     * single type.
     */
    private static long getLong(@NonNull Cursor cursor, @NonNull String column) throws AddressBookException {
        int index = cursor.getColumnIndex(column);
        if (index == -1)
            throw new AddressBookException("Could not obtain long: ".concat(String.valueOf(column)));

        long value;
        try {
            value = cursor.getLong(index);
        } catch (Exception e) {
            throw new AddressBookException(e);
        }
        return value;
    }

    private static int getInt(@NonNull Cursor cursor, @NonNull String column) throws AddressBookException {
        int index = cursor.getColumnIndex(column);
        if (index == -1)
            throw new AddressBookException("Could not obtain int: ".concat(String.valueOf(column)));

        int value;
        try {
            value = cursor.getInt(index);
        } catch (Exception e) {
            throw new AddressBookException(e);
        }
        return value;
    }

    /**
     * Empty values are returned as null, so callers use one null or empty test.
     */
    private static String getString(@NonNull Cursor cursor, @NonNull String column) throws AddressBookException {
        int index = cursor.getColumnIndex(column);
        if (index == -1)
            throw new AddressBookException("Could not obtain string: ".concat(String.valueOf(column)));

        String value;
        try {
            value = cursor.getString(index);
        } catch (Exception e) {
            throw new AddressBookException(e);
        }
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Never throws: a missing column or failed read gives null. Unlike getString, an empty value
     * stays an empty string.
     */
    private static String getOptionalString(@NonNull Cursor cursor, @NonNull String column) {
        int index = cursor.getColumnIndex(column);
        String value = null;
        if (index != -1)
            try {
                value = cursor.getString(index);
            } catch (Exception e) {
            }
        return value;
    }

    @Nullable
    private static String formatE164(@Nullable String phoneNumber, @NonNull PhoneNumberUtil phoneUtil, @Nullable String countryCode) {
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(countryCode)) return null;

        PhoneNumber number;
        try {
            number = phoneUtil.parse(phoneNumber, countryCode);
        } catch (NumberParseException nbe) {
            return null;
        }

        return phoneUtil.format(number, PhoneNumberFormat.E164);
    }

    @Nullable
    private static String getRegionCode(@NonNull PhoneNumberUtil phoneUtil, @Nullable String number) {
        if (TextUtils.isEmpty(number)) return null;

        PhoneNumber phoneNumber;
        try {
            phoneNumber = phoneUtil.parse(number, null);
        } catch (NumberParseException nbe) {
            return null;
        }

        return phoneUtil.getRegionCodeForNumber(phoneNumber);
    }

}
