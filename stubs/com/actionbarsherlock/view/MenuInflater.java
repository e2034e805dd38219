/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.view.MenuInflater. It inflates through
 * the activity's AppCompat menu inflater (which reads app:showAsAction and app:actionLayout) into
 * the android.view.Menu behind a Sherlock Menu.
 */
package com.actionbarsherlock.view;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;

public class MenuInflater {
    private final android.view.MenuInflater mNativeInflater;

    public MenuInflater(android.view.MenuInflater nativeInflater) {
        mNativeInflater = nativeInflater;
    }

    public void inflate(int menuRes, Menu menu) {
        mNativeInflater.inflate(menuRes, ((MenuWrapper) menu).unwrap());
    }
}
