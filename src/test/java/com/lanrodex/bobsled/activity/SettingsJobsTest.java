package com.lanrodex.bobsled.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.FacebookStandIn;
import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.view.BobPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
    private static ListView settings(HomeActivity home) throws Exception
    {
        SignedIn.menu(home, R.id.settings);
        return (ListView) SignedIn.await(BobPreferences.class).findViewById(R.id.settings_list);
    }

    private static List<String> entries(ListView list)
    {
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    /** Taps an entry and returns what it asks to open. */
    private static Intent open(ListView list, int position) throws Exception
    {
        list.performItemClick(null, position, position);
        return SignedIn.awaitIntent();
    }

    @Test
    public void theSettingsFromTheMenuOpenTheirPagesAndAboutShowsTheVersion() throws Exception
    {
        HomeActivity home = SignedIn.home();
        ListView list = settings(home);
        assertEquals("[Bobsled Account, Facebook Account, Credits, Terms of Use, Acceptable Use Policy, About]",
                entries(list).toString());

        Intent email = open(list, 0);
        assertEquals(EmailAccountSettingsActivity.class.getName(), email.getComponent().getClassName());
        assertEquals(BobsledApp.getAccountManager().getPrimaryEmailAccount().getId(),
                email.getSerializableExtra(EmailAccountSettingsActivity.EXTRA_ACCOUNT_ID));
        assertEquals(FacebookAccountSettingsActivity.class.getName(), open(list, 1).getComponent().getClassName());
        assertEquals(BobsledAccountCreditSettingsActivity.class.getName(), open(list, 2).getComponent().getClassName());
        assertEquals(home.getString(R.string.terms_and_conditions_url),
                open(list, 3).getStringExtra(WebPageActivity.EXTRA_PAGE_URL));
        assertEquals(home.getString(R.string.acceptable_use_policy_url),
                open(list, 4).getStringExtra(WebPageActivity.EXTRA_PAGE_URL));

        list.performItemClick(null, 5, 5);
        AboutActivity about = (AboutActivity) SignedIn.await(AboutActivity.class);
        assertEquals("Bobsled for Android Version 1.0", ((TextView) about.findViewById(R.id.AboutText2)).getText().toString());
        assertEquals("Build 1", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void creditsAreOfferedOnlyToAnEmailAccount() throws Exception
    {
        ListView list = settings(SignedIn.homeWithFacebook());
        assertEquals("[Bobsled Account, Facebook Account, Terms of Use, Acceptable Use Policy, About]",
                entries(list).toString());
    }
}
