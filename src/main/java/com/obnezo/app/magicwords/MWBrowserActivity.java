/*
 * Shows a web page in a fragment under a toolbar. The page URL and toolbar title come from the
 * launching intent on first start and from the saved bundle after recreation. Through its WebHost
 * methods the activity exposes that URL and accepts one BackPressListener, which gets the first
 * chance at each back key press before the default handling runs.
 */
package com.obnezo.app.magicwords;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;

import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.Analytics;
import unnamed.BackPressListener;
import unnamed.WebViewFragment;
import unnamed.WebHost;

/**
 * An Activity that shows the MWBrowserFragment below a toolbar.
 */
public class MWBrowserActivity extends AppCompatActivity implements WebHost {
    /** WebView is fetched from this URL */
    private String url;

    /** Title for the Toolbar. */
    private String title;

    /** Asked first when the back key is pressed; may consume the press. */
    private BackPressListener backPressHandler;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping must happen here, before any view is inflated, so Calligraphy can apply its
        // font handling to every view of this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; asking after content has been
        // added fails.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.fragment_container);

        // Get the URL to display.
        if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
            // onSaveInstanceState always writes the url key, even with a null value, so after a
            // rotation the bundle wins and the intent is not read again.
            url = savedInstanceState.getString("url");
            title = savedInstanceState.getString("title");

        } else {
            Intent intent = getIntent();
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
        }

        // The toolbar replaces the activity's ActionBar.
        Toolbar tb = findViewById(R.id.toolbar);
        tb.setTitle(title);
        tb.setNavigationIcon(R.drawable.back_arrow);
        // Installed as the support action bar so a tap on the navigation arrow arrives in
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(tb);

        // Show the browser fragment, reusing an existing one.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // After recreation the fragment manager has already restored the fragment under this tag;
        // reusing it avoids building a second instance.
        Fragment fragment = fragmentManager.findFragmentByTag("mwbrowser_fragment");
        if (fragment == null) {
            fragment = new WebViewFragment();
        }
        fragmentTransaction.replace(R.id.fragment_container, fragment, "mwbrowser_fragment");
        fragmentTransaction.commit();

        // Runs on every onCreate, so a recreated activity logs the event again.
        Analytics.logEvent("Chat MagicWord_Click Action");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putString("title", title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls the superclass directly, so the toolbar arrow bypasses backPressHandler
                // and the listener never gets to consume it.
                super.onBackPressed();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    /**
     * WebHost implementation.
     */

    @Override
    public final String getUrl() {
        return url;
    }

    @Override
    public final void setListener(BackPressListener backPressHandler) {
        // Only one listener is kept; a new call replaces the previous one and null removes it.
        this.backPressHandler = backPressHandler;
    }

    @Override
    public void onBackPressed() {
        // Example: a listener returning true consumes the press and nothing else happens; a false
        // return, or no listener at all, falls through to the default back handling.
        if (backPressHandler == null || !backPressHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
