package com.obnezo.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.LaunchActivity;
import com.obnezo.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.MessagingServer;
import unnamed.CodeInputGroup;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    static final String NUMBER = "+358412345678";

    @Test
    public void logInWithThePasswordThenANewStartGoesStraightToTheMainScreen() throws Exception {
        Accounts.fresh();
        MessagingServer.createUser(NUMBER, "secret", "Ann", "Lee");
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimCountryIso("fi");
        Screens.start(LaunchActivity.class);
        SignupActivity signup = Accounts.screen(SignupActivity.class);
        ((EditText) signup.findViewById(R.id.phonenumber_input)).setText("041 2345678");
        signup.findViewById(R.id.next_button).performClick();

        LoginActivity login = Accounts.screen(LoginActivity.class);
        assertEquals(NUMBER, ((TextView) login.findViewById(R.id.phonenumber_input)).getText().toString());
        ((EditText) login.findViewById(R.id.password_input)).setText("secret");
        login.findViewById(R.id.next_button).performClick();
        Accounts.screen(MainActivity.class);

        Screens.start(LaunchActivity.class);
        Accounts.screen(MainActivity.class);
    }

    @Test
    public void aShortOrWrongPasswordShowsItsMessage() throws Exception {
        Accounts.fresh();
        MessagingServer.createUser(NUMBER, "secret", "Ann", "Lee");
        LoginActivity login = (LoginActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("mobilenumber", NUMBER));
        EditText password = (EditText) login.findViewById(R.id.password_input);
        password.setText("ab");
        login.findViewById(R.id.next_button).performClick();
        assertEquals("Enter your password.", Accounts.dialog());
        password.setText("wrong");
        login.findViewById(R.id.next_button).performClick();
        assertEquals("Login failed. Check your number and password and try again.", Accounts.dialog());
        assertEquals("", password.getText().toString());
    }

    @Test
    public void resetThePasswordWithTheSmsCodeAndResend() throws Exception {
        Accounts.fresh();
        MessagingServer.createUser(NUMBER, "secret", "Ann", "Lee");
        LoginActivity login = (LoginActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("mobilenumber", NUMBER));
        login.findViewById(R.id.need_password_button).performClick();

        ResetPasswordActivity reset = Accounts.screen(ResetPasswordActivity.class);
        ((EditText) reset.findViewById(R.id.password1_input)).setText("newpass");
        ((EditText) reset.findViewById(R.id.password2_input)).setText("newpass");
        reset.findViewById(R.id.next_button).performClick();

        ResetPasswordSmsActivity sms = Accounts.screen(ResetPasswordSmsActivity.class);
        Accounts.receiveSms(NUMBER);
        assertEquals(MessagingServer.lastSmsCode(NUMBER), new CodeInputGroup(sms).getCode());
        sms.findViewById(R.id.resend_code_button).performClick();
        Accounts.await("the resend toast", () -> "A new code was sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, MessagingServer.smsTo(NUMBER).size());
        sms.findViewById(R.id.next_button).performClick();
        Accounts.screen(MainActivity.class);
        assertTrue(MessagingServer.hasPassword(NUMBER, "newpass"));
    }

    @Test
    public void aShortOrDifferingNewPasswordAndAWrongCodeShowTheirMessages() throws Exception {
        Accounts.fresh();
        MessagingServer.createUser(NUMBER, "secret", "Ann", "Lee");
        ResetPasswordActivity reset = (ResetPasswordActivity) Screens.start(new Intent(RuntimeEnvironment.getApplication(),
                ResetPasswordActivity.class).putExtra("mobilenumber", NUMBER));
        ((EditText) reset.findViewById(R.id.password1_input)).setText("ab");
        ((EditText) reset.findViewById(R.id.password2_input)).setText("ab");
        reset.findViewById(R.id.next_button).performClick();
        assertEquals("The password is too short.", Accounts.dialog());
        ((EditText) reset.findViewById(R.id.password1_input)).setText("newpass");
        ((EditText) reset.findViewById(R.id.password2_input)).setText("newpas");
        reset.findViewById(R.id.next_button).performClick();
        assertEquals("The passwords do not match.", Accounts.dialog());

        ResetPasswordSmsActivity sms = (ResetPasswordSmsActivity) Screens.start(new Intent(reset, ResetPasswordSmsActivity.class)
                .putExtra("mobilenumber", NUMBER).putExtra("password", "newpass"));
        Accounts.await("the code sent", () -> MessagingServer.lastSmsCode(NUMBER) != null);
        new CodeInputGroup(sms).setCode(MessagingServer.lastSmsCode(NUMBER).equals("111") ? "222" : "111");
        sms.findViewById(R.id.next_button).performClick();
        assertEquals("The password could not be changed. Try again later.", Accounts.dialog());
        assertTrue(MessagingServer.hasPassword(NUMBER, "secret"));
    }
}
