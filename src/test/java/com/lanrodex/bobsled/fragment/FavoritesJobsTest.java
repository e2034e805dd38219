package com.lanrodex.bobsled.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.SignedIn;
import com.lanrodex.bobsled.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest
{
    @Test
    public void aFavoriteAddedFromTheQuickActionIsListedAndRemovedInEditMode() throws Exception
    {
        HomeActivity home = SignedIn.home();
        ListView contacts = ContactActionJobsTest.amyListed(home);
        contacts.getChildAt(1).findViewById(R.id.avatar).performClick();
        ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tracks);
        track.getChildAt(3).performClick();

        ((TabHost) home.findViewById(android.R.id.tabhost)).setCurrentTabByTag("Favorites");
        final ListView favorites = (ListView) home.findViewById(R.id.realtabcontent).findViewById(R.id.list);
        SignedIn.until(() -> favorites.getChildCount() == 1);
        View amy = favorites.getChildAt(0);
        assertEquals("Amy Adams", ((TextView) amy.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, amy.findViewById(R.id.selected).getVisibility());

        SignedIn.menu(home, R.id.edit);
        CheckBox selected = (CheckBox) favorites.getChildAt(0).findViewById(R.id.selected);
        assertEquals(View.VISIBLE, selected.getVisibility());
        selected.performClick();
        SignedIn.menu(home, R.id.delete);
        final TextView empty = (TextView) favorites.getEmptyView().findViewById(R.id.empty_text);
        SignedIn.until(() -> favorites.getCount() == 0
                && empty.getText().toString().equals(home.getString(R.string.favorite_contacts_empty)));
        assertTrue(favorites.getEmptyView().isShown());
    }
}
