package com.obnezo.app.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.MainActivity;
import com.obnezo.app.MainUsers;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.sdk.data.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.MessagingServer;

import unnamed.MessageItem;

/**
 * Ann signed in (MainUsers) with a conversation with Bob, the app started at its launcher and that
 * conversation's chat opened from the main screen's list, as the user does before sending media.
 */
public final class MediaChat {
    /** The conversation with Bob of the last openChatWithBob. */
    public static String conv;

    private MediaChat() {
    }

    public static ChatActivity openChatWithBob() throws Exception {
        MainUsers.serve();
        conv = MessagingServer.createConversation(MainUsers.bob, null, MainUsers.ANN);
        MessagingServer.postMessage(MainUsers.bob, conv, "Hi Ann");
        MainActivity main = MainUsers.signIn();
        final StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.filtered_list);
        MainUsers.await("the conversation listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.getWrappedList().performItemClick(list.getWrappedList().getChildAt(0), 0, 0);
        final ChatActivity chat = (ChatActivity) MainUsers.awaitScreen(ChatActivity.class);
        MainUsers.await("Bob's message shown", () -> shown(chat).size() == 1);
        return chat;
    }

    /** The messages the chat's list shows, in order. */
    public static List<ChatMessage> shown(Activity chat) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.list)).getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof MessageItem) {
                messages.add(((MessageItem) adapter.getItem(i)).message);
            }
        }
        return messages;
    }

    /** Presses the entry with this text in the app's list dialog (ListDialogFragment) that is showing. */
    public static void chooseInList(FragmentActivity activity, String entry) throws Exception {
        MainUsers.await("the list dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("list_dialog") != null
                && activity.getSupportFragmentManager().findFragmentByTag("list_dialog").getView() != null);
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("list_dialog").getView()
                .findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(((ListDialogItem) list.getAdapter().getItem(i)).label)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** Waits until the app starts an activity of this class, and starts it (to resumed). */
    public static <T extends Activity> ActivityController<T> follow(Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, MainUsers.awaitStarted(screen.getName())).setup();
    }

    /**
     * The activity that was asked for (another app: a picker, the camera) answers: the asking
     * activity pauses while it shows, gets the result, and resumes, as on a device.
     */
    public static void answer(ActivityController<?> asking, ShadowActivity.IntentForResult request, int resultCode,
            Intent data) {
        asking.pause().stop();
        shadowOf(asking.get()).receiveResult(request.intent, resultCode, data);
        asking.restart().resume();
    }

    public static void picture(Activity activity, String name) throws Exception {
        Screens.picture(activity, name);
    }

    /** The view of this id in the last message row that has one (the chat's list laid out). */
    public static View lastRowView(Activity chat, int viewId) {
        ListView list = (ListView) chat.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(viewId);
            found = view != null ? view : found;
        }
        return found;
    }

    /**
     * The colour in the middle of the picture that the last message row with this image view shows
     * (the chat's list laid out as on a 480x800 screen); 0 when it shows no bitmap.
     */
    public static int pictureColor(Activity chat, int imageViewId) {
        View view = lastRowView(chat, imageViewId);
        ImageView image = view instanceof ImageView ? (ImageView) view : null;
        if (image == null || !(image.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** True when the colours differ by at most 16 in each channel. */
    public static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) <= 16
                && Math.abs(Color.green(color) - Color.green(expected)) <= 16
                && Math.abs(Color.blue(color) - Color.blue(expected)) <= 16;
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
