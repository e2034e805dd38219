package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.activity.CallingActivity;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.service.CallingApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialpadCallTest
{
    private static final int[] KEYS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five,
            R.id.six, R.id.seven, R.id.eight, R.id.nine };

    @After
    public void tearDown() throws Exception
    {
        CallingApp.stop();
    }

    private static View dialpad(HomeActivity home)
    {
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Dialpad");
        ShadowLooper.idleMainLooper();
        return home.findViewById(R.id.dial_text).getRootView();
    }

    /** Clears the field (long press on delete), then presses the digit keys. */
    private static void dial(View pad, String digits)
    {
        pad.findViewById(R.id.delete).performLongClick();
        for (char c : digits.toCharArray())
        {
            pad.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private static String field(View pad)
    {
        return ((TextView) pad.findViewById(R.id.dial_text)).getText().toString();
    }

    /** The first call asks for the home country: the user picks the first one, the United States. */
    private static void callPickingHomeCountry(View pad)
    {
        pad.findViewById(R.id.call).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        pad.findViewById(R.id.call).performClick();
    }

    @Test
    public void dialsANumberThatConnectsThenAnEmptyFieldRedialsIt() throws Exception
    {
        HomeActivity home = CallingApp.home();
        View pad = dialpad(home);
        TextView number = (TextView) pad.findViewById(R.id.dial_text);
        assertTrue("the hint shows whole", number.getWidth() > 0 && number.getPaint().measureText(number.getHint().toString())
                <= number.getWidth() - number.getTotalPaddingLeft() - number.getTotalPaddingRight());
        dial(pad, "2025550123");
        callPickingHomeCountry(pad);

        final Activity calling = Screens.next(0);
        assertTrue(calling instanceof CallingActivity);
        assertEquals("+1 202-555-0123", ((TextView) calling.findViewById(R.id.call_name)).getText().toString());
        final TextView status = (TextView) calling.findViewById(R.id.call_state);
        assertTrue(CallingApp.await(() -> "In call".equals(status.getText().toString())));
        calling.findViewById(R.id.call_end).performClick();
        assertTrue(CallingApp.await(() -> !SDKDelegate.getInstance().state.hasActiveVoIPCall()));

        dial(pad, "");
        pad.findViewById(R.id.call).performClick();
        assertEquals("+1 202-555-0123", field(pad));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void refusesToCallWhileSigningInAndEmergencyNumbersAndFlagsNoCountryTheUserMayNotCall() throws Exception
    {
        HomeActivity home = CallingApp.openHome();
        View pad = dialpad(home);
        dial(pad, "2025550123");
        callPickingHomeCountry(pad);
        assertEquals(BobsledApp.getStringRes(R.string.sdk_logging_in_message), CallingApp.alertMessage());
        ShadowDialog.getLatestDialog().dismiss();

        CallingApp.startService();
        assertTrue(CallingApp.await(() -> SDKDelegate.getInstance().state.isLoggedIn()));
        dial(pad, "911");
        pad.findViewById(R.id.call).performClick();
        assertEquals(BobsledApp.getStringRes(R.string.emergencyNumber), CallingApp.alertMessage());
        assertNull(shadowOf(home).getNextStartedActivity());

        // from the US: 011 then Cuba's 53, a country the calling service does not serve
        dial(pad, "0115351234567");
        assertNull(BobsledApp.getUserSettings().getSelectedCountryForDialPad());
        dial(pad, "011442079460958");
        assertEquals("GB", BobsledApp.getUserSettings().getSelectedCountryForDialPad().getId());
    }
}
