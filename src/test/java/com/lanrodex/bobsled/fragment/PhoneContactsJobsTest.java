package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.activity.PhoneContactInfoActivity;
import com.obnezo.app.contacts.AddressBook;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneContactsJobsTest
{
    /** Friends tab, then its Phone button: the device's contacts. */
    static ListView phoneContacts(HomeActivity home) throws Exception
    {
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Friends");
        SignedIn.idle(100);
        home.findViewById(R.id.phone).performClick();
        SignedIn.idle(100);
        return (ListView) home.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.list);
    }

    static List<String> names(ListView list)
    {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (name != null)
            {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    @Test
    public void theDeviceContactsWithANumberAreListedAndOneOpensWithItsNumbers() throws Exception
    {
        HomeActivity home = SignedIn.home();
        AddressBook.add("Zed Zulu", "+12025550101");
        AddressBook.add("Amy Adams", "+12025550102", "+12025550103");
        AddressBook.add("No Number");
        final ListView list = phoneContacts(home);
        SignedIn.until(() -> names(list).size() == 2);
        assertEquals("[Amy Adams, Zed Zulu]", names(list).toString());

        // "A" section header, then Amy Adams
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        PhoneContactInfoActivity info = (PhoneContactInfoActivity) SignedIn.await(PhoneContactInfoActivity.class);
        assertEquals("Amy Adams", ((TextView) info.findViewById(R.id.contact_Name)).getText().toString());
        assertEquals("+12025550102", ((TextView) info.findViewById(R.id.mobileNumber)).getText().toString());
        assertEquals("+12025550103", ((TextView) info.findViewById(R.id.phoneNumber)).getText().toString());
    }

    @Test
    public void withoutContactsTheListSaysSo() throws Exception
    {
        HomeActivity home = SignedIn.home();
        AddressBook.add("No Number");
        final ListView list = phoneContacts(home);
        final TextView empty = (TextView) list.getEmptyView().findViewById(R.id.empty_text);
        SignedIn.until(() -> empty.getText().toString().equals(home.getString(R.string.phone_contacts_empty)));
        assertTrue(list.getEmptyView().isShown());
    }
}
