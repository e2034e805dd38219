/*
 * Shows web content in one fragment below a toolbar, taking the url and title from saved state
 * after recreation, or else from the launching intent. The url stays in a field and is handed out
 * through the UrlProvider getUrl accessor. Both values are written back in onSaveInstanceState, so
 * a recreated activity keeps the same page and title. The fragment is looked up by its tag before
 * a new one is made.
 */
package com.obnezo.app.web;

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

import unnamed.ContentWebFragment;
import unnamed.UrlProvider;

public class WebActivity extends AppCompatActivity implements UrlProvider {
    private String url;
    private String title;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font handling to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView is called.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.fragment_container);

        // The "url" key is present after recreation even when its stored value was null, so in
        // that case saved state wins over the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
            url = savedInstanceState.getString("url");
            title = savedInstanceState.getString("title");
        } else {
            Intent intent = getIntent();
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
        }

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar);
        mainToolbar.setTitle(title);
        mainToolbar.setNavigationIcon(R.drawable.back_arrow);
        setSupportActionBar(mainToolbar);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A fragment that the framework restored under the tag "web" is reused, so recreation does
        // not stack a second copy in the container.
        Fragment fragment = fm.findFragmentByTag("web");

        if (fragment == null) {
            fragment = new ContentWebFragment();
        }

        ft.replace(R.id.fragment_container, fragment, "web");
        ft.commit();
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
        boolean result = true;
        switch (item.getItemId()) {
            // The toolbar's back arrow acts exactly like the system back button.
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    /**
     * UrlProvider accessor. This is null when neither saved state nor the intent carried "url".
     */
    @Override
    public final String getUrl() {
        return url;
    }
}
