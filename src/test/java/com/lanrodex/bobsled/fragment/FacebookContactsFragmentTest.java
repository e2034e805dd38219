package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.facebook.android.FacebookStandIn;
import com.facebook.android.FacebookStandIn.Friend;
import com.facebook.android.fbutil.FacebookSession;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.activity.HomeActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.CallingServers;

@RunWith(RobolectricTestRunner.class)
public class FacebookContactsFragmentTest
{
    private static final Friend ANN = friend("2001", "Ann Arbor", "At work", "active");
    private static final Friend BOB = friend("2002", "Bob Bell", "Away", "offline");
    private static final Friend CAROL = friend("2003", "Carol Cole", "Lunch", "idle");

    private static Friend friend(String uid, String name, String status, String presence)
    {
        return new Friend(uid, name, null, null, false, status, presence);
    }

    @Before
    public void setUp() throws Exception
    {
        CallingServers.start();
        CallingServers.reset();
        FacebookStandIn.reset();
    }

    private static void waitForList(final ListView list, final String shown, final String gone) throws Exception
    {
        FacebookSession.waitFor(new Callable<Boolean>() {
            public Boolean call()
            {
                return FacebookSession.texts(list).contains(shown) && (gone == null || !FacebookSession.texts(list).contains(gone));
            }
        });
    }

    @Test
    public void friendsAreImportedRemovedFriendsGoAndOfflineOnesCanBeHidden() throws Exception
    {
        FacebookStandIn.setFriends(ANN, BOB, CAROL);
        ActivityController<HomeActivity> home = FacebookSession.logIn();
        ListView list = (ListView) home.get().findViewById(R.id.list);
        waitForList(list, "Carol Cole", null);
        assertTrue(FacebookSession.texts(list).containsAll(java.util.Arrays.asList("Ann Arbor", "At work", "Bob Bell")));

        FacebookStandIn.setFriends(ANN, BOB);
        // the next sync, two minutes on
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        waitForList(list, "Bob Bell", "Carol Cole");

        FacebookSession.openSettings(home.get()).findViewById(R.id.show_offline_friends_flag).performClick();
        home.pause().resume();
        waitForList(list, "Ann Arbor", "Bob Bell");
    }
}
