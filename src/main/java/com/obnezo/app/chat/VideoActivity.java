/*
 * Shows a single fragment tagged "video" inside the fragment container, under a toolbar titled
 * from its launch data. On first creation the url and title come from the launching intent; on
 * recreation they come from the state bundle filled by onSaveInstanceState. getUrl hands the url
 * out through UrlProvider.
 */
package com.obnezo.app.chat;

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

import com.obnezo.app.App;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.UrlProvider;
import unnamed.VideoFragment;

/**
 * VideoActivity hosts a video fragment, which obtains its video url from this activity.
 */
public class VideoActivity extends AppCompatActivity implements UrlProvider {

    /**
     * Can be null when the launching intent carries no "url" extra; getUrl returns it as is.
     */
    private String url;
    private String title;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.fragment_container);

        // snag passed or saved parameters
        if (savedInstanceState == null || !savedInstanceState.containsKey("url")) {
            // Used on a fresh start, or when the saved bundle lacks the "url" key.
            Intent intent = getIntent();
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
        } else {
            // On recreation, values written by onSaveInstanceState take precedence over the
            // intent.
            url = savedInstanceState.getString("url");
            title = savedInstanceState.getString("title");
        }

        // set custom title on the toolbar
        Toolbar toolbar  = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);

        // back navigation icon
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        setSupportActionBar(toolbar);

        // attach the fragment, creating one if it isn't already available
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // On recreation the fragment manager restores the tagged fragment, so it is reused instead
        // of building a second instance. Replacing with the same tag keeps one fragment in the
        // container.
        Fragment fragment = manager.findFragmentByTag("video");
        if (fragment == null) {
            fragment = new VideoFragment();
        }
        transaction.replace(R.id.fragment_container, fragment, "video");
        transaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // App.restartIfNeeded runs on every resume, and its result only decides an early return.
        if (App.restartIfNeeded()) {
            return;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value is saved even when null, so containsKey("url") stays true on recreation and
        // the intent is not consulted.
        outState.putString("url", url);
        outState.putString("title", title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // the up icon simply mimics a back key press
            case android.R.id.home:
                // The toolbar's navigation icon arrives as android.R.id.home and is handled as
                // Back.
                super.onBackPressed();
                break;

            // report menu item selections not handled here using super implementation
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public final String getUrl() {
        // Declared final, so subclasses cannot change the url this activity reports as a
        // UrlProvider.
        return url;
    }
}
