package com.obnezo.app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.LaunchActivity;
import com.obnezo.app.MainActivity;
import com.obnezo.app.MainJobsTest;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.conversations.CreateConversationActivity;
import com.obnezo.sdk.data.Contact;
import com.obnezo.app.MainUsers;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    @Test
    public void theContactsListShowsTheAddressBookWithDeliveryAndFollowsItsChanges() throws Exception {
        MainUsers.serve();
        AddressBook.install();
        AddressBook.add("Dan Cole", "+14155550109");
        AddressBook.add("Bob Ray", MainUsers.BOB);
        MainActivity main = MainUsers.signIn();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(1).performClick();
        View page = contactsPage(main);
        ListView list = (ListView) page.findViewById(android.R.id.list);
        MainUsers.awaitValue("Bob Ray badge|Dan Cole badge", () -> rows(list));

        AddressBook.add("Eve Park", "+14155550110");
        MainUsers.awaitValue("Bob Ray badge|Dan Cole badge|Eve Park badge", () -> rows(list));

        ((EditText) page.findViewById(R.id.search_edit)).setText("eve");
        MainUsers.awaitValue("Eve Park badge", () -> rows(list));
        ((EditText) page.findViewById(R.id.search_edit)).setText("+14155559999");
        MainUsers.await("no one found", () -> list.getAdapter().getCount() == 0);
        page.findViewById(R.id.add_this_contact).performClick();
        Intent insert = MainUsers.awaitStarted(Intent.ACTION_INSERT);
        assertEquals("vnd.android.cursor.dir/raw_contact|+14155559999",
                insert.getType() + "|" + insert.getStringExtra("phone"));
    }

    @Test
    public void aContactIsCalledMailedVisitedEditedAndChattedWith() throws Exception {
        MainUsers.serve();
        AddressBook.install();
        String bob = AddressBook.add("Bob Ray", MainUsers.BOB);
        AddressBook.addField(bob, Email.CONTENT_ITEM_TYPE, "bob@mail.example");
        AddressBook.addField(bob, Website.CONTENT_ITEM_TYPE, "bob.example");
        ContactActivity contact = openContact(MainUsers.signIn(), "Bob Ray badge");
        View screen = contact.getWindow().getDecorView();
        MainUsers.awaitValue("Mobile +14155550102|Email Home bob@mail.example|Web page bob.example", () -> fields(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_chat).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.button_invite).getVisibility());

        ViewGroup fields = (ViewGroup) screen.findViewById(R.id.field_layout);
        fields.getChildAt(0).findViewById(R.id.button).performClick();
        assertEquals("tel:+14155550102", MainUsers.awaitStarted(Intent.ACTION_DIAL).getDataString());
        fields.getChildAt(1).findViewById(R.id.button).performClick();
        assertEquals("mailto:bob@mail.example", MainUsers.awaitStarted(Intent.ACTION_SENDTO).getDataString());
        fields.getChildAt(2).findViewById(R.id.button).performClick();
        assertEquals("http://bob.example", MainUsers.awaitStarted(Intent.ACTION_VIEW).getDataString());
        screen.findViewById(R.id.action_button).performClick();
        assertEquals("content://com.android.contacts/contacts/lookup/" + bob + "/0",
                MainUsers.awaitStarted(Intent.ACTION_EDIT).getDataString());

        screen.findViewById(R.id.button_chat).performClick();
        Intent create = MainUsers.awaitStarted(CreateConversationActivity.class.getName());
        Activity creating = Screens.start(create);
        MainUsers.await("the chat made", creating::isFinishing);
        shadowOf(contact).receiveResult(create, shadowOf(creating).getResultCode(), shadowOf(creating).getResultIntent());
        Intent chat = MainUsers.awaitStarted(ChatActivity.class.getName());
        assertEquals(MessagingServer.conversationIds(MainUsers.ann), Arrays.asList(chat.getStringExtra("convid")));
        assertTrue(contact.isFinishing());
    }

    @Test
    public void aChatThatCouldNotBeMadeIsNotAskedForAgainWhenTheScreenTurns() throws Exception {
        MainUsers.serve();
        AddressBook.install();
        AddressBook.add("Bob Ray", MainUsers.BOB);
        ContactActivity contact = openContact(MainUsers.signIn(), "Bob Ray badge");
        MessagingServer.setFailing("POST", "conversations");
        contact.findViewById(R.id.button_chat).performClick();
        ActivityController<CreateConversationActivity> creating = Robolectric.buildActivity(CreateConversationActivity.class,
                MainUsers.awaitStarted(CreateConversationActivity.class.getName())).setup();
        MainUsers.await("the failure told", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // the device is turned while the failure is shown
        creating.recreate();
        assertTrue(creating.get().isFinishing());
    }

    @Test
    public void annBlocksAndUnblocksAContact() throws Exception {
        MainUsers.serve();
        AddressBook.install();
        AddressBook.add("Bob Ray", MainUsers.BOB);
        MessagingServer.createConversation(MainUsers.bob, "Trip", MainUsers.ANN);
        ContactActivity contact = openContact(MainUsers.signIn(), "Bob Ray badge");
        View screen = contact.getWindow().getDecorView();
        MainUsers.await("the block button", () -> screen.findViewById(R.id.block_contact).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.block_contact).performClick();
        assertEquals(contact.getString(R.string.app_dialog_block_contact), MainJobsTest.confirm());
        MainUsers.await("the unblock button", () -> screen.findViewById(R.id.unblock_contact).getVisibility() == View.VISIBLE);
        assertEquals("Contact blocked.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainUsers.bob, blocked(MainUsers.ann));
        screen.findViewById(R.id.unblock_contact).performClick();
        assertEquals(contact.getString(R.string.app_dialog_unblock_contact), MainJobsTest.confirm());
        MainUsers.await("the block button again", () -> screen.findViewById(R.id.block_contact).getVisibility() == View.VISIBLE);
        assertEquals("Contact unblocked.", ShadowToast.getTextOfLatestToast());
        assertEquals("", blocked(MainUsers.ann));
    }

    @Test
    public void aContactWhoBlockedAnnIsOfferedAnInvitationBySmsInsteadOfAChat() throws Exception {
        MainUsers.serve();
        AddressBook.install();
        AddressBook.add("Bob Ray", MainUsers.BOB);
        MessagingServer.block(MainUsers.bob, MainUsers.ann);
        ContactActivity contact = openContact(MainUsers.signIn(), "Bob Ray invite");
        View screen = contact.getWindow().getDecorView();
        MainUsers.await("the invite button", () -> screen.findViewById(R.id.button_invite).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.button_chat).getVisibility());
        screen.findViewById(R.id.button_invite).performClick();
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(contact).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        screen.findViewById(R.id.button_invite).performClick();
        assertEquals(contact.getString(R.string.app_dialog_invite_message), MainJobsTest.confirm());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(MainUsers.BOB + "|Ann Lee invites you to chat. Install the messaging app to send messages.",
                sms.getDestinationAddress() + "|" + sms.getText());
    }

    @Test
    public void aMessagingUsersProfileOpensFromTheChatsSearchToCallChatAndBlock() throws Exception {
        MainUsers.serve();
        MessagingServer.createConversation(MainUsers.bob, "Trip", MainUsers.ANN);
        MainActivity main = MainUsers.signIn();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.filtered_list);
        MainUsers.await("the group listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        ((EditText) ((View) list.getParent().getParent()).findViewById(R.id.search_edit)).setText("bob");
        MainUsers.awaitValue("Bob Ray|Trip", () -> titles(list));
        list.getWrappedList().performItemClick(null, 0, 0);
        ContactProfileActivity profile = (ContactProfileActivity) MainUsers.awaitScreen(ContactProfileActivity.class);
        View mobile = profile.findViewById(R.id.field_layout);
        MainUsers.awaitValue("Mobile " + MainUsers.BOB, () -> ((TextView) mobile.findViewById(R.id.label)).getText()
                + " " + ((TextView) mobile.findViewById(R.id.value)).getText());
        assertEquals("Bob Ray", profile.getSupportActionBar().getTitle());

        mobile.findViewById(R.id.button).performClick();
        assertEquals("tel:" + MainUsers.BOB, MainUsers.awaitStarted(Intent.ACTION_DIAL).getDataString());
        profile.findViewById(R.id.button_chat).performClick();
        Intent create = MainUsers.awaitStarted(CreateConversationActivity.class.getName());
        assertEquals(MainUsers.BOB, ((Contact) create.getParcelableArrayListExtra("contacts").get(0)).mobileNumber);
        profile.findViewById(R.id.block_contact).performClick();
        assertEquals(profile.getString(R.string.app_dialog_block_contact), MainJobsTest.confirm());
        MainUsers.await("the unblock button", () -> profile.findViewById(R.id.unblock_contact).getVisibility() == View.VISIBLE);
        assertEquals(MainUsers.bob, blocked(MainUsers.ann));
    }

    @Test
    public void aContactAddedInTheSystemScreenOpensAndOneWithoutANumberIsReportedMissing() throws Exception {
        MainUsers.serve();
        AddressBook.install();
        MainUsers.signIn();
        Screens.start(LaunchActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                MainUsers.awaitStarted(MainActivity.class.getName())).setup();
        MainActivity main = controller.get();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(1).performClick();
        MainUsers.await("the contacts page", () -> main.findViewById(R.id.button_new_contact) != null);
        main.findViewById(R.id.button_new_contact).performClick();
        Intent insert = MainUsers.awaitStarted(Intent.ACTION_INSERT);
        assertEquals("vnd.android.cursor.dir/raw_contact|null", insert.getType() + "|" + insert.getStringExtra("phone"));
        saved(controller, insert, AddressBook.add("Fay Lin", "+14155550111"));
        ContactActivity fay = (ContactActivity) MainUsers.awaitScreen(ContactActivity.class);
        MainUsers.awaitValue("Fay Lin", () -> String.valueOf(fay.getSupportActionBar().getTitle()));

        main.findViewById(R.id.button_new_contact).performClick();
        saved(controller, MainUsers.awaitStarted(Intent.ACTION_INSERT), AddressBook.add("Gil Moss"));
        MainUsers.await("the missing contact reported", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("The contact could not be found.", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
    }

    /** The system's contacts screen saved the contact of the lookup key and the app comes back to the front. */
    static void saved(ActivityController<MainActivity> main, Intent insert, String lookupKey) {
        main.pause();
        Uri contact = Uri.parse("content://com.android.contacts/contacts/lookup/" + lookupKey + "/"
                + lookupKey.substring("lookup".length()));
        shadowOf(main.get()).receiveResult(insert, Activity.RESULT_OK, new Intent().setData(contact));
        main.resume();
    }

    @Test
    public void aProfileThatCannotBeLoadedSaysSoAndCloses() throws Exception {
        MainUsers.serve();
        MainUsers.signIn();
        Activity profile = Screens.start(ContactProfileActivity.createIntent(RuntimeEnvironment.getApplication(), "Nobody", "no-such-user"));
        MainUsers.await("the profile closed", profile::isFinishing);
        assertEquals("The contact could not be loaded.", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the contacts tab and, once the row reads as given, the contact of that row. */
    static ContactActivity openContact(MainActivity main, String row) throws Exception {
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(1).performClick();
        ListView list = (ListView) contactsPage(main).findViewById(android.R.id.list);
        MainUsers.awaitValue(row, () -> rows(list));
        list.performItemClick(null, 0, 0);
        return (ContactActivity) MainUsers.awaitScreen(ContactActivity.class);
    }

    /** The contact's rows as the user reads them: label and value. */
    static String fields(View screen) {
        ViewGroup layout = (ViewGroup) screen.findViewById(R.id.field_layout);
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View field = layout.getChildAt(i);
            fields.append(i > 0 ? "|" : "").append(((TextView) field.findViewById(R.id.label)).getText())
                    .append(' ').append(((TextView) field.findViewById(R.id.value)).getText());
        }
        return fields.toString();
    }

    static String titles(StickyListHeadersListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list.getWrappedList());
            titles.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.title)).getText());
        }
        return titles.toString();
    }

    /** The users that a user has blocked, as the server keeps them. */
    static String blocked(String userId) throws Exception {
        java.net.HttpURLConnection get = (java.net.HttpURLConnection)
                new java.net.URL(MessagingServer.BASE_URL + "profile/blocked").openConnection();
        get.setRequestProperty("Authorization", "Bearer " + MessagingServer.tokenFor(userId));
        try (java.io.InputStream in = get.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).replaceAll("[\\[\\]\"]", "");
        }
    }

    static View contactsPage(MainActivity main) {
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof unnamed.ContactsFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no contacts page");
    }

    /** The rows as the user reads them: name, then "badge" or "invite". */
    static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(row.findViewById(R.id.badge).getVisibility() == View.VISIBLE ? " badge" : " invite");
        }
        return rows.toString();
    }
}
