package com.lanrodex.bobsled.view.login;

import static com.lanrodex.bobsled.Screens.answerAlert;
import static com.lanrodex.bobsled.Screens.click;
import static com.lanrodex.bobsled.Screens.finished;
import static com.lanrodex.bobsled.Screens.logIn;
import static com.lanrodex.bobsled.Screens.next;
import static com.lanrodex.bobsled.Screens.openLogin;
import static com.lanrodex.bobsled.Screens.string;
import static com.lanrodex.bobsled.Screens.text;
import static com.lanrodex.bobsled.Screens.type;
import static com.lanrodex.bobsled.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.account.Account;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.account.PhoneAccount;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.auth.http.HttpAuthManager;
import com.lanrodex.bobsled.country.CountryInfo;
import com.lanrodex.bobsled.service.CallReceiverService;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AccountServer;
import standin.CallingServers;
import standin.CountriesServer;

/**
 * The calling app's account jobs after sign-in, through the real screens against the stand-in
 * servers: connect an e-mail account, credits, log out, the countries and the home country; then
 * the checks those screens make, with their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest
{
    private static final String EMAIL = "ann@mail.example";
    private static final String PASSWORD = "secret1";

    @Before
    public void servers() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        FacebookStandIn.reset();
    }

    @After
    public void settle() throws Exception
    {
        Screens.settle();
    }

    /** Logs in with the e-mail account made on the server; returns the home screen. */
    private static Activity home() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        return next(logIn(EMAIL, PASSWORD));
    }

    /** Logs in with Facebook, accepting the terms; returns the home screen. */
    private static Activity facebookHome() throws Exception
    {
        Activity login = openLogin();
        click(login, R.id.facebook_login);
        Activity terms = next(login);
        click(terms, R.id.accept);
        finished(terms);
        return next(login);
    }

    /** The account server, asked with a session of its own. */
    private static AuthManager server()
    {
        return new HttpAuthManager(Uri.parse(string(R.string.auth_server_url)));
    }

    /** The sign-ins of the account this e-mail is on, as the account server holds them. */
    private static int signIns(String email) throws Exception
    {
        return server().login(new EmailAuthCredentials(email, PASSWORD)).size();
    }

    /** Menu, Settings, then the entry with this title: the screen it opens. */
    private static Activity setting(Activity home, int title) throws Exception
    {
        SignedIn.menu(home, R.id.settings);
        Activity settings = next(home);
        ListView entries = (ListView) settings.findViewById(R.id.settings_list);
        int entry = -1;
        for (int i = 0; i < entries.getAdapter().getCount(); i++)
        {
            entry = string(title).equals(entries.getAdapter().getItem(i)) ? i : entry;
        }
        assertTrue(string(title) + " offered", shadowOf(entries).performItemClick(entry));
        return next(settings);
    }

    private static boolean shown(Activity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectAnEmailAccountToTheFacebookLogin() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        final Activity settings = setting(facebookHome(), R.string.settings_email_account);
        type(settings, R.id.email, EMAIL);
        type(settings, R.id.password, PASSWORD);
        click(settings, R.id.connect);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shown(settings, R.id.change_password); }
        });
        assertFalse(shown(settings, R.id.connect));
        assertFalse(settings.findViewById(R.id.email).isEnabled());
        EmailAccount account = BobsledApp.getAccountManager().getPrimaryEmailAccount();
        assertTrue(account.isLoggedIn());
        // the server holds both sign-ins on one account now
        assertEquals(2, signIns(EMAIL));

        // the fragment never offers Disconnect ("Do not allow disconnect account yet")
        assertFalse(shown(settings, R.id.disconnect));
    }

    @Test
    public void creditsShowTheBalanceAndOpenThePurchaseAndRatesPages() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        AccountServer.setHomeCountry(EMAIL, "US");
        AccountServer.setBalance(EMAIL, "2.50");
        final Activity credits = setting(next(logIn(EMAIL, PASSWORD)), R.string.settings_credits);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return "250".equals(text(credits, R.id.balance_value)); }
        });
        assertTrue(shown(credits, R.id.balance_info));
        assertTrue(shown(credits, R.id.credits_buy_credits));
        assertFalse(shown(credits, R.id.invalid_region_info));

        click(credits, R.id.credits_buy_credits);
        Intent buy = shadowOf(credits).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(string(R.string.auth_server_url_purchase), buy.getDataString());
        click(credits, R.id.credits_open_call_rates);
        Intent rates = shadowOf(credits).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rates.getAction());
        assertEquals(string(R.string.auth_server_url_rates), rates.getDataString());
        // nothing was bought
        AuthManager server = server();
        server.login(new EmailAuthCredentials(EMAIL, PASSWORD));
        assertEquals("250", server.getBalance(new EmailAuthCredentials(EMAIL, PASSWORD)));
    }

    @Test
    public void logOutFromTheMenu() throws Exception
    {
        Activity home = home();
        SignedIn.menu(home, R.id.logout);
        answerAlert(string(R.string.Dialog_msg_logout), R.id.Positive);
        Activity login = next(home);
        assertTrue(login instanceof LoginActivity);
        assertTrue(home.isFinishing());
        assertEquals(CallReceiverService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        for (Account account : BobsledApp.getAccountManager().getAccounts())
        {
            assertTrue(account.getId().toString(), account instanceof PhoneAccount || !account.isLoggedIn());
        }
        // kept: the next start no longer fills in the password of a logged-in account
        RuntimeEnvironment.getApplication().onCreate();
        Activity again = openLogin();
        assertEquals(EMAIL, text(again, R.id.email));
        assertEquals("", text(again, R.id.password));
    }

    @Test
    public void countriesAreFetchedKeptAndOfferedForTheHomeCountry() throws Exception
    {
        CountriesServer.putCountry(new CountriesServer.Country("NZ", "New Zealand", "64", true, true, false, false));
        Activity home = home();
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Dialpad");
        click(home, R.id.Country_flag);
        ListView offered = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int nz = -1;
        for (int i = 0; i < offered.getAdapter().getCount(); i++)
        {
            nz = "NZ".equals(((CountryInfo) offered.getAdapter().getItem(i)).getId()) ? i : nz;
        }
        assertTrue(shadowOf(offered).performItemClick(nz));
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return "NZ".equals(AccountServer.homeCountry(EMAIL)); }
        });
        assertEquals("NZ", BobsledApp.getUserSettings().getUserHomeCountry().getId());

        // both kept for the next start, before the server is asked again
        CountriesServer.removeCountry("NZ");
        Screens.settle();
        RuntimeEnvironment.getApplication().onCreate();
        assertNotNull(BobsledApp.getCountryInfoManager().getCountryInfoForId("NZ"));
        assertEquals("NZ", BobsledApp.getUserSettings().getUserHomeCountry().getId());
    }

    @Test
    public void connectChecksShowTheirMessages() throws Exception
    {
        AccountServer.addEmailAccount("new@mail.example", PASSWORD, false, true);
        final Activity settings = setting(facebookHome(), R.string.settings_email_account);
        type(settings, R.id.email, "nobody@mail.example");
        type(settings, R.id.password, PASSWORD);
        click(settings, R.id.connect);
        // an unknown address is offered a new account, which opens with the address
        answerAlert(string(R.string.email_notfound_alert_message_with_args, "nobody@mail.example"), R.id.Negative);
        Activity create = next(settings);
        assertTrue(create instanceof CreateAccountActivity);
        assertEquals("nobody@mail.example", text(create, R.id.email));

        // an unconfirmed account is confirmed with its code, then connected
        type(settings, R.id.email, "new@mail.example");
        type(settings, R.id.password, PASSWORD);
        click(settings, R.id.connect);
        answerAlert(string(R.string.account_not_confirmed_message), R.id.Positive);
        Activity confirm = next(settings);
        type(confirm, R.id.code, AccountServer.confirmationCode("new@mail.example"));
        click(confirm, R.id.submit);
        answerAlert(string(R.string.email_confirmation_success), R.id.Positive);
        finished(confirm);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shown(settings, R.id.change_password); }
        });
        assertTrue(BobsledApp.getAccountManager().getPrimaryEmailAccount().isLoggedIn());
    }

    @Test
    public void withoutAHomeCountryCreditsAskForOne() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        final Activity credits = setting(next(logIn(EMAIL, PASSWORD)), R.string.settings_credits);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return "0".equals(text(credits, R.id.balance_value)); }
        });
        assertTrue(shown(credits, R.id.invalid_region_info));
        assertTrue(shown(credits, R.id.no_purchase_region_info));
        assertFalse(shown(credits, R.id.credits_buy_credits));
    }

    @Test
    public void withoutANetworkTheMenuOnlySaysSo() throws Exception
    {
        Activity home = home();
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        SignedIn.menu(home, R.id.logout);
        answerAlert(string(R.string.connectionErrorMsg), R.id.neutral);
        assertFalse(home.isFinishing());
        assertTrue(BobsledApp.getAccountManager().getPrimaryEmailAccount().isLoggedIn());
    }

    @Test
    public void withNoCountriesNoneAreOffered() throws Exception
    {
        for (String id : new String[] {"US", "CA", "GB", "DE", "FR", "MX", "IN", "CU"})
        {
            CountriesServer.removeCountry(id);
        }
        Activity home = home();
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Dialpad");
        click(home, R.id.Country_flag);
        answerAlert(string(R.string.dialpad_button_nocountries_message), R.id.neutral);
        assertEquals(null, AccountServer.homeCountry(EMAIL));
    }
}
