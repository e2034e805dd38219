package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.app.ContactResultReceiver;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Service class for providing contact related functionality.
 */
public final class ContactService
{
    /**
     * Listeners for asynchronous results
     */
    private HashSet<MessagingCallbacks> listeners;
    /**
     * Listens to events from SDK
     */
    private ResultListener eventListener;
    /**
     * Listens to changes in the contact store
     */
    private UriListener storeListener;
    /**
     * Source of the address book contacts
     */
    public AddressBookObserver contactStore;

    /**
     * Reference to messaging app manager instance
     */
    public MessagingManager appManager;

    /**
     * Constructs the class
     *
     * @param manager reference to manager instance
     */
    ContactService(final MessagingManager manager)
    {
        appManager = manager;
        listeners = new HashSet<>();
        // The anonymous listener only forwards to onEvent, which is synchronized, so SDK events
        // never interleave with adding or removing listeners.
        eventListener = new ResultListener()
        {
            public final void onResult(int eventId, HashMap<String, Object> eventData)
            {
                onEvent(eventId, eventData);
            }
        };
        // Registration happens in the constructor, so appManager.context must already be set;
        // events that arrive before any listener is added reach nobody.
        MainActivity.getInstance(appManager.context).addListener(eventListener);
        contactStore = AddressBookObserver.getInstance(appManager.context);
        storeListener = new UriListener()
        {
            // Whatever thread reports a store change, onContactsChanged and the listeners always
            // run on the main thread.
            public final void onUriResult(final boolean selfChange, final Uri uri)
            {
                // Notify in main thread
                (new Handler(Looper.getMainLooper())).post(new Runnable()
                {
                    public final void run()
                    {
                        onContactsChanged(selfChange, uri);
                    }
                });
            }
        };
        contactStore.addListener(storeListener);
    }

    /**
     * Adds the method callback listener
     *
     * @param listener to add
     */
    public final synchronized void addListener(MessagingCallbacks listener)
    {
        listeners.add(listener);
    }

    /**
     * Removes a method callback subscription for the listener
     *
     * @param listener to remove
     */
    public final synchronized void removeListener(MessagingCallbacks listener)
    {
        listeners.remove(listener);
    }

    /**
     * Requests a lookup of the given mobile numbers.
     *
     * @param contacts mobile numbers to check
     * @return response id
     */
    public final int lookupContacts(ArrayList<String> contacts)
    {
        // A null or empty list is rejected here and no request is sent.
        if (contacts == null || contacts.size() == 0)
            throw new IllegalArgumentException("At least one mobile number must be given.");

        AppRequest r = new AppRequest(512);
        r.extras.putStringArrayList("mobilenumberlist", contacts);
        return sendRequest(r);
    }

    /**
     * Sets block status for a user
     *
     * @param userId contact id
     * @param block  block status to set
     * @return response id
     */
    public final int blockUser(String userId, boolean block)
    {
        if (TextUtils.isEmpty(userId))
            throw new IllegalArgumentException("userId cannot be null or empty.");

        AppRequest r = new AppRequest(513);
        r.extras.putString("userid", userId);
        r.extras.putBoolean("block", block);
        return sendRequest(r);
    }

    /**
     * Returns the contacts of the current user from the contact store
     *
     * @return list of contacts or null if there is no current user
     */
    public final List<AddressBookContact> getContacts()
    {
        if (appManager.context == null)
            throw new IllegalStateException("Context is null, initialize AppManager first");

        User u = MainActivity.getInstance(appManager.context).getCurrentUser();
        // Without a current user there is no owner id to scope the store query, so null is
        // returned rather than an empty list.
        if (u == null)
            return null;

        return contactStore.getContacts(u.id);
    }

    /**
     * Returns a contact as address book contact
     *
     * @param address contact identifier
     * @param service service of the contact
     * @return contact or null if there is no current user
     */
    public final AddressBookContact getContact(String address, String service)
    {
        Context c = MessagingManager.getInstance().context;
        if (c == null)
            throw new IllegalStateException("Context is null, initialize AppManager first");

        User u = MainActivity.getInstance(c).getCurrentUser();
        if (u == null)
            return null;

        return contactStore.loadContact(address, service, u.id);
    }

    private int sendRequest(AppRequest r)
    {
        // Every request from this service sets its reply target here, so replies come back through
        // onResponse.
        r.replyTo = new ContactResultReceiver(this);
        return appManager.sendRequest(r);
    }

    /**
     * Response callback method
     * See responseId parameters returned in the API requests.
     *
     * @param responseId response identifier
     * @param result     response data
     */
    public final synchronized void onResponse(int responseId, Bundle result)
    {
        // A response whose id the manager no longer tracks is dropped without notifying any
        // listener.
        if (appManager.removeRequest(responseId) == null)
            return;
        AppResponse response = result.getParcelable("int_appresponse");
        // Each listener receives every response, not only the responses for requests it sent.
        for (MessagingCallbacks listener : listeners)
            listener.onResponse(response);
    }

    /**
     * Notification about the AddressBook from device has changed
     */
    final synchronized void onContactsChanged(boolean selfChange, Uri uri)
    {
        // selfChange and uri are not passed on; listeners only learn through onReady that the
        // address book changed.
        for (MessagingCallbacks listener : listeners)
            listener.onReady();
    }

    /**
     * Event callback.
     *
     * @param eventId   defines the event
     * @param eventData depending on the event
     */
    final synchronized void onEvent(int eventId, HashMap<String, Object> eventData)
    {
        // Event ids other than 3, 11 and 4 are ignored.
        switch (eventId)
        {
            case 3:
                List<Contact> blocked = (List<Contact>) eventData
                        .get("contacts");
                for (MessagingCallbacks listener : listeners)
                    listener.onContacts(blocked);
                break;
            case 11:
                List deliveries = (List) eventData
                        .get("messagedeliveries");
                for (MessagingCallbacks listener : listeners)
                    listener.onDeliveries(deliveries);
                break;
            case 4:
                // Event 4 carries a single contact, so it is wrapped in a one-element list.
                // Listeners then get it through the same onContacts call as the list from event 3.
                Contact updated = (Contact) eventData.get("contact");

                List<Contact> upd = new ArrayList<>();
                upd.add(updated);

                for (MessagingCallbacks listener : listeners)
                    listener.onContacts(upd);

                break;
        }
    }
}
