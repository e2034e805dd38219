package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.account.AccountManager;
import com.lanrodex.bobsled.activity.ChatActivity;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.util.DBConstants;
import com.obnezo.app.contacts.AddressBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest
{
    /** A call to a phone contact, stored in the history as the calling screen stores it. */
    private static void called(HomeActivity home, long contactId, String number, long time)
    {
        AccountManager accounts = BobsledApp.getAccountManager();
        String account = Long.toString(accounts.getAccountDatabaseId(accounts.getPrimaryPhoneAccount()));
        ContentValues contact = new ContentValues();
        contact.put("uid", Long.toString(contactId));
        contact.put("account_id", account);
        contact.put("name", Long.toString(contactId));
        contact.put("isdeleted", true);
        contact.put("type", 3);
        home.getContentResolver().insert(DBConstants.URI_CONTACTS, contact);
        ContentValues call = new ContentValues();
        call.put("type", 2);
        call.put("uid", Long.toString(contactId));
        call.put("last_mess", number);
        call.put("currenttime", time);
        call.put("account_id", account);
        home.getContentResolver().insert(DBConstants.URI_CONVERSATION, call);
    }

    @Test
    public void theLastConversationsAreListedNewestFirstOpenedAndCleared() throws Exception
    {
        HomeActivity home = SignedIn.home();
        called(home, AddressBook.contactId(AddressBook.add("Amy Adams", "+12025550102")), "+12025550102", 1000L);
        called(home, AddressBook.contactId(AddressBook.add("Zed Zulu", "+12025550101")), "+12025550101", 2000L);
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Conversations");
        final ListView history = (ListView) home.findViewById(R.id.realtabcontent).findViewById(R.id.list);
        SignedIn.until(() -> history.getChildCount() == 2);
        assertEquals("Zed Zulu", ((TextView) history.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Amy Adams", ((TextView) history.getChildAt(1).findViewById(R.id.name)).getText().toString());

        history.performItemClick(history.getChildAt(1), 1, history.getItemIdAtPosition(1));
        Intent chat = SignedIn.awaitIntent();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Amy Adams", ((FriendsData) chat.getSerializableExtra("profileinfo")).name);

        SignedIn.menu(home, R.id.menu_clear);
        final TextView empty = (TextView) history.getEmptyView().findViewById(R.id.empty_text);
        SignedIn.until(() -> history.getCount() == 0
                && empty.getText().toString().equals(home.getString(R.string.last_conversation_list_empty)));
        assertTrue(history.getEmptyView().isShown());
    }
}
