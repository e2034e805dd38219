package com.lanrodex.bobsled.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.fragment.ContactsFragment;
import com.lanrodex.bobsled.fragment.DialpadFragment;
import com.lanrodex.bobsled.fragment.FavoritesFragment;
import com.lanrodex.bobsled.fragment.HistoryFragment;
import com.lanrodex.bobsled.util.DBConstants;
import com.lanrodex.bobsled.view.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest
{
    private static Fragment shown(HomeActivity home)
    {
        return home.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
    }

    private static TabHost tabs(HomeActivity home)
    {
        return (TabHost) home.findViewById(android.R.id.tabhost);
    }

    @Test
    public void signingInOpensTheDialpadAndEachTabShowsItsScreen() throws Exception
    {
        HomeActivity home = SignedIn.home();
        assertEquals("Dialpad", tabs(home).getCurrentTabTag());
        assertTrue(shown(home) instanceof DialpadFragment);

        Class<?>[] screens = { ContactsFragment.class, FavoritesFragment.class, HistoryFragment.class };
        String[] tags = { "Friends", "Favorites", "Conversations" };
        for (int i = 0; i < tags.length; i++)
        {
            tabs(home).setCurrentTabByTag(tags[i]);
            SignedIn.idle(100);
            assertTrue(tags[i], screens[i].isInstance(shown(home)));
        }
    }

    @Test
    public void newConversationsAreCountedOnTheConversationsTab() throws Exception
    {
        HomeActivity home = SignedIn.home();
        ShadowTabHost.ShadowTabSpec conversations = Shadow.extract(shadowOf(tabs(home)).getSpecByTag("Conversations"));
        final TextView badge = (TextView) conversations.getIndicatorAsView().findViewById(R.id.tab_notification);
        assertEquals(View.GONE, badge.getVisibility());

        // a conversation with two new messages, stored as the app stores conversation rows
        String account = Long.toString(BobsledApp.getAccountManager().getAccountDatabaseId(
                BobsledApp.getAccountManager().getPrimaryPhoneAccount()));
        ContentValues contact = new ContentValues();
        contact.put("account_id", account);
        contact.put("uid", "7");
        contact.put("name", "7");
        contact.put("type", 3);
        home.getContentResolver().insert(DBConstants.URI_CONTACTS, contact);
        for (int i = 0; i < 2; i++)
        {
            ContentValues message = new ContentValues();
            message.put("account_id", account);
            message.put("uid", "7");
            message.put("type", 3);
            message.put("is_new", true);
            message.put("last_mess", "hi " + i);
            message.put("currenttime", System.currentTimeMillis());
            home.getContentResolver().insert(DBConstants.URI_CONVERSATION, message);
        }
        SignedIn.until(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
    }

    /** Resolves an outside request as the system does: it must reach the home screen. */
    private static Intent toHome(Intent intent)
    {
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(HomeActivity.class.getName(), target.activityInfo.name);
        return intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    }

    @Test
    public void outsideRequestsChooseTheScreenHomeShows() throws Exception
    {
        Intent link = toHome(new Intent(Intent.ACTION_VIEW, Uri.parse("lanrodex.launch.activity://home/Favorites")));

        // a browser link while nobody is signed in goes back to the app's start
        HomeActivity signedOut = (HomeActivity) Screens.start(link);
        assertTrue(signedOut.isFinishing());
        assertEquals(SplashScreen.class.getName(), SignedIn.awaitIntent().getComponent().getClassName());

        SignedIn.home();
        assertEquals("Favorites", tabs((HomeActivity) Screens.start(link)).getCurrentTabTag());

        Intent chat = toHome(new Intent("com.lanrodex.boblsed.CHAT_NOTIFICATION_ACTION"));
        assertEquals("Conversations", tabs((HomeActivity) Screens.start(chat)).getCurrentTabTag());

        Intent call = toHome(new Intent("android.intent.action.CALL_PRIVILEGED", Uri.parse("tel:5551234")));
        Screens.start(call);
        Intent calling = SignedIn.awaitIntent();
        assertEquals(CallingActivity.class.getName(), calling.getComponent().getClassName());
        assertEquals("5551234", calling.getStringExtra("pstn_number"));
        assertEquals(2, calling.getIntExtra("call_type", 0));
    }
}
