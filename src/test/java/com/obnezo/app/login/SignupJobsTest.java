package com.obnezo.app.login;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.LaunchActivity;
import com.obnezo.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.MessagingServer;
import unnamed.CodeInputGroup;
import unnamed.MessagingManager;

@RunWith(RobolectricTestRunner.class)
public class SignupJobsTest {
    static final String NUMBER = "+358412345678";

    @Test
    public void signUpWithANewNumberTheSmsCodeAndAName() throws Exception {
        Accounts.fresh();
        Screens.start(LaunchActivity.class);
        SignupActivity signup = Accounts.screen(SignupActivity.class);

        signup.findViewById(R.id.country_button).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) signup.getSupportFragmentManager().findFragmentByTag("app_CountryDialogFragment");
        ((EditText) picker.getDialog().findViewById(R.id.filter)).setText("Fin");
        final ListView countries = (ListView) picker.getDialog().findViewById(R.id.listview);
        Accounts.await("the countries filtered", () -> countries.getCount() == 1);
        countries.performItemClick(null, 0, 0);
        assertEquals("(+358)", ((TextView) signup.findViewById(R.id.country_code_text)).getText().toString());
        ((EditText) signup.findViewById(R.id.phonenumber_input)).setText("41 234 5678");
        signup.findViewById(R.id.next_button).performClick();

        SignupSmsActivity sms = Accounts.screen(SignupSmsActivity.class);
        Accounts.receiveSms(NUMBER);
        assertEquals(MessagingServer.lastSmsCode(NUMBER), ((EditText) sms.findViewById(R.id.code0_input)).getText().toString()
                + ((EditText) sms.findViewById(R.id.code1_input)).getText() + ((EditText) sms.findViewById(R.id.code2_input)).getText());
        sms.findViewById(R.id.next_button).performClick();

        SignupProfileActivity profile = Accounts.screen(SignupProfileActivity.class);
        ((EditText) profile.findViewById(R.id.firstname_input)).setText("Zoe");
        ((EditText) profile.findViewById(R.id.lastname_input)).setText("Quinn");
        profile.findViewById(R.id.next_button).performClick();
        Accounts.screen(MainActivity.class);
        assertEquals("Zoe", MessagingServer.profile(MessagingServer.userId(NUMBER)).get("firstname").getAsString());
    }

    @Test
    public void anEmptyOrInvalidNumberAndAWrongOrShortCodeShowTheirMessages() throws Exception {
        Accounts.fresh();
        SignupActivity signup = (SignupActivity) Screens.start(SignupActivity.class);
        signup.findViewById(R.id.next_button).performClick();
        assertEquals("The number +54 is not a valid mobile number.", Accounts.dialog());
        ((EditText) signup.findViewById(R.id.phonenumber_input)).setText("123");
        signup.findViewById(R.id.next_button).performClick();
        assertEquals("The number +54123 is not a valid mobile number.", Accounts.dialog());

        Intent intent = new Intent(signup, SignupSmsActivity.class).putExtra("mobilenumber", NUMBER);
        SignupSmsActivity sms = (SignupSmsActivity) Screens.start(intent);
        Accounts.await("the code sent", () -> MessagingServer.lastSmsCode(NUMBER) != null);
        String wrong = MessagingServer.lastSmsCode(NUMBER).equals("111") ? "222" : "111";
        ((EditText) sms.findViewById(R.id.code0_input)).setText("1");
        sms.findViewById(R.id.next_button).performClick();
        assertEquals("The code is not correct.", Accounts.dialog());
        new CodeInputGroup(sms).setCode(wrong);
        sms.findViewById(R.id.next_button).performClick();
        assertEquals("Sign-up failed. Try again later.", Accounts.dialog());
        assertEquals(null, MessagingServer.userId(NUMBER));
    }

    @Test
    public void aCodeConfirmedWhileTheUserIsInAnotherAppStillLeadsToTheProfile() throws Exception {
        Accounts.fresh();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignupSmsActivity.class).putExtra("mobilenumber", NUMBER);
        ActivityController<SignupSmsActivity> controller = Robolectric.buildActivity(SignupSmsActivity.class, intent).setup();
        SignupSmsActivity sms = controller.get();
        Accounts.await("the code sent", () -> MessagingServer.lastSmsCode(NUMBER) != null);
        new CodeInputGroup(sms).setCode(MessagingServer.lastSmsCode(NUMBER));
        sms.findViewById(R.id.next_button).performClick();

        // the user switches to another app before the server answers, and comes back
        controller.pause();
        int verification = sms.verifyCodeRequestId;
        Accounts.await("the answer", () -> !MessagingManager.getConversationHandler().isRequestPending(verification));
        controller.resume();
        Accounts.screen(SignupProfileActivity.class);
    }
}
