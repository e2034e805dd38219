package com.facebook.android.fbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.ListView;

import com.facebook.android.FacebookStandIn;
import com.facebook.android.FacebookStandIn.Friend;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.activity.HomeActivity;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.CallingServers;

@RunWith(RobolectricTestRunner.class)
public class FacebookPublisherTest
{
    @Before
    public void setUp() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        FacebookStandIn.reset();
        FacebookStandIn.setFriends(new Friend("2001", "Ann Arbor", null, null, false, "At work", "active"));
    }

    private static ListView friends(HomeActivity home) throws Exception
    {
        final ListView list = (ListView) home.findViewById(R.id.list);
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call() { return FacebookSession.texts(list).contains("Ann Arbor"); }
        });
        return list;
    }

    @Test
    public void inviteFromTheActionMenuPostsOnTheFriendsWall() throws Exception
    {
        HomeActivity home = FacebookSession.logIn().get();
        FacebookSession.actionMenu(friends(home), "Ann Arbor", "Invite");
        ShadowLooper.idleMainLooper();

        List<Bundle> posts = FacebookStandIn.getPosts();
        assertEquals(1, posts.size());
        assertEquals("2001", posts.get(0).getString("to"));
        assertTrue(posts.get(0).getString("link"), posts.get(0).getString("link").contains(
                "s=" + FacebookStandIn.DEFAULT_USER_ID + "&u=2001"));
        assertEquals(home.getString(R.string.Fb_post_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCancelledPostShowsNothingAndARefusedOneShowsFacebooksMessage() throws Exception
    {
        HomeActivity home = FacebookSession.logIn().get();
        ListView friends = friends(home);
        FacebookStandIn.setChoice(FacebookStandIn.Choice.CANCEL);
        FacebookSession.actionMenu(friends, "Ann Arbor", "Invite");
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getLatestToast());

        // the user's token stops being valid (signed in again elsewhere)
        FacebookStandIn.setUser(FacebookStandIn.DEFAULT_USER_ID, FacebookStandIn.DEFAULT_USER_NAME,
                FacebookStandIn.DEFAULT_USER_EMAIL, FacebookStandIn.DEFAULT_PERMISSIONS);
        FacebookStandIn.setChoice(FacebookStandIn.Choice.ALLOW);
        FacebookSession.actionMenu(friends, "Ann Arbor", "Invite");
        ShadowLooper.idleMainLooper();
        assertEquals("Error validating access token: Session has expired or is invalid.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(FacebookStandIn.getPosts().isEmpty());
    }
}
