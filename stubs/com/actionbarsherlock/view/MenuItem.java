/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.view.MenuItem. The item is AppCompat's;
 * this interface carries only the members the app calls, and MenuItemWrapper hands each of them
 * on to the android.view.MenuItem.
 */
package com.actionbarsherlock.view;

import android.view.View;

public interface MenuItem {
    int getItemId();

    View getActionView();

    MenuItem setVisible(boolean visible);
}
