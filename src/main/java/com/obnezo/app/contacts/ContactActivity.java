/*
 * Shows a contact screen: a toolbar titled with the contact name above a single fragment tagged
 * "contact". The activity keeps three values: the title, the lookup key and the numeric id that
 * createIntent or createIntentWithId put in the intent. It restores them from saved state after
 * recreation and exposes them through the ContactSource methods. setName renames the toolbar and
 * refresh closes the screen. Back and the toolbar home button leave only when the fragment back
 * stack is empty.
 */
package com.obnezo.app.contacts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.Window;

import com.obnezo.app.App;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.ContactFragment;
import unnamed.ContactSource;

public class ContactActivity extends AppCompatActivity implements ContactSource {
    
    /**
     * Toolbar title; replaced by setName and written to saved state so a rename survives
     * recreation.
     */
    private String title;
    private String lookupKey;
    /**
     * Numeric contact id; stays 0 when the activity was started through createIntent, which puts
     * no id extra.
     */
    private long contactId;
    
    public static Intent createIntent(Context context, String name, String lookupKey) {
        
        Intent intent = new Intent(context, ContactActivity.class);
        intent.putExtra("title", name);
        intent.putExtra("lookupkey", lookupKey);
        return intent;
    }
    
    public static Intent createIntentWithId(Context context, String name, String lookupKey, long created) {
        
        Intent intent = new Intent(context, ContactActivity.class);
        intent.putExtra("title", name);
        intent.putExtra("lookupkey", lookupKey);
        intent.putExtra("contact_id", created);
        return intent;
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        setContentView(R.layout.contact_activity);
        
        // Saved state wins only if it holds "lookupkey". onSaveInstanceState always writes that
        // key, so a recreated activity never falls back to the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("lookupkey")) {
            title = savedInstanceState.getString("title");
            lookupKey = savedInstanceState.getString("lookupkey");
            contactId = savedInstanceState.getLong("contact_id");
        } else {
            Intent intent = getIntent();
            title = intent.getStringExtra("title");
            lookupKey = intent.getStringExtra("lookupkey");
            // Falls back to 0L when the intent has no "contact_id" extra.
            contactId = intent.getLongExtra("contact_id", 0L);
        }
        
        // Null or empty titles become "", so the toolbar and saved state get a non-null string.
        if (TextUtils.isEmpty(title)) {
            title = "";
        }
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        setSupportActionBar(toolbar);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        // After recreation the FragmentManager has already restored the fragment tagged "contact".
        // Reusing it keeps its state instead of replacing it with a fresh ContactFragment.
        Fragment fragment = fragmentManager.findFragmentByTag("contact");
        
        fragmentTransaction.replace(R.id.fragment_container,
                                    fragment == null ? new ContactFragment() : fragment,
                                    "contact");
        fragmentTransaction.commit();
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();
    
        // The result of restartIfNeeded is ignored here; the call is made on every resume.
        App.restartIfNeeded();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putString("title", title);
        savedInstanceState.putString("lookupkey", lookupKey);
        savedInstanceState.putLong("contact_id", contactId);
    }
    
    @Override
    public void onBackPressed() {
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        // Back is forwarded only when no fragment transaction is on the back stack. Otherwise the
        // press is consumed and nothing is popped here.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            super.onBackPressed();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        final int id = item.getItemId();
        
        switch (id) {
            case android.R.id.home: {
                FragmentManager fragmentManager = getSupportFragmentManager();
                
                // The toolbar home button behaves like back and always reports the item as
                // handled.
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    super.onBackPressed();
                }
                
                return true;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final String getName() {
        // getName returns the lookup key, not the displayed title.
        return lookupKey;
    }

    @Override
    public final long getCreated() {
        // Returns 0 when no id was passed in.
        return contactId;
    }

    @Override
    public final void setName(String name) {
        title = name;
        getSupportActionBar().setTitle(name);
    }

    @Override
    public final void refresh() {
        
        // refresh closes this screen.
        finish();
    }
    
    @Override
    public void onStart() {
        
        super.onStart();
    }
}
