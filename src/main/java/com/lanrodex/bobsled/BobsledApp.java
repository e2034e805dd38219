package com.lanrodex.bobsled;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.facebook.chat.XMPPManager;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.analytics.AnalyticsReporter;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.http.HttpAuthManager;
import com.lanrodex.bobsled.c2dm.C2DMBaseReceiver;
import com.lanrodex.bobsled.c2dm.C2DMReceiver;
import com.lanrodex.bobsled.c2dm.C2DMServerCommunication;
import com.lanrodex.bobsled.country.CountryInfoManager;
import com.lanrodex.bobsled.country.DefaultCountryInfoManager;
import com.lanrodex.bobsled.datastore.UserSettings;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.util.Log;
import com.squareup.picasso.Picasso;

import java.text.MessageFormat;

import unnamed.Analytics;
import unnamed.MessagingManager;
import unnamed.PoppersManager;
import unnamed.RequestManager;
import unnamed.VideoRequestHandler;

/**
 * The calling app's Application: holds the app-wide objects (accounts, analytics, countries, user
 * settings, the Guice injector that supplies the AuthManager) and hands them out statically. Each
 * is made on first use; a new Application (a new process, or a new test) starts them afresh.
 */
public class BobsledApp extends Application {
    private static final String TAG = BobsledApp.class.getSimpleName();

    private static BobsledApp sInstance;
    private static AccountManager sAccountManager;
    private static AnalyticsReporter sAnalyticsReporter;
    private static Injector sInjector;
    private static CountryInfoManager sCountryInfoManager;
    private static UserSettings sUserSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (BobsledApp.class) {
            sInstance = this;
            sAccountManager = null;
            sAnalyticsReporter = null;
            sInjector = null;
            sCountryInfoManager = null;
            sUserSettings = null;
        }
        Log.setupInContext(this);
        Log.i(TAG, "Application started");

        // the country list kept from the last load, so countries are known before the server
        // answers again
        String countryList = getUserSettings().getCountryList();
        if (countryList != null) {
            getCountryInfoManager().populateSupportedCountriesFromJson(countryList);
        }

        // the messaging app's parts, started once with the application
        MessagingManager.getInstance().initialize(this);
        PoppersManager.getInstance().init(this);
        RequestManager.getInstance().init(this);
        Analytics.getInstance().initialize(this);
        // Picasso also makes the thumbnails of local videos ("video:" URIs) for the chat lists
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(this).addRequestHandler(new VideoRequestHandler()).build());
        } catch (IllegalStateException alreadySet) {
            // made once per process: an instance that already exists is kept
        }
    }

    /**
     * The application context; null before the Application is created.
     */
    public static Context getContext() {
        BobsledApp app = sInstance;
        return app != null ? app.getApplicationContext() : null;
    }

    public static String getStringRes(int resId) {
        return getContext().getString(resId);
    }

    public static synchronized AccountManager getAccountManager() {
        if (sAccountManager == null) {
            sAccountManager = new AccountManager(getContext());
        }
        return sAccountManager;
    }

    public static synchronized AnalyticsReporter getAnalyticsReporter() {
        if (sAnalyticsReporter == null) {
            sAnalyticsReporter = new AnalyticsReporter();
        }
        return sAnalyticsReporter;
    }

    /**
     * Supplies AuthManager: one HttpAuthManager for the account server named by the string
     * auth_server_url, shared by every caller so its session cookies are kept.
     */
    public static synchronized Injector getInjector() {
        if (sInjector == null) {
            final Uri server = Uri.parse(getStringRes(R.string.auth_server_url));
            sInjector = Guice.createInjector(new AbstractModule() {
                @Override
                protected void configure() {
                    bind(AuthManager.class).toInstance(new HttpAuthManager(server));
                }
            });
        }
        return sInjector;
    }

    public static synchronized CountryInfoManager getCountryInfoManager() {
        if (sCountryInfoManager == null) {
            sCountryInfoManager = new DefaultCountryInfoManager();
        }
        return sCountryInfoManager;
    }

    public static synchronized UserSettings getUserSettings() {
        if (sUserSettings == null) {
            sUserSettings = new UserSettings(getContext());
        }
        return sUserSettings;
    }

    /**
     * Sends this device's push registration id to the server; the first time, asks the push
     * service for one (the answer reaches C2DMReceiver, which sends it on).
     */
    public static void registerAPPIDwithVovoxServer() {
        Context context = getContext();
        String registrationId = C2DMBaseReceiver.getRegistrationId(context);
        if (registrationId != null) {
            C2DMServerCommunication.regisitration(context, registrationId);
        } else {
            C2DMBaseReceiver.register(context, new C2DMReceiver().getSenderId());
        }
    }

    /**
     * Tells the Facebook friend friendId, over Facebook chat, that the user (facebookId) tried to
     * call: the user's missed call message and a link to call back. Sent only when the user chose
     * to always send it. Blocks while the link is made, so it runs off the main thread.
     */
    public static void sendmissedcall(String friendId, String facebookId, String facebookName) {
        if (friendId == null || facebookId == null) {
            Log.w(TAG, "sendmissedcall: no Facebook ids");
            return;
        }
        FacebookAccount fbAccount = getAccountManager().getPrimaryFacebookAccount();
        if (fbAccount == null || !fbAccount.isLoggedIn()
                || !FacebookAccount.PERMISSION_YES.equalsIgnoreCase(fbAccount.getPermission())) {
            Log.i(TAG, "sendmissedcall: the user did not choose to send missed call messages");
            return;
        }
        // the callback link from facebookId to the friend being called
        String link = SDKDelegate.getInstance().api.createMsg();
        String message = fbAccount.getDefaultMessage() + (link != null ? " " + link : "");
        Log.i(TAG, "sendmissedcall: from " + facebookName + " to " + friendId);
        XMPPManager.getInstance().sendSystemChatMessage(MessageFormat.format("-{0}@chat.facebook.com", friendId), message);
    }
}
