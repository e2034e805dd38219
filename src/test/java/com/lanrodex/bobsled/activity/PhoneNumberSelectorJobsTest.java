package com.lanrodex.bobsled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.SignedIn;
import com.obnezo.app.contacts.AddressBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberSelectorJobsTest
{
    /** The dialpad's Contacts button: the number picker, with the device's contacts listed. */
    private static PhoneNumberSelectorActivity picker(HomeActivity home, Intent[] request) throws Exception
    {
        home.findViewById(R.id.contacts).performClick();
        request[0] = SignedIn.awaitIntent();
        assertEquals(PhoneNumberSelectorActivity.class.getName(), request[0].getComponent().getClassName());
        PhoneNumberSelectorActivity picker = (PhoneNumberSelectorActivity) Screens.start(request[0]);
        final ListView list = (ListView) picker.findViewById(R.id.list);
        SignedIn.until(() -> list.getChildCount() == 2);
        return picker;
    }

    /** Taps the row of a contact (rows: Amy Adams, Zed Zulu). */
    private static void tap(PhoneNumberSelectorActivity picker, int position)
    {
        ListView list = (ListView) picker.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    /** Hands the picker's result back to the home screen, as the system does when it finishes. */
    private static String dialed(HomeActivity home, PhoneNumberSelectorActivity picker, Intent request)
    {
        assertTrue(picker.isFinishing());
        shadowOf(home).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return ((TextView) home.findViewById(R.id.dial_text)).getText().toString().replaceAll("[^0-9]", "");
    }

    @Test
    public void aContactsNumberIsPickedForTheDialpad() throws Exception
    {
        HomeActivity home = SignedIn.home();
        AddressBook.add("Zed Zulu", "+12025550101");
        AddressBook.add("Amy Adams", "+12025550102");
        Intent[] request = new Intent[1];
        PhoneNumberSelectorActivity picker = picker(home, request);

        // without a home country the country is asked for first
        tap(picker, 0);
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(countries.isShowing());
        countries.getListView().performItemClick(null, 0, 0);
        tap(picker, 0);
        assertEquals("12025550102", dialed(home, picker, request[0]));
    }

    @Test
    public void aContactWithSeveralNumbersOffersThemToChooseFrom() throws Exception
    {
        HomeActivity home = SignedIn.home();
        AddressBook.add("Zed Zulu", "+12025550101", "+12025550109");
        AddressBook.add("Amy Adams", "+12025550102");
        Intent[] request = new Intent[1];
        PhoneNumberSelectorActivity picker = picker(home, request);
        tap(picker, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);

        tap(picker, 1);
        AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(numbers.isShowing());
        assertEquals(2, numbers.getListView().getAdapter().getCount());
        numbers.getListView().performItemClick(null, 1, 1);
        assertEquals("12025550109", dialed(home, picker, request[0]));
    }
}
