package com.obnezo.app.chat;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.MainUsers;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.ConversationService;
import unnamed.MessageItem;

import standin.MessagingServer;

/**
 * The messaging app's users of MainUsers, Ann (signed in on this device) and Bob, with Carol, a third
 * user of the stand-in server; and what the chat screens show.
 */
final class ChatUsers {
    static final String ANN = MainUsers.ANN;
    static final String BOB = MainUsers.BOB;
    static final String CAROL = "+14155550103";
    static String ann;
    static String bob;
    static String carol;

    private ChatUsers() {
    }

    /** Empty stand-in servers with Ann, Bob and Carol (a test then adds what the server holds before signIn). */
    static void serve() {
        MainUsers.serve();
        ann = MainUsers.ann;
        bob = MainUsers.bob;
        carol = MessagingServer.createUser(CAROL, "secret", "Carol", "Fox");
    }

    /** Ann signed in on this device, the service running and registered for the server's pushes. */
    static void signIn() throws Exception {
        MainUsers.signIn();
    }

    /** Lets the main looper and the service's threads run until the condition holds (up to 20 s). */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Opens the chat of a conversation once the app has it with its latest message, as its list shows it. */
    static ChatActivity openChat(final String conversationId) throws Exception {
        List<JsonObject> messages = MessagingServer.messages(conversationId);
        final String latest = messages.isEmpty() ? null : messages.get(messages.size() - 1).get("id").getAsString();
        await("the conversation synced", () -> {
            Conversation stored = ConversationService.getConversation(conversationId, false);
            return stored != null && (latest == null || stored.lastMessage != null && latest.equals(stored.lastMessage.id));
        });
        return (ChatActivity) Screens.start(ChatActivity.createIntent(RuntimeEnvironment.getApplication(), conversationId, false));
    }

    /** The messages that a chat list shows, in order. */
    static List<ChatMessage> shown(ListView list) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MessageItem) {
                messages.add(((MessageItem) adapter.getItem(i)).message);
            }
        }
        return messages;
    }

    /** The bodies of the shown messages, with their status: "Hi Ann (RECEIVED)". */
    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (ChatMessage m : shown(list)) {
            texts.add(m.body + " (" + m.status + ")");
        }
        return texts;
    }

    /** The row view of the shown message at that index, or null while it is off screen. */
    static View row(ListView list, int index) {
        return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
    }

    /** Chooses an entry of the list dialog that the activity shows. */
    static void choose(FragmentActivity activity, String label) {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("list_dialog");
        ListView entries = (ListView) dialog.getDialog().findViewById(R.id.listview);
        for (int i = 0; i < entries.getCount(); i++) {
            if (((ListDialogItem) entries.getItemAtPosition(i)).label.equals(label)) {
                entries.performItemClick(entries.getChildAt(i), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** The initials shown on the quick switch strip, in order. */
    static List<String> quickSwitch(Activity activity) {
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.quick_switch_view);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView initials = (TextView) strip.getChildAt(i).findViewById(R.id.initials);
            if (initials != null) {
                shown.add(initials.getText().toString());
            }
        }
        return shown;
    }

    /** Taps the quick switch item with the given initials. */
    static void tapQuickSwitch(Activity activity, String initials) {
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.quick_switch_view);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView shown = (TextView) strip.getChildAt(i).findViewById(R.id.initials);
            if (shown != null && shown.getText().toString().equals(initials)) {
                strip.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no quick switch item " + initials + " in " + quickSwitch(activity));
    }

    /** The grid (of emoji or stickers) with that id on screen, or null. */
    static GridView grid(Activity activity, int id) {
        List<GridView> grids = new ArrayList<GridView>();
        collect(activity.getWindow().getDecorView(), id, grids);
        return grids.isEmpty() ? null : grids.get(0);
    }

    private static void collect(View view, int id, List<GridView> grids) {
        if (view.getId() == id && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            grids.add((GridView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, grids);
            }
        }
    }

    /** Waits until the app asks for the given screen, and starts it. */
    static Activity awaitScreen(Class<? extends Activity> screen) throws Exception {
        return MainUsers.awaitScreen(screen);
    }
}
