/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.view.Menu (not usable with support
 * library 28, see the README). The options menu is AppCompat's; this interface carries only the
 * members the app calls, and MenuWrapper hands each of them on to the android.view.Menu.
 */
package com.actionbarsherlock.view;

public interface Menu {
    MenuItem findItem(int id);

    void removeItem(int id);

    void removeGroup(int groupId);

    void setGroupVisible(int group, boolean visible);
}
