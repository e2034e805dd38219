package com.facebook.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.android.FacebookStandIn;
import com.facebook.android.FacebookStandIn.Friend;
import com.facebook.android.fbutil.FacebookSession;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.activity.ChatActivity;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.fragment.ChatFragment;
import com.lanrodex.bobsled.util.DBConstants;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CallingServers;
import standin.FacebookChatServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookChatTest
{
    private static final String ME = FacebookStandIn.DEFAULT_USER_ID;
    private static final String ANN = "2001";

    @Before
    public void setUp() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        FacebookStandIn.reset();
        FacebookStandIn.setFriends(new Friend(ANN, "Ann Arbor", null, null, false, "At work", "offline"));
    }

    static HomeActivity logInAndConnect() throws Exception
    {
        HomeActivity home = FacebookSession.logIn().get();
        FacebookSession.connectChat();
        return home;
    }

    static ListView list(HomeActivity home) throws Exception
    {
        final ListView list = (ListView) home.findViewById(R.id.list);
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return FacebookSession.texts(list).contains("Ann Arbor"); }
        });
        return list;
    }

    @Test
    public void chatWithAFriendSendsAndReceives() throws Exception
    {
        HomeActivity home = logInAndConnect();
        FacebookSession.actionMenu(list(home), "Ann Arbor", "Chat");
        Activity chat = Screens.start(FacebookSession.nextStarted(home));

        ((EditText) chat.findViewById(R.id.enter_message)).setText("Hello Ann");
        chat.findViewById(R.id.send_message_button).performClick();
        assertEquals("Hello Ann", FacebookChatServer.awaitMessages(ANN, 1, 10000).get(0).body);

        // a missed-call message from Ann's app is not chat
        FacebookChatServer.sendMessage(ANN, ME, "Ann, you've missed a call from Bea! Call back: x");
        FacebookChatServer.sendMessage(ANN, ME, "Hi there");
        final ListView messages = (ListView) chat.findViewById(R.id.list);
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return FacebookSession.texts(messages).contains("Hi there"); }
        });
        assertTrue(FacebookSession.texts(messages).contains("Hello Ann"));
        assertFalse(FacebookSession.texts(messages).toString().contains("missed a call"));
    }

    @Test
    public void aMessageFromAFriendIsNotifiedAndCountedUnreadUntilRead() throws Exception
    {
        final HomeActivity home = logInAndConnect();
        ListView friends = list(home);
        FacebookChatServer.sendMessage(ANN, ME, "Are you there?");
        TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
        final TextView unread = (TextView) shadowOf(shadowOf(tabs).getSpecByTag("Conversations"))
                .getIndicatorAsView().findViewById(R.id.tab_notification);
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return unread.getVisibility() == View.VISIBLE && unread.getText().toString().equals("1"); }
        });
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(102);
        assertEquals("Ann Arbor : Are you there?", notification.tickerText.toString());

        FacebookSession.actionMenu(friends, "Ann Arbor", "Chat");
        Screens.start(FacebookSession.nextStarted(home));
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return unread.getVisibility() == View.GONE; }
        });
    }

    @Test
    public void presenceMarksFriendsOnlineAndTheChatReconnectsAfterADrop() throws Exception
    {
        HomeActivity home = logInAndConnect();
        list(home);
        FacebookChatServer.friendOnline(ANN);
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return "online".equals(onlineOf(ANN)); }
        });

        // the server drops the connection: the app connects again by itself
        FacebookChatServer.reset();
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return !FacebookChatServer.isOnline(ME); }
        });
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return FacebookChatServer.isOnline(ME); }
        });
        FacebookSession.actionMenu(list(home), "Ann Arbor", "Chat");
        Activity chat = Screens.start(FacebookSession.nextStarted(home));
        ((EditText) chat.findViewById(R.id.enter_message)).setText("Back again");
        chat.findViewById(R.id.send_message_button).performClick();
        assertEquals("Back again", FacebookChatServer.awaitMessages(ANN, 1, 10000).get(0).body);
    }

    @Test
    public void aChatTurnedToTheOtherSideShowsOneChat() throws Exception
    {
        HomeActivity home = logInAndConnect();
        FacebookSession.actionMenu(list(home), "Ann Arbor", "Chat");
        ActivityController<ChatActivity> chat =
                Robolectric.buildActivity(ChatActivity.class, FacebookSession.nextStarted(home)).setup();

        // a rotation: the system recreates the screen from its saved state
        chat.recreate();
        int chats = 0;
        for (Fragment fragment : chat.get().getSupportFragmentManager().getFragments())
        {
            if (fragment instanceof ChatFragment)
            {
                chats++;
            }
        }
        assertEquals(1, chats);
    }

    /** The online column of a friend's contact row. */
    static String onlineOf(String uid)
    {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                DBConstants.URI_CONTACTS, new String[] { "online" }, "uid = ?", new String[] { uid }, null);
        try
        {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally
        {
            cursor.close();
        }
    }
}
