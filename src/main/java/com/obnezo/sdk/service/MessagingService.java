/*
 * Runs the SDK's background work as a started Android service. onCreate builds a HandlerManager
 * and opens local storage on a new thread. That thread then sets the ready flag under lock and, if
 * a user is logged in, calls startSync. onStartCommand routes intents two ways: app requests go to
 * a handler chosen by the high byte of the request code, and push events from
 * PushBroadcastReceiver go straight to the push handler. startSync registers listeners and starts
 * the push keep-alive, then either runs postStartupTasks or starts the first missing step of the
 * initial sync; integer flags in a per-package SharedPreferences file track those steps.
 */
package com.obnezo.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.PushEvent;
import com.obnezo.sdk.storage.StorageHandler;

import java.util.HashSet;
import java.util.Set;

import unnamed.AddressBookObserver;
import unnamed.ClientUtils;
import unnamed.ContactsHandler;
import unnamed.HandlerManager;
import unnamed.MessagingHandler;
import unnamed.MessagingManager;
import unnamed.PushHandler;
import unnamed.Session;

/**
 * A {@link Service} that manages all background activity related to
 * sending, receiving and synchronising Messaging records.
 */
public class MessagingService extends Service {
    /** Active conversations are those that app has flagged as being currently viewed by the user. **/
    private Set<String> activeConversations = new HashSet<>();
    /** If true, indicates that the Messaging service's background thread completed startup
     * and is ready to receive requests. **/
    boolean ready;
    /**
     * Set from app request code 3's "regforeground" extra just before 125 is posted to the push
     * handler.
     */
    public boolean registerForeground;
    /**
     * Set first in onDestroy; after that, requestShutdown posts nothing.
     */
    public boolean destroyed;
    public HandlerManager handlerManager;
    /**
     * Computed once in onCreate through ClientUtils.
     */
    public String userAgent;
    /** Name of the SharedPreferences file for this package's shareable properties. **/
    private String prefsName;
    /** Locker used when checking if the service is ready to receive requests. **/
    Object lock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so apps reach it only through startService
        // intents handled in onStartCommand.
        return null;
    }

    @Override
    public void onCreate() {
        // The server base URL comes from meta data key "idtm_server_url" and is passed into
        // HandlerManager.
        String baseUrl = MessagingManager.getMetaData(this, "idtm_server_url");
        this.userAgent = ClientUtils.userAgent(this);
        // For a package named com.example.app this gives "idtm_com.example.app", so each app using
        // the SDK keeps its own prefs file.
        this.prefsName = "idtm_" + getPackageName();

        // Initialise handler instances
        this.handlerManager = new HandlerManager(this, baseUrl);

        // Prepare local storage in the background
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Exceptions from storage are swallowed so that ready is still set below;
                // otherwise callers in waitForReady would block forever. startSync then runs on
                // this background thread, after the lock is released.
                try {
                    // storage.open comes before getCurrentUser. With no stored user, clearing the
                    // prefs also drops "conversationsinit" and "msgdeliveriesinit", so the next
                    // startSync redoes the initial sync.
                    StorageHandler storage = MainActivity.getStorageHandler(MessagingService.this);
                    storage.open();
                    // Without a stored user, remove the other prefs too
                    if (storage.getCurrentUser() == null)
                        getPrefs().edit().clear().commit();
                } catch (Exception e) {
                }

                // Unblock any waiting threads
                synchronized (lock) {
                    // ready is written and notifyAll called while holding lock, pairing with the
                    // wait loop in waitForReady.
                    ready = true;
                    lock.notifyAll();
                }

                // If we have a session, start sync.
                if (hasSession())
                    startSync();
            }
        }).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system receives a null intent, and there is nothing to
        // route then.
        if (intent != null) {
            // Check to see if it is an external command
            if (intent.hasExtra("int_appdata")) {
                // The bundle under "int_appdata" holds an AppRequest under "int_apprequest"; that
                // same bundle is what gets forwarded to handlers.
                Bundle data = intent.getBundleExtra("int_appdata");
                AppRequest request = data.getParcelable("int_apprequest");
                if (request != null) {
                    // The high byte picks the group. For example, 778 is 0x30A, and 0x30A & 0xff00
                    // is 0x300, which is 768 (conversations). Code 1 gives 0, the group handled
                    // inside the service itself.
                    switch (request.code & 0xff00) {
                        case 0:
                            switch (request.code) {
                                // Marks the conversation active, then copies the id into the
                                // bundle under "int_convid", where
                                // AppEventHandler.handleVisibility reads it. Message 136 is sent
                                // both to app events and through dispatch.
                                case 1: {
                                    String convId = request.extras.getString("conversationid");
                                    if (!TextUtils.isEmpty(convId)) {
                                        addActiveConversation(convId);
                                        data.putString("int_convid", convId);
                                        this.handlerManager.postToAppEvents(136, data);
                                        this.handlerManager.dispatch(136, 0L, data);
                                    }
                                    break;
                                }
                                // Mirror of code 1: removes the id from the active set and sends
                                // 137 the same two ways.
                                case 2: {
                                    String convId = request.extras.getString("conversationid");
                                    if (!TextUtils.isEmpty(convId)) {
                                        removeActiveConversation(convId);
                                        data.putString("int_convid", convId);
                                        this.handlerManager.postToAppEvents(137, data);
                                        this.handlerManager.dispatch(137, 0L, data);
                                    }
                                    break;
                                }
                                case 3:
                                    this.registerForeground = request.extras.getBoolean("regforeground");
                                    this.handlerManager.postToPush(125, 0L);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Groups 256 to 1280 forward the whole bundle to one handler, which
                        // interprets the full request code itself.
                        case 256:
                            HandlerManager.sendBundle(this.handlerManager.userHandler, data);
                            break;
                        case 512:
                            HandlerManager.sendBundle(this.handlerManager.contactHandler, data);
                            break;
                        case 768:
                            switch (request.code) {
                                case 778:
                                    // Assign/retrieve the handler for the passed conversation
                                    HandlerManager.sendBundle(this.handlerManager.findHandler(request.extras.getString("conversationid").intern()), data);
                                    break;
                                case 779:
                                    // 779 lets selectHandler pick a handler; any other code in the
                                    // 768 group goes to convHandler.
                                    HandlerManager.sendBundle(this.handlerManager.selectHandler(), data);
                                    break;
                                default:
                                    HandlerManager.sendBundle(this.handlerManager.convHandler, data);
                                    break;
                            }
                            break;
                        case 1024:
                            HandlerManager.sendBundle(this.handlerManager.chatHandler, data);
                            break;
                        case 1280:
                            HandlerManager.sendBundle(this.handlerManager.externalDataHandler, data);
                            break;
                        default:
                            new StringBuilder("Unknown app request received: ").append(request.code);
                            break;
                    }
                }
            } else if (intent.hasExtra("int_pushevent")) {
                // The event is rewrapped under the same key as message 113 and passed to
                // handleMessage directly. It therefore runs synchronously on the thread calling
                // onStartCommand instead of being queued.
                PushEvent event = intent.getParcelableExtra("int_pushevent");
                Bundle data = new Bundle();
                Message msg = new Message();
                msg.what = 113;
                data.putParcelable("int_pushevent", event);
                msg.setData(data);
                this.handlerManager.pushHandler.handleMessage(msg);
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is where
        // the null intent checked above comes from.
        return START_STICKY;
    }

    /**
     * The fast path reads ready without locking. Otherwise the caller waits on lock with no
     * timeout until the storage thread sets ready; an interrupt ends the wait and returns the
     * current value, which can still be false.
     */
    public final boolean waitForReady() {
        if (this.ready)
            return true;

        try {
            synchronized(this.lock) {
                while (!this.ready)
                    this.lock.wait(0L);
            }
        } catch (InterruptedException e) {}

        return this.ready;
    }

    @Override
    public void onDestroy() {
        // destroyed is set first so requestShutdown stops posting; each handler is then shut down,
        // including every per-conversation refresh handler.
        this.destroyed = true;
        // Tell all handlers to shutdown
        HandlerManager manager = this.handlerManager;
        HandlerManager.shutdownHandler(manager.userHandler);
        HandlerManager.shutdownHandler(manager.pushHandler);
        HandlerManager.shutdownHandler(manager.chatHandler);
        HandlerManager.shutdownHandler(manager.externalDataHandler);
        HandlerManager.shutdownHandler(manager.messageHandler);
        HandlerManager.shutdownHandler(manager.contactHandler);
        HandlerManager.shutdownHandler(manager.appEventHandler);
        HandlerManager.shutdownHandler(manager.attachmentHandler);
        HandlerManager.shutdownHandler(manager.convHandler);
        HandlerManager.shutdownHandler(manager.typingHandler);
        for (MessagingHandler threadHandler : manager.convRefreshHandlers)
            HandlerManager.shutdownHandler(threadHandler);
        // Stop receiving system account changes and cleanup
        AddressBookObserver obs = AddressBookObserver.getInstance(this);
        // Listeners are cleared while holding the list's own monitor; then the observer's cache is
        // cleared and it stops receiving content changes.
        synchronized (obs.listeners) {
            obs.listeners.clear();
        }
        obs.clearCache();
        obs.context.getContentResolver().unregisterContentObserver(obs);
    }

    /**
     * Get the application's {@link SharedPreferences} object.
     * @return SharedPreferences object for storing user data
     */
    public final SharedPreferences getPrefs() {
        // MODE_PRIVATE limits the file to this app's user id.
        return getSharedPreferences(this.prefsName, MODE_PRIVATE);
    }

    /**
     * Returns true if the user is logged in.
     *
     * @return true if the user is logged in
     */
    public final boolean hasSession() {
        // Delegates to userHandler, so handlerManager must already exist; onCreate sets it before
        // anything else runs.
        return this.handlerManager.userHandler.isLoggedIn();
    }

    /**
     * Returns the login session details.
     * @return login session details
     */
    public final Session getSession() {
        return this.handlerManager.userHandler.getSession();
    }

    /**
     * Schedules the initial messaging synchronisation.
     */
    public final void startSync() {
        // Notify the app if it has logged in
        AppEventHandler appHandler = this.handlerManager.appEventHandler;
        // The storage listener is added before onLoggedIn; handleLoggedOut and onShutdown remove
        // it.
        if (appHandler.listener != null) {
            MainActivity.getStorageHandler(appHandler.service).addListener(appHandler);
            appHandler.listener.onLoggedIn();
        }

        // Attach heartbeat for the push connection
        PushHandler pushHandler = this.handlerManager.pushHandler;
        // Keep-alive setup: 121 is posted now, lastKeepAlive is stamped, and 134 follows after
        // 15000 ms (15 s).
        pushHandler.manager.postToPush(121, 0L);
        pushHandler.lastKeepAlive = System.currentTimeMillis();
        pushHandler.manager.postToPush(134, 15000L);

        ContactsHandler contactsHandler = this.handlerManager.contactHandler;
        // These contacts listeners are the ones onDestroy clears from the observer.
        AddressBookObserver.getInstance(contactsHandler.service).addListener(contactsHandler);

        // Only one initial-sync step is started per call: 130 while "conversationsinit" is unset,
        // then 129 once that is set but "msgdeliveriesinit" is not. postStartupTasks runs only
        // when both flags are set.
        if (isInitialSyncDone()) {
            postStartupTasks();
        } else  {
            if (!isPrefSet("conversationsinit"))
                this.handlerManager.dispatch(130, 0L, null);
            else if (!isPrefSet("msgdeliveriesinit"))
                this.handlerManager.postToContacts(129, 0L);
        }
    }

    /**
     * Schedules all the tasks that normally happen when starting up the service.
     */
    public final void postStartupTasks() {
        // Send packets from client upload queues
        this.handlerManager.sendMessage(this.handlerManager.chatHandler, 150, 0L, null);

        // Post all other tasks
        this.handlerManager.postToMessages(0L);
        // Every task with delay 0 is queued now; tasks posted to the same handler run in the order
        // posted here.
        this.handlerManager.postToAttachments(0L);
        this.handlerManager.dispatch(114, 0L, null);
        this.handlerManager.dispatch(120, 0L, null);
        this.handlerManager.postToContacts(116, 0L);
        this.handlerManager.dispatch(118, 0L, null);
        this.handlerManager.postToUsers(138, 0L);
        this.handlerManager.postToContacts(132, 0L);
        this.handlerManager.postToExternalData(117, 0L);
        this.handlerManager.postToContacts(141, 0L);

        // Schedule the repeating tasks
        this.handlerManager.postToExternalData(142, 7200000L);
        // External data 142 and this contacts task 140 first run after 7200000 ms (two hours), and
        // users 143 after 21600000 ms (six hours); only the first run of each is posted here.
        this.handlerManager.postToContacts(140, 7200000L);
        this.handlerManager.postToUsers(143, 21600000L);
    }

    /**
     * Returns true if the initial conversation refresh was previously completed.
     *
     * @return true if the initial conversation refresh was previously completed
     */
    public final boolean isInitialSyncDone() {
        // A flag counts as set only when its int value is above 0; markPrefSet stores 1.
        return isPrefSet("conversationsinit") &&
               isPrefSet("msgdeliveriesinit");
    }

    /**
     * Drops every pending message and callback on each handler; removeCallbacksAndMessages(null)
     * matches all tokens. Unlike onDestroy, the handlers stay usable afterwards.
     */
    public final void shutdownHandlers() {
        // Abort any scheduled actions
        HandlerManager manager = this.handlerManager;
        manager.userHandler.removeCallbacksAndMessages(null);
        manager.pushHandler.removeCallbacksAndMessages(null);
        manager.chatHandler.removeCallbacksAndMessages(null);
        manager.externalDataHandler.removeCallbacksAndMessages(null);
        manager.messageHandler.removeCallbacksAndMessages(null);
        manager.contactHandler.removeCallbacksAndMessages(null);
        manager.appEventHandler.removeCallbacksAndMessages(null);
        manager.attachmentHandler.removeCallbacksAndMessages(null);
        manager.convHandler.removeCallbacksAndMessages(null);
        manager.typingHandler.removeCallbacksAndMessages(null);
        for (MessagingHandler threadHandler : manager.convRefreshHandlers)
            threadHandler.removeCallbacksAndMessages(null);

        this.handlerManager.pushHandler.removeCallbacksAndMessages(null);

        // Runs after the app-event queue is cleared, so queued visibility or storage messages
        // never reach the listener after onLoggedOut.
        this.handlerManager.appEventHandler.handleLoggedOut();
    }

    /**
     * Hands the shutdown to the user handler as 128, unless onDestroy has already run.
     */
    public final void requestShutdown() {
        if (!this.destroyed)
            this.handlerManager.postToUsers(128, 0L);
    }

    public final String getPref(String key) {
        // Returns null when the key is absent.
        return getPrefs().getString(key, null);
    }

    public final long getLongPref(String key) {
        // Returns 0 when the key is absent.
        return getPrefs().getLong(key, 0L);
    }

    /**
     * An absent key reads as 0 and returns false.
     */
    public final boolean isPrefSet(String key) {
        return getPrefs().getInt(key, 0) > 0;
    }

    public final void putLongPref(String key, long value) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putLong(key, value);
        // commit writes to disk synchronously before returning, so a following read sees the new
        // value.
        ed.commit();
    }

    public final void putStringPref(String key, String value) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putString(key, value);
        ed.commit();
    }

    public final void markPrefSet(String key) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putInt(key, 1);
        ed.commit();
    }

    /**
     * All access to the plain HashSet goes through methods synchronized on the service instance,
     * so reads and writes from different threads are serialised.
     */
    public final synchronized boolean hasActiveConversations() {
        return this.activeConversations.size() > 0;
    }

    public final synchronized boolean isActiveConversation(String id) {
        // A null or empty id returns false without touching the set.
        return !TextUtils.isEmpty(id) && this.activeConversations.contains(id);
    }

    private synchronized void addActiveConversation(String id) {
        // Empty ids are ignored. Repeats collapse in the set, so code 1 sent twice and code 2 sent
        // once leaves the id inactive.
        if (!TextUtils.isEmpty(id))
            this.activeConversations.add(id);
    }

    private synchronized void removeActiveConversation(String id) {
        if (!TextUtils.isEmpty(id))
            this.activeConversations.remove(id);
    }
}
