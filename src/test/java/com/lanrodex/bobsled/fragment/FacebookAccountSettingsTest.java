package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.facebook.android.FacebookStandIn;
import com.facebook.android.fbutil.FacebookSession;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.account.FacebookAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import standin.CallingServers;

@RunWith(RobolectricTestRunner.class)
public class FacebookAccountSettingsTest
{
    @Before
    public void setUp() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        FacebookStandIn.reset();
        ShadowLog.stream = System.out;
    }

    @Test
    public void missedCallChoiceMessageAndOfflineFriendsAreKept() throws Exception
    {
        Activity settings = FacebookSession.openSettings(FacebookSession.logIn().get());

        settings.findViewById(R.id.missed_call_notification_send_strategy).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settings.findViewById(R.id.missed_call_notification_message).performClick();
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(message).getView()).setText("Call me back");
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settings.findViewById(R.id.show_offline_friends_flag).performClick();
        ShadowLooper.idleMainLooper();

        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        assertEquals(FacebookAccount.PERMISSION_YES, account.getPermission());
        assertEquals("Call me back", account.getDefaultMessage());
        assertFalse(account.areOnlineFriendsVisible());
    }
}
