package com.lanrodex.bobsled.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.facebook.android.FacebookStandIn;
import com.facebook.android.FacebookStandIn.Friend;
import com.facebook.android.fbutil.FacebookSession;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.activity.HomeActivity;
import com.lanrodex.bobsled.datastore.FriendsData;
import com.lanrodex.bobsled.sdk.SDKDelegate;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CallingServers;
import standin.FacebookChatServer;
import standin.ShortLinkServer;

@RunWith(RobolectricTestRunner.class)
public class MissedCalMsgTest
{
    private static final String ANN = "2001";

    @Before
    public void setUp() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        FacebookStandIn.reset();
        FacebookStandIn.setFriends(new Friend(ANN, "Ann Arbor", null, null, false, "At work", "active"));
    }

    /** Logged in and on chat, with a call to Ann placed (the SDK holds her as the callee). */
    private static HomeActivity callAnn() throws Exception
    {
        final HomeActivity home = FacebookSession.logIn().get();
        FacebookSession.connectChat();
        final ListView list = (ListView) home.findViewById(R.id.list);
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return FacebookSession.texts(list).contains("Ann Arbor"); }
        });
        SDKDelegate.getInstance().api.setData(FriendsData.fromFacebookContactId(home, ANN));
        return home;
    }

    @Test
    public void theMissedCallMessageIsSentOverChat() throws Exception
    {
        HomeActivity home = callAnn();
        // the unanswered call asks the user, as CallingFragment does
        String link = SDKDelegate.getInstance().api.createMsg();
        Intent ask = new Intent(home, MissedCalMsg.class)
                .putExtra("fb_invite_callback_link", link)
                .putExtra("fb_invite_msg", "Call me back")
                .putExtra("fb_invite_friend_name", "Ann Arbor");
        Activity screen = Screens.start(ask);
        screen.findViewById(R.id.missed_send_btn).performClick();

        assertEquals("Call me back " + link, FacebookChatServer.awaitMessages(ANN, 1, 10000).get(0).body);
        assertTrue(ShortLinkServer.resolve(link).endsWith(
                "?callback=1&t=" + FacebookStandIn.DEFAULT_USER_ID + "&r=" + ANN));
        assertEquals(FacebookAccount.PERMISSION_YES,
                BobsledApp.getAccountManager().getPrimaryFacebookAccount().getPermission());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutTheScreenItIsSentOnlyWhenTheUserChoseAlwaysSend() throws Exception
    {
        callAnn();
        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        account.setPermission(FacebookAccount.PERMISSION_ASK);
        BobsledApp.getAccountManager().setAccount(account);
        // the call could not reach Ann's app: the SDK reports it
        SDKDelegate.getInstance().api.userAppDataFailure();
        assertEquals(0, FacebookChatServer.awaitMessages(ANN, 1, 3000).size());

        account.setPermission(FacebookAccount.PERMISSION_YES);
        account.setDefaultMessage("Missed you");
        BobsledApp.getAccountManager().setAccount(account);
        SDKDelegate.getInstance().api.userAppDataFailure();
        String body = FacebookChatServer.awaitMessages(ANN, 1, 10000).get(0).body;
        assertTrue(body, body.startsWith("Missed you https://links.example/"));
    }
}
