/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.app.SherlockFragmentActivity, handing on
 * to AppCompat: the action bar is AppCompatActivity's (getSupportActionBar,
 * supportInvalidateOptionsMenu), and the framework's options-menu callbacks are routed to the
 * Sherlock-typed overloads that the app overrides, with the android menu wrapped.
 */
package com.actionbarsherlock.app;

import android.support.v7.app.AppCompatActivity;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SherlockFragmentActivity extends AppCompatActivity {
    private MenuInflater mMenuInflater;

    public MenuInflater getSupportMenuInflater() {
        if (mMenuInflater == null) {
            mMenuInflater = new MenuInflater(getMenuInflater());
        }
        return mMenuInflater;
    }

    @Override
    public final boolean onCreateOptionsMenu(android.view.Menu menu) {
        return onCreateOptionsMenu(new MenuWrapper(menu));
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(((MenuWrapper) menu).unwrap());
    }

    @Override
    public final boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return onPrepareOptionsMenu(new MenuWrapper(menu));
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(((MenuWrapper) menu).unwrap());
    }

    @Override
    public final boolean onOptionsItemSelected(android.view.MenuItem item) {
        return onOptionsItemSelected(new MenuItemWrapper(item));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(((MenuItemWrapper) item).unwrap());
    }
}
