package com.obnezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.conversations.ConvContactsActivity;
import com.obnezo.app.conversations.ConvSettingsActivity;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.app.web.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.MessagingServer;
import standin.PushService;
import unnamed.ContentWebFragment;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    @Test
    public void theTabsSwitchThePages() throws Exception {
        MainUsers.serve();
        MainActivity main = MainUsers.signIn();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tabs);
        assertTrue(tabs.getChildAt(0).isSelected());
        tabs.getChildAt(2).performClick();
        MainUsers.await("the more page", () -> pager.getCurrentItem() == 2 && main.findViewById(R.id.faq_item) != null);
        assertTrue(tabs.getChildAt(2).isSelected());
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected() && !tabs.getChildAt(2).isSelected());
    }

    @Test
    public void theMoreTabShowsTheVersionAndOpensTheFaqAndTheTermsInTheWebScreen() throws Exception {
        MainUsers.serve();
        MainActivity main = MainUsers.signIn();
        ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(2).performClick();
        MainUsers.await("the more page", () -> main.findViewById(R.id.faq_item) != null);
        assertEquals("Messaging version 1.0 - 1", text(main.getWindow().getDecorView(), R.id.version));

        main.findViewById(R.id.faq_item).performClick();
        WebActivity faq = (WebActivity) MainUsers.awaitScreen(WebActivity.class);
        assertEquals("FAQ", ((Toolbar) faq.findViewById(R.id.toolbar)).getTitle());
        WebView page = ((ContentWebFragment) faq.getSupportFragmentManager().findFragmentByTag("web")).getWebView();
        assertEquals("file:///android_asset/web/faq.html", shadowOf(page).getLastLoadedUrl());
        main.findViewById(R.id.terms_item).performClick();
        Intent terms = MainUsers.awaitStarted(WebActivity.class.getName());
        assertEquals("Terms of use|file:///android_asset/web/terms.html",
                terms.getStringExtra("title") + "|" + terms.getStringExtra("url"));
    }

    @Test
    public void theConversationsListIsSyncedNewestFirstAndFollowsTheServer() throws Exception {
        MainUsers.serve();
        String single = MessagingServer.createConversation(MainUsers.bob, null, MainUsers.ANN);
        MessagingServer.postMessage(MainUsers.bob, single, "Hi Ann");
        MessagingServer.postMessage(MainUsers.bob, single, "Are you there?");
        String group = MessagingServer.createConversation(MainUsers.bob, "Trip", MainUsers.ANN);
        MessagingServer.postMessage(MainUsers.bob, group, "Who comes?");
        MainActivity main = MainUsers.signIn();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.filtered_list);
        MainUsers.awaitValue("Trip|Who comes?|/Bob Ray|Are you there?|", () -> rows(list));

        MessagingServer.setTyping(MainUsers.bob, single);
        MainUsers.awaitValue("Trip|Who comes?|/Bob Ray|typing…|", () -> rows(list));
        MessagingServer.postMessage(MainUsers.bob, single, "Lunch?");
        MainUsers.awaitValue("Bob Ray|Lunch?|3/Trip|Who comes?|", () -> rows(list));

        View page = (View) list.getParent().getParent();
        ((EditText) page.findViewById(R.id.search_edit)).setText("tri");
        MainUsers.awaitValue("Trip|Who comes?|", () -> rows(list));
        ((EditText) page.findViewById(R.id.search_edit)).setText("zoe");
        MainUsers.awaitValue("", () -> rows(list));
        assertEquals("No results", text(page, R.id.empty_label));
    }

    @Test
    public void aLongPressOpensSettingsAddsPeopleLeavesAGroupAndDeletesAChat() throws Exception {
        MainUsers.serve();
        String single = MessagingServer.createConversation(MainUsers.bob, null, MainUsers.ANN);
        MessagingServer.postMessage(MainUsers.bob, single, "Hi Ann");
        String group = MessagingServer.createConversation(MainUsers.bob, "Trip", MainUsers.ANN);
        MainActivity main = MainUsers.signIn();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.filtered_list);
        MainUsers.await("both conversations listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        assertEquals("View|Leave|Add people", choose(main, list, 0, "View"));
        Intent settings = MainUsers.awaitStarted(ConvSettingsActivity.class.getName());
        assertEquals(group, settings.getStringExtra("conversationid"));
        assertTrue(settings.getBooleanExtra("isgroup", false));
        choose(main, list, 0, "Add people");
        assertEquals(group, MainUsers.awaitStarted(ConvContactsActivity.class.getName()).getStringExtra("conversationid"));

        choose(main, list, 0, "Leave");
        assertEquals("Leave the chat Trip?", confirm());
        MainUsers.await("Ann out of the group", () -> !MessagingServer.conversationIds(MainUsers.ann).contains(group));
        MainUsers.await("the group gone from the list", () -> list.getAdapter().getCount() == 1);

        assertEquals("View|Delete|Add people", choose(main, list, 0, "Delete"));
        assertEquals("Delete the chat with Bob Ray?", confirm());
        MainUsers.await("the chat gone from the list", () -> list.getAdapter().getCount() == 0);
        TextView empty = (TextView) main.findViewById(R.id.empty_label);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.app_conversations_empty), empty.getText().toString());
        assertTrue(PushService.sentTo(MainUsers.ann).toString().contains("{\"type\":\"conversationdeleted\",\"conversation_id\":\"" + single));
    }

    @Test
    public void aMessageFromBobRaisesOneNotificationAndTheBadgeUntilTheChatIsOpened() throws Exception {
        MainUsers.serve();
        Application app = RuntimeEnvironment.getApplication();
        installLauncher(app);
        String single = MessagingServer.createConversation(MainUsers.bob, null, MainUsers.ANN);
        MessagingServer.postMessage(MainUsers.bob, single, "Hi Ann");
        MainActivity main = MainUsers.signIn();
        StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.filtered_list);
        MainUsers.await("the chat listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        MessagingServer.postMessage(MainUsers.bob, single, "Lunch?");
        MessagingServer.postMessage(MainUsers.bob, single, "At noon");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MainUsers.await("the notification of the last message", () -> shadowOf(manager).size() == 1
                && "At noon".equals(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText()));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Bob Ray", shadowOf(notification).getContentTitle());
        MainUsers.await("the badge", () -> badge(app) == 1);

        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        Intent chat = opened[opened.length - 1];
        assertEquals(single, chat.getStringExtra("convid"));
        Screens.start(chat);
        MainUsers.await("the notification cleared", () -> shadowOf(manager).size() == 0);
        MainUsers.await("the badge cleared", () -> badge(app) == 0);
    }

    /** A home screen app that shows badges (the device's launcher). */
    static void installLauncher(Application app) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "launcher.example";
        home.activityInfo.name = "launcher.example.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
        for (String action : new String[] {"android.intent.action.BADGE_COUNT_UPDATE", "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"}) {
            ResolveInfo receiver = new ResolveInfo();
            receiver.activityInfo = new ActivityInfo();
            receiver.activityInfo.packageName = "launcher.example";
            receiver.activityInfo.name = "launcher.example.BadgeReceiver";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), receiver);
        }
    }

    /** The last count the app gave the launcher's badge, or -1. */
    static int badge(Application app) {
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction().endsWith("BADGE_COUNT_UPDATE")) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    /** Long-presses a row, picks an option of its dialog; gives the options offered. */
    static String choose(MainActivity main, StickyListHeadersListView list, int position, String option) {
        ListView rows = list.getWrappedList();
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, position, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("list_dialog");
        ListView options = (ListView) dialog.getDialog().findViewById(R.id.listview);
        StringBuilder offered = new StringBuilder();
        int chosen = -1;
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            String label = ((ListDialogItem) options.getAdapter().getItem(i)).label;
            offered.append(i > 0 ? "|" : "").append(label);
            chosen = label.equals(option) ? i : chosen;
        }
        options.performItemClick(null, chosen, 0);
        ShadowLooper.idleMainLooper();
        return offered.toString();
    }

    /** Answers yes to the confirmation dialog shown; gives its question. */
    public static String confirm() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String question = ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return question;
    }

    /** The rows of the list as the user reads them, separated by "/". */
    static String rows(StickyListHeadersListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.append(i > 0 ? "/" : "").append(row(list, i));
        }
        return rows.toString();
    }

    /** A row of the list as the user reads it: title|description|unread count (or empty). */
    static String row(StickyListHeadersListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(position, null, list.getWrappedList());
        View count = row.findViewById(R.id.count_layout);
        return text(row, R.id.title) + "|" + text(row, R.id.description).trim() + "|"
                + (count.getVisibility() == View.VISIBLE ? text(row, R.id.count) : "");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
