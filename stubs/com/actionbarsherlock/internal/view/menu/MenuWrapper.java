/*
 * Part of the ActionBarSherlock stand-in: a Sherlock Menu over the android.view.Menu that
 * AppCompat builds for the options panel.
 */
package com.actionbarsherlock.internal.view.menu;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class MenuWrapper implements Menu {
    private final android.view.Menu mNativeMenu;

    public MenuWrapper(android.view.Menu nativeMenu) {
        mNativeMenu = nativeMenu;
    }

    public android.view.Menu unwrap() {
        return mNativeMenu;
    }

    @Override
    public MenuItem findItem(int id) {
        android.view.MenuItem nativeItem = mNativeMenu.findItem(id);
        return nativeItem == null ? null : new MenuItemWrapper(nativeItem);
    }

    @Override
    public void removeItem(int id) {
        mNativeMenu.removeItem(id);
    }

    @Override
    public void removeGroup(int groupId) {
        mNativeMenu.removeGroup(groupId);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        mNativeMenu.setGroupVisible(group, visible);
    }
}
