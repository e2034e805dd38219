package com.obnezo.app;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.quickswitch.QSItem;
import com.lanrodex.bobsled.R;

import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.BasePermissionActivity;
import unnamed.ConversationLoadTask2;
import unnamed.MainActivityClickListener;
import unnamed.MessagingManager;
import unnamed.QuickSwitchCallbacks;
import unnamed.QuickSwitchView;

/**
 * The messaging app's main screen: a quick-switch strip of the conversations above three pages
 * (conversations, contacts, more), chosen by swiping or by the tab buttons.
 */
public class MainActivity extends BasePermissionActivity implements QuickSwitchCallbacks {

    /** The quick-switch strip; the conversations page keeps its items current */
    public QuickSwitchView quickSwitchManager;
    ViewPager viewPager;
    ViewGroup tabs;
    MainPagerAdapter pagerAdapter;
    ConversationLoadTask2 conversationTask;
    boolean paused = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        quickSwitchManager = new QuickSwitchView(this, (RecyclerView) findViewById(R.id.quick_switch_view), this, false);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        // One tab button per page, in page order.
        tabs = (ViewGroup) findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setOnClickListener(new MainActivityClickListener(pagerAdapter, i));
        }
        selectTab(viewPager.getCurrentItem());
    }

    @NonNull
    @Override
    protected String[] getRequiredPermissions() {
        // The contacts page reads the address book.
        return new String[] { Manifest.permission.READ_CONTACTS };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a session the app starts again at sign-up.
        if (App.restartIfNeeded()) {
            return;
        }
        paused = false;
        // While the app is in the foreground the service keeps its push connection alive and
        // shows who is typing.
        MessagingManager.getInstance().sendForegroundRegistration(true);
        if (conversationTask == null) {
            conversationTask = new ConversationLoadTask2(this);
            conversationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        MessagingManager.getInstance().sendForegroundRegistration(false);
        if (conversationTask != null) {
            conversationTask.cancel(true);
        }
    }

    final void selectTab(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == position);
        }
    }

    /**
     * Shows the page as if its tab had been chosen.
     */
    public static void simulateListSelect(MainActivity activity, int position) {
        activity.viewPager.setCurrentItem(position);
        activity.selectTab(position);
    }

    /**
     * The conversations loaded by ConversationLoadTask2, wrapped as the only element of data, go
     * to the quick-switch strip. Ignored while paused.
     */
    public static void onConversationsLoaded(MainActivity activity, List data) {
        if (!activity.paused && data != null) {
            List<QSItem> items = QSItem.fromConversations((List) data.get(0));
            activity.quickSwitchManager.setItems(items);
        }
    }

    public static void clearConversationTask(MainActivity activity) {
        activity.conversationTask = null;
    }

    @Override
    public void onItemSelected(QSItem item, boolean wasDragged) {
        // A tap opens the conversation; a long press only starts a drag.
        if (!wasDragged && !item.placeholder) {
            startActivity(ChatActivity.createIntent(this, item.conversationId, false));
        }
    }

    /**
     * The main screen has no drop target for quick-switch items, so drags end without effect.
     */
    @Override
    public void dragEntered(View dropTarget) {
    }

    @Override
    public void dragExited(View dropTarget) {
    }

    @Override
    public void onItemDropped(View dropTarget, QSItem item) {
    }
}
