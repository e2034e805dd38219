/*
 * Stand-in for ActionBarSherlock's com.actionbarsherlock.app.SherlockActivity, handing on to
 * AppCompat: the screen is an AppCompatActivity with its action bar (the app calls nothing
 * Sherlock-specific on it).
 */
package com.actionbarsherlock.app;

import android.support.v7.app.AppCompatActivity;

public class SherlockActivity extends AppCompatActivity {
}
