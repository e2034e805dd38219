package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.activity.CallingActivity;
import com.lanrodex.bobsled.activity.ChatActivity;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.activity.PhoneContactInfoActivity;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.bobsled.service.CallReceiverService;
import com.lanrodex.bobsled.view.VoiceMessage;
import com.obnezo.app.contacts.AddressBook;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactActionJobsTest
{
    /** The phone contacts list showing Amy Adams (row 1, under the "A" header). */
    static ListView amyListed(HomeActivity home) throws Exception
    {
        AddressBook.add("Amy Adams", "+12025550102");
        final ListView list = PhoneContactsJobsTest.phoneContacts(home);
        SignedIn.until(() -> PhoneContactsJobsTest.names(list).size() == 1);
        return list;
    }

    /** Long-press on a row: the context menu dialog. */
    static Dialog contextMenu(ListView list, int position)
    {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        return ShadowDialog.getLatestDialog();
    }

    static List<String> items(Dialog menu)
    {
        ListView items = (ListView) menu.findViewById(R.id.context_list);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
        {
            View row = items.getAdapter().getView(i, null, items);
            texts.add(findText(row));
        }
        return texts;
    }

    static void pick(Dialog menu, String text)
    {
        ListView items = (ListView) menu.findViewById(R.id.context_list);
        int position = items(menu).indexOf(text);
        assertTrue(text + " in the menu", position >= 0);
        items.performItemClick(null, position, position);
    }

    static String findText(View view)
    {
        if (view instanceof TextView)
        {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                String text = findText(((ViewGroup) view).getChildAt(i));
                if (text != null)
                {
                    return text;
                }
            }
        }
        return null;
    }

    @Test
    public void theQuickActionOfAPhoneContactOffersItsActionsAndOpensTheProfile() throws Exception
    {
        HomeActivity home = SignedIn.home();
        ListView list = amyListed(home);
        list.getChildAt(1).findViewById(R.id.avatar).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup track = (ViewGroup) popup.getContentView().findViewById(R.id.tracks);
        // call, voice message, profile, favourite, invite, chat: a phone contact has no voice
        // message, invite or chat
        int[] shown = { View.VISIBLE, View.GONE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE };
        for (int i = 0; i < shown.length; i++)
        {
            assertEquals("item " + i, shown[i], track.getChildAt(i).getVisibility());
        }

        track.getChildAt(2).performClick();
        PhoneContactInfoActivity profile = (PhoneContactInfoActivity) SignedIn.await(PhoneContactInfoActivity.class);
        assertEquals("Amy Adams", ((TextView) profile.findViewById(R.id.contact_Name)).getText().toString());
        assertTrue(!popup.isShowing());
    }

    @Test
    public void theContextMenuAddsAPhoneContactToTheFavorites() throws Exception
    {
        HomeActivity home = SignedIn.home();
        ListView list = amyListed(home);
        Dialog menu = contextMenu(list, 1);
        assertEquals("Amy Adams", ((TextView) menu.findViewById(R.id.context_title_text)).getText().toString());
        assertEquals("[Call, Profile, Add to Favorites]", items(menu).toString());
        pick(menu, "Add to Favorites");
        assertTrue(!menu.isShowing());

        assertEquals("[Call, Profile, Remove from Favorites]", items(contextMenu(list, 1)).toString());
        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Favorites");
        final ListView favorites = (ListView) home.findViewById(R.id.realtabcontent).findViewById(R.id.list);
        SignedIn.until(() -> favorites.getChildCount() == 1);
        assertEquals("Amy Adams", ((TextView) favorites.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aFacebookFriendsMenuReachesVoiceMessageChatAndInvite() throws Exception
    {
        HomeActivity home = SignedIn.homeWithFacebook(
                new FacebookStandIn.Friend("200", "Bob Brown", null, null, true, "hi", "active"));
        final ListView friends = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.content)
                .getView().findViewById(R.id.list);
        SignedIn.until(() -> friends.getChildCount() == 2);
        Dialog menu = contextMenu(friends, 1);
        assertEquals("[Call, Voice Message, Profile, Add to Favorites, Invite, Chat]", items(menu).toString());

        pick(menu, "Voice Message");
        Intent voiceMessage = SignedIn.awaitIntent();
        assertEquals(VoiceMessage.class.getName(), voiceMessage.getComponent().getClassName());
        assertEquals("Bob Brown", ((FriendsData) voiceMessage.getSerializableExtra("profileinfo")).name);

        pick(contextMenu(friends, 1), "Chat");
        Intent chat = SignedIn.awaitIntent();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("200", ((FriendsData) chat.getSerializableExtra("profileinfo"))._id);

        pick(contextMenu(friends, 1), "Invite");
        SignedIn.until(() -> FacebookStandIn.getPosts().size() == 1);
        assertEquals("200", FacebookStandIn.getPosts().get(0).getString("to"));
        assertEquals(home.getString(R.string.Fb_post_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callingAPhoneContactAsksForTheHomeCountryAndWaitsForTheCallService() throws Exception
    {
        HomeActivity home = SignedIn.home();
        ListView list = amyListed(home);
        pick(contextMenu(list, 1), "Call");
        AlertDialog countries = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(countries.isShowing());
        ListView countryList = countries.getListView();
        assertEquals("United States", findText(countryList.getAdapter().getView(0, null, countryList)));
        countryList.performItemClick(null, 0, 0);

        pick(contextMenu(list, 1), "Call");
        Dialog notYet = ShadowDialog.getLatestDialog();
        assertTrue(notYet.isShowing());
        assertEquals(home.getString(R.string.sdk_logging_in_message),
                ((TextView) notYet.findViewById(R.id.AlertMsg)).getText().toString());

        // the call service that the home screen started signs in to the voice service
        SignedIn.runStartedService(CallReceiverService.class);
        SignedIn.until(() -> SDKDelegate.getInstance().state.isLoggedIn());
        pick(contextMenu(list, 1), "Call");
        Intent call = SignedIn.awaitIntent();
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("12025550102", call.getStringExtra("pstn_number"));
        assertEquals(3, call.getIntExtra("call_type", 0));
    }

    @Test
    public void withoutANetworkTheCallAndTheMenuSaySo() throws Exception
    {
        HomeActivity home = SignedIn.home();
        ListView list = amyListed(home);
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // the home country is asked for first, then the network is checked
        pick(contextMenu(list, 1), "Call");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        pick(contextMenu(list, 1), "Call");
        assertEquals(home.getString(R.string.connectionErrorMsg), shownAlertMessage());

        ShadowDialog.getLatestDialog().dismiss();
        SignedIn.menu(home, R.id.settings);
        assertEquals(home.getString(R.string.connectionErrorMsg), shownAlertMessage());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static String shownAlertMessage()
    {
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        return ((TextView) alert.findViewById(R.id.AlertMsg)).getText().toString();
    }
}
