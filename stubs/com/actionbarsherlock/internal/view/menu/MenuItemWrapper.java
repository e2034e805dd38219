/*
 * Part of the ActionBarSherlock stand-in: a Sherlock MenuItem over an android.view.MenuItem of
 * AppCompat's options menu.
 */
package com.actionbarsherlock.internal.view.menu;

import android.view.View;

import com.actionbarsherlock.view.MenuItem;

public class MenuItemWrapper implements MenuItem {
    private final android.view.MenuItem mNativeItem;

    public MenuItemWrapper(android.view.MenuItem nativeItem) {
        mNativeItem = nativeItem;
    }

    public android.view.MenuItem unwrap() {
        return mNativeItem;
    }

    @Override
    public int getItemId() {
        return mNativeItem.getItemId();
    }

    @Override
    public View getActionView() {
        return mNativeItem.getActionView();
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        mNativeItem.setVisible(visible);
        return this;
    }
}
