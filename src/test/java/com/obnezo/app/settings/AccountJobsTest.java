package com.obnezo.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.lanrodex.bobsled.R;
import com.obnezo.app.LaunchActivity;
import com.obnezo.app.MainActivity;
import com.obnezo.app.login.Accounts;
import com.obnezo.app.login.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MessagingServer;
import unnamed.UserService;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final String NUMBER = "+358412345678";

    static MainActivity signIn() throws Exception {
        Accounts.fresh();
        MessagingServer.createUser(NUMBER, "secret", "Ann", "Lee");
        return Accounts.signIn(NUMBER, "secret");
    }

    static SharedPreferences sdkPreferences() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences("idtm_" + app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void changeThePassword() throws Exception {
        Accounts.moreTab(signIn()).findViewById(R.id.change_password_button).performClick();
        ChangePasswordActivity change = Accounts.screen(ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.passwordcurrent)).setText("secret");
        ((EditText) change.findViewById(R.id.password1_input)).setText("newpass");
        ((EditText) change.findViewById(R.id.password2_input)).setText("newpass");
        change.findViewById(R.id.action_button).performClick();
        Accounts.await("the password saved", change::isFinishing);
        assertEquals("Password saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(MessagingServer.hasPassword(NUMBER, "newpass"));
    }

    @Test
    public void aShortOrDifferingNewPasswordShowsItsMessage() throws Exception {
        Accounts.moreTab(signIn()).findViewById(R.id.change_password_button).performClick();
        ChangePasswordActivity change = Accounts.screen(ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.password1_input)).setText("ab");
        change.findViewById(R.id.action_button).performClick();
        assertEquals("The password is too short.", Accounts.dialog());
        ((EditText) change.findViewById(R.id.password1_input)).setText("newpass");
        ((EditText) change.findViewById(R.id.password2_input)).setText("newpas");
        change.findViewById(R.id.action_button).performClick();
        assertEquals("The passwords do not match.", Accounts.dialog());
        assertTrue(MessagingServer.hasPassword(NUMBER, "secret"));
    }

    @Test
    public void logOutReturnsToSignUp() throws Exception {
        Accounts.moreTab(signIn()).findViewById(R.id.logout_button).performClick();
        Accounts.screen(LaunchActivity.class);
        Accounts.screen(SignupActivity.class);
        assertNull(sdkPreferences().getString("oauthsessiontoken", null));
    }

    @Test
    public void deleteTheAccountReturnsToSignUpWithNothingStored() throws Exception {
        MainActivity main = signIn();
        // the service's first contacts refresh, started by the sign-in, is over (it stores its time)
        Accounts.await("the first contacts refresh", () -> sdkPreferences().contains("contactsrefreshedtime"));
        Accounts.moreTab(main).findViewById(R.id.delete_account_button).performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Accounts.screen(LaunchActivity.class);
        Accounts.screen(SignupActivity.class);
        assertTrue(sdkPreferences().getAll().toString(), sdkPreferences().getAll().isEmpty());
        assertNull(UserService.getCurrentUser());
        assertFalse(MessagingServer.hasPassword(NUMBER, "secret"));
    }
}
