package com.obnezo.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import unnamed.ContactsFragment;
import unnamed.ConversationsFragment;
import unnamed.MoreFragment;

/**
 * The three pages of MainActivity: conversations, contacts and more (profile and settings).
 */
public final class MainPagerAdapter extends FragmentPagerAdapter {
    /** The activity whose pager this is; its tab buttons select pages through it */
    public final MainActivity mainActivity;

    MainPagerAdapter(FragmentManager fragmentManager, MainActivity mainActivity) {
        super(fragmentManager);
        this.mainActivity = mainActivity;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ConversationsFragment();
            case 1:
                return new ContactsFragment();
            default:
                return new MoreFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
