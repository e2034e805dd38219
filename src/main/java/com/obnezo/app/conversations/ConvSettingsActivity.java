/*
 * Hosts a conversation's settings screen and swaps in a topic-change fragment as a single
 * back-stack entry. The topic, conversation id, group flag and url come from the starting intent
 * or saved state and are written back on save. setConversationId stores url, hides the settings
 * fragment and shows the topic fragment. setHeaderTitle clears url, optionally applies a new
 * topic, pops back and restores the settings button. The host getters hand these same fields to
 * the fragments.
 */
package com.obnezo.app.conversations;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.ChangeTopicFragment;
import unnamed.ConvSettingsFragment;
import unnamed.ConvSettingsHost;

public class ConvSettingsActivity extends AppCompatActivity
        implements ConvSettingsHost
{
    private boolean isGroup;
    private String conversationId;
    private String topic;
    /**
     * Set by setConversationId while the topic fragment is showing, cleared by setHeaderTitle, and
     * returned by getLocalUserId.
     */
    private String url;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.convsettings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.actionbar_back);
        setSupportActionBar(toolbar);

        if ((savedInstanceState != null) && savedInstanceState.containsKey("conversationid"))
        {
            // restore from savedInstanceState
            topic = savedInstanceState.getString("topic");
            conversationId = savedInstanceState.getString("conversationid");
            isGroup = savedInstanceState.getBoolean("isgroup");
            url = savedInstanceState.getString("url");
        }
        else
        {
            // restore from starting intent, if any
            Intent intent = getIntent();
            topic = intent.getStringExtra("topic");
            conversationId = intent.getStringExtra("conversationid");
            isGroup = intent.getBooleanExtra("isgroup", false);
            url = intent.getStringExtra("url");
        }

        // fragment management
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
        {
            // if we were already on change topic dialog, rebind it
            setConversationId(url);
        }
        else
        {
            // show fragment
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment configFrag = fm.findFragmentByTag("settings");
            // A settings fragment restored by the fragment manager is reused instead of creating a
            // second one.
            if (configFrag == null) configFrag = new ConvSettingsFragment();
            ft.replace(R.id.fragment_container, configFrag, "settings");
            ft.commit();

            updateActionButton();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Unlike the contacts screen, the restart result is ignored and the activity carries on.
        App.restartIfNeeded();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("conversationid", conversationId);
        outState.putString("topic", topic);
        outState.putBoolean("isgroup", isGroup);
        outState.putString("url", url);
    }

    @Override
    public void onBackPressed()
    {
        // With the topic fragment open, back closes it through setHeaderTitle(null), keeping the
        // current topic.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            super.onBackPressed();
        }
        else
        {
            setHeaderTitle(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    super.onBackPressed();
                }
                else
                {
                    setHeaderTitle(null);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // show title on header
        getSupportActionBar().setTitle(topic);
    }

    private void updateActionButton()
    {
        Button actionButton = (Button) findViewById(R.id.action_button);
        // The button is visible only for group conversations and, in the settings view, reads
        // rename.
        actionButton.setVisibility(isGroup ? View.VISIBLE : View.GONE);
        actionButton.setText(R.string.app_button_rename);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ConvSettingsHost
    ///////////////////////////////////////////////////////////////////////////////

    @Override
    public final void setHeaderTitle(String title)
    {
        // Clearing url first means a later save won't reopen the topic fragment on recreation.
        url = null;

        if (title != null)
        {
            // changing topic
            topic = title;
            getSupportActionBar().setTitle(title);
        }

        MainActivity.hideKeyboard(this);

        FragmentManager fm = getSupportFragmentManager();
        // Popping the stack removes the topic fragment and shows settings again; the settings
        // fragment then rebinds its button before the label is reset to rename.
        fm.popBackStack();
        // rebind
        ConvSettingsFragment listFragment = (ConvSettingsFragment) fm.findFragmentByTag("settings");
        if (listFragment != null)
        {
            listFragment.bindActionButton();
        }
        updateActionButton();
    }

    @Override
    public final void setConversationId(String id)
    {
        // The id is kept in url so onCreate can reopen this view after recreation.
        url = id;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ftran = fm.beginTransaction();
        Fragment cf = fm.findFragmentByTag("topic");
        // An existing topic fragment is reused by tag; only a missing one is added.
        if (cf == null)
        {
            cf = new ChangeTopicFragment();
            ftran.add(R.id.fragment_container, cf, "topic");
        }

        // hide settings
        Fragment of = fm.findFragmentByTag("settings");
        if (of != null)
        {
            ftran.hide(of);
        }

        // The entry is added only when the stack is empty, so repeated calls never stack more than
        // one.
        if (fm.getBackStackEntryCount() == 0)
        {
            ftran.addToBackStack("topic");
        }

        ftran.show(cf);
        ftran.commit();

        // update button
        Button actionButton = (Button) findViewById(R.id.action_button);
        actionButton.setVisibility(isGroup?View.VISIBLE:View.GONE);
        // While the topic fragment shows, the same button reads save instead of rename.
        actionButton.setText(R.string.app_button_save);
    }

    @Override
    public final boolean isTablet()
    {
        // Returns the group flag read from the intent or saved state.
        return isGroup;
    }

    @Override
    public final String getConversationId()
    {
        return conversationId;
    }

    @Override
    public final String getLocalUserId()
    {
        // Returns url, the value last passed to setConversationId, or null once setHeaderTitle has
        // run.
        return url;
    }

    @Override
    public final String getRemoteId()
    {
        // Returns the current topic, which a non-null setHeaderTitle call replaces.
        return topic;
    }
}
