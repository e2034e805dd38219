package com.lanrodex.bobsled.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.account.EmailAccount;
import com.lanrodex.bobsled.activity.EmailAccountSettingsActivity;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.activity.WebPageActivity;
import com.lanrodex.bobsled.auth.AuthManager;
import com.lanrodex.bobsled.auth.email.EmailAuthCredentials;
import com.lanrodex.bobsled.country.CountryInfo;
import com.lanrodex.bobsled.fragment.AuthValidationFragment;
import com.lanrodex.bobsled.util.DBConstants;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.AccountServer;
import standin.CallingServers;

/**
 * The calling app's sign-in and account jobs, through the real screens against the stand-in
 * account server: log in, create and confirm an account, accept the terms, forgot and change
 * password; then the checks those screens make, with their messages.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest
{
    private static final String EMAIL = "ann@mail.example";
    private static final String PASSWORD = "secret1";

    @Before
    public void servers() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
    }

    private static boolean storedLoggedIn(String email)
    {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DBConstants.URI_ACCOUNTS,
                null, "uid = ? AND logged_in = 1", new String[] {email}, null);
        try
        {
            return c.getCount() == 1;
        }
        finally
        {
            c.close();
        }
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        Activity login = logIn(EMAIL, PASSWORD);
        assertTrue(next(login) instanceof HomeActivity);
        EmailAccount account = (EmailAccount) BobsledApp.getAccountManager().getMasterAccount();
        assertEquals(EMAIL, account.getEmail());
        assertTrue(account.isLoggedIn());
        // kept through BobsledProvider: the next start of the process finds the account logged in
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return storedLoggedIn(EMAIL); }
        });
        RuntimeEnvironment.getApplication().onCreate();
        Activity again = openLogin();
        assertEquals(EMAIL, text(again, R.id.email));
        assertEquals(PASSWORD, text(again, R.id.password));
    }

    @Test
    public void createAccountInAHomeCountryThenConfirmWithTheResentCode() throws Exception
    {
        Activity login = openLogin();
        click(login, R.id.signup);
        final Activity create = next(login);
        // the country list is fetched, then offered
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ((android.widget.AdapterView<?>) create.findViewById(R.id.country)).getAdapter() != null; }
        });
        click(create, R.id.country);
        Activity select = next(create);
        ListView list = (ListView) select.findViewById(R.id.country_list);
        int germany = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if ("DE".equalsIgnoreCase(((CountryInfo) list.getAdapter().getItem(i)).getId()))
            {
                germany = i;
            }
        }
        assertTrue(shadowOf(list).performItemClick(germany));
        finished(select);
        type(create, R.id.email, EMAIL);
        type(create, R.id.password, PASSWORD);
        click(create, R.id.submit);
        finished(create);
        assertEquals("DE", AccountServer.homeCountry(EMAIL));

        Activity confirm = next(login);
        assertEquals(EMAIL, text(confirm, R.id.confirm_intro_part2));
        click(confirm, R.id.resend);
        answerAlert(string(R.string.email_was_resent_message, EMAIL), R.id.Positive);
        assertEquals(2, AccountServer.mails().size());
        type(confirm, R.id.code, AccountServer.confirmationCode(EMAIL));
        click(confirm, R.id.submit);
        answerAlert(string(R.string.email_confirmation_success), R.id.Positive);
        finished(confirm);
        // the login goes on with the new account: the terms first
        Activity terms = next(login);
        assertTrue(terms instanceof WebPageActivity);
        click(terms, R.id.accept);
        finished(terms);
        assertTrue(next(login) instanceof HomeActivity);
        assertTrue(BobsledApp.getAccountManager().getMasterAccount().isLoggedIn());
    }

    @Test
    public void aCodeResentBeforeTheScreenTurnsStillConfirms() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, false, true);
        final Activity login = logIn(EMAIL, PASSWORD);
        answerAlert(string(R.string.account_not_confirmed_message), R.id.Positive);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return shadowOf(login).peekNextStartedActivity() != null; }
        });
        ActivityController<ConfirmAccountActivity> turning = Robolectric.buildActivity(ConfirmAccountActivity.class,
                shadowOf(login).getNextStartedActivity()).setup();
        click(turning.get(), R.id.resend);
        answerAlert(string(R.string.email_was_resent_message, EMAIL), R.id.Positive);
        // the device is turned: the screen is made anew from its saved state
        turning.recreate();
        Activity confirm = turning.get();
        type(confirm, R.id.code, AccountServer.confirmationCode(EMAIL));
        click(confirm, R.id.submit);
        answerAlert(string(R.string.email_confirmation_success), R.id.Positive);
        assertTrue(confirm.isFinishing());
    }

    @Test
    public void acceptTheTermsWhenTheServerAsks() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, false);
        Activity login = logIn(EMAIL, PASSWORD);
        Activity terms = next(login);
        assertTrue(terms instanceof WebPageActivity);
        assertEquals(View.VISIBLE, terms.findViewById(R.id.decline).getVisibility());
        click(terms, R.id.accept);
        finished(terms);
        assertTrue(next(login) instanceof HomeActivity);
    }

    @Test
    public void forgotPasswordMailsOneToLogInWith() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        Activity login = openLogin();
        type(login, R.id.email, EMAIL);
        click(login, R.id.forgot_password);
        Activity forgot = next(login);
        assertEquals(EMAIL, text(forgot, R.id.email));
        click(forgot, R.id.submit);
        answerAlert(string(R.string.password_reset_sent_alert_message), R.id.Positive);
        finished(forgot);
        assertEquals(EMAIL, text(login, R.id.email));
        type(login, R.id.password, AccountServer.temporaryPassword(EMAIL));
        click(login, R.id.login);
        assertTrue(next(login) instanceof HomeActivity);
    }

    @Test
    public void changePasswordFromTheEmailAccountSettings() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        next(logIn(EMAIL, PASSWORD));
        EmailAccount account = (EmailAccount) BobsledApp.getAccountManager().getMasterAccount();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailAccountSettingsActivity.class);
        intent.putExtra(EmailAccountSettingsActivity.EXTRA_ACCOUNT_ID, account.getId());
        Activity settings = Screens.start(intent);
        click(settings, R.id.change_password);
        Activity change = next(settings);
        assertEquals(EMAIL, text(change, R.id.email));
        type(change, R.id.password, "another2");
        type(change, R.id.password_confirm, "another2");
        click(change, R.id.submit);
        answerAlert(string(R.string.password_changed_alert_message), R.id.Positive);
        assertTrue(change.isFinishing());
        assertEquals("another2", account.getPassword());
        AuthManager server = BobsledApp.getInjector().getInstance(AuthManager.class);
        assertFalse(server.login(new EmailAuthCredentials(EMAIL, "another2")).isEmpty());
    }

    @Test
    public void loginChecksShowTheirMessages() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        AccountServer.addEmailAccount("new@mail.example", PASSWORD, false, false);
        Activity login = logIn("", PASSWORD);
        answerAlert(string(R.string.email_empty_alert_message), R.id.Positive);
        type(login, R.id.email, "ann@");
        click(login, R.id.login);
        answerAlert(string(R.string.email_invalid_alert_message), R.id.Positive);
        type(login, R.id.email, EMAIL);
        type(login, R.id.password, "");
        click(login, R.id.login);
        answerAlert(string(R.string.password_empty_alert_message), R.id.Positive);
        type(login, R.id.password, "abc");
        click(login, R.id.login);
        answerAlert(string(R.string.password_short_alert_message, AuthValidationFragment.MIN_PASSWORD_LEN), R.id.Positive);
        type(login, R.id.password, "wrong-one");
        click(login, R.id.login);
        answerAlert(string(R.string.authorization_failed_alert_message), R.id.Positive);
        type(login, R.id.email, "nobody@mail.example");
        click(login, R.id.login);
        answerAlert(string(R.string.email_notfound_alert_message_with_args, "nobody@mail.example"), R.id.Positive);
        // an unconfirmed account is sent to confirm its code
        type(login, R.id.email, "new@mail.example");
        type(login, R.id.password, PASSWORD);
        click(login, R.id.login);
        answerAlert(string(R.string.account_not_confirmed_message), R.id.Positive);
        assertTrue(next(login) instanceof ConfirmAccountActivity);
        assertNotNull(BobsledApp.getAccountManager().getMasterAccount());
        assertFalse(BobsledApp.getAccountManager().getMasterAccount().isLoggedIn());
    }

    @Test
    public void accountCreationChecksShowTheirMessages() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, true);
        Activity login = openLogin();
        click(login, R.id.signup);
        final Activity create = next(login);
        // the country list is fetched, then the fallback country chosen
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ((android.widget.AdapterView<?>) create.findViewById(R.id.country)).getAdapter() != null; }
        });
        type(create, R.id.email, EMAIL);
        type(create, R.id.password, PASSWORD);
        click(create, R.id.submit);
        answerAlert(string(R.string.email_taken_message), R.id.Positive);
        type(create, R.id.email, "bob@mail.example");
        click(create, R.id.submit);
        finished(create);
        Activity confirm = next(login);
        click(confirm, R.id.submit);
        answerAlert(string(R.string.confirmation_code_empty_message), R.id.Positive);
        type(confirm, R.id.code, "1234");
        click(confirm, R.id.submit);
        answerAlert(string(R.string.confirmation_code_too_short_message, ConfirmAccountActivity.CONFIRMATION_CODE_LEN),
                R.id.Positive);
        type(confirm, R.id.code, "00000");
        click(confirm, R.id.submit);
        answerAlert(string(R.string.confirmation_code_mismatched_message), R.id.Positive);
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void declinedTermsBringBackTheLoginScreen() throws Exception
    {
        AccountServer.addEmailAccount(EMAIL, PASSWORD, true, false);
        Activity login = logIn(EMAIL, PASSWORD);
        Activity terms = next(login);
        click(terms, R.id.decline);
        finished(terms);
        assertTrue(login.isFinishing());
        Activity again = next(login);
        assertTrue(again instanceof LoginActivity);
        assertFalse(BobsledApp.getAccountManager().getMasterAccount() != null
                && BobsledApp.getAccountManager().getMasterAccount().isLoggedIn());
    }

    @Test
    public void passwordChecksShowTheirMessages() throws Exception
    {
        Activity login = openLogin();
        type(login, R.id.email, "nobody@mail.example");
        click(login, R.id.forgot_password);
        Activity forgot = next(login);
        click(forgot, R.id.submit);
        // an unknown address is offered a new account, which opens with the address
        answerAlert(string(R.string.email_notfound_alert_message_with_args, "nobody@mail.example"), R.id.Negative);
        finished(forgot);
        Activity create = next(login);
        assertTrue(create instanceof CreateAccountActivity);
        assertEquals("nobody@mail.example", text(create, R.id.email));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class);
        intent.putExtra(ChangePasswordActivity.EXTRA_EMAIL, EMAIL);
        Activity change = Screens.start(intent);
        type(change, R.id.password, "another2");
        type(change, R.id.password_confirm, "another3");
        click(change, R.id.submit);
        answerAlert(string(R.string.password_confirmation_mismatched_alert_message), R.id.Positive);
    }
}
