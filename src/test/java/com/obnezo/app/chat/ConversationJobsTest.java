package com.obnezo.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.obnezo.app.LaunchActivity;
import com.obnezo.app.MainActivity;
import com.obnezo.app.MessagingTestHost;
import com.obnezo.app.contacts.AddressBook;
import com.obnezo.app.conversations.ConvContactsActivity;
import com.obnezo.app.conversations.ConvSettingsActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.ConvContactItem;
import unnamed.ConversationService;

import standin.MessagingServer;

@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest {
    @Test
    public void aConversationIsCreatedOneToOneAndAsAGroupWhichNeedsATopic() throws Exception {
        final MainActivity main = startWithBobAndCarolInTheAddressBook();

        ConvContactsActivity picker = openPicker(main);
        pick(picker, "Bob Ray");
        picker.findViewById(R.id.action_button).performClick();
        ChatUsers.await("the chat with Bob made", () -> MessagingServer.conversationIds(ChatUsers.ann).size() == 1);
        final String withBob = MessagingServer.conversationIds(ChatUsers.ann).get(0);
        final ConvContactsActivity done = picker;
        ChatUsers.await("the picker done", () -> done.isFinishing());
        returnResult(main, picker);
        ChatActivity chat = (ChatActivity) ChatUsers.awaitScreen(ChatActivity.class);
        assertEquals(withBob, chat.getCurrentId());

        picker = openPicker(main);
        pick(picker, "Bob Ray");
        pick(picker, "Carol Fox");
        picker.findViewById(R.id.action_button).performClick();
        assertEquals("Enter a topic for the new chat.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ((EditText) picker.findViewById(R.id.topic_input)).setText("Lunch club");
        picker.findViewById(R.id.action_button).performClick();
        ChatUsers.await("the group made", () -> MessagingServer.conversationIds(ChatUsers.ann).size() == 2);
        JsonObject group = MessagingServer.conversation(ChatUsers.ann, MessagingServer.conversationIds(ChatUsers.ann).get(1));
        assertEquals("Lunch club", group.get("topic").getAsString());
        assertEquals(3, group.getAsJsonArray("members").size());
    }

    @Test
    public void theGroupsTopicIsChangedItsNotificationsMutedAndAParticipantAdded() throws Exception {
        startWithBobAndCarolInTheAddressBook();
        final String team = MessagingServer.createConversation(ChatUsers.bob, "Team", ChatUsers.ANN);
        final Activity settings = settingsOf(team).get();
        ChatUsers.await("Bob listed", () -> ((ViewGroup) settings.findViewById(R.id.field_layout)).getChildCount() == 1);

        ((CheckBox) settings.findViewById(R.id.notification_checkbox)).performClick();
        ChatUsers.await("the group muted", () -> MessagingServer.conversation(ChatUsers.ann, team).get("is_muted").getAsBoolean());

        settings.findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();
        EditText topic = (EditText) settings.findViewById(R.id.topic);
        assertEquals("Team", topic.getText().toString());
        topic.setText("Dream team");
        settings.findViewById(R.id.action_button).performClick();
        ChatUsers.await("the topic changed", () -> MessagingServer.conversation(ChatUsers.ann, team).get("topic").getAsString().equals("Dream team"));
        ChatUsers.await("the topic saved toast", () -> "Topic saved.".equals(ShadowToast.getTextOfLatestToast()));

        settings.findViewById(R.id.addnew_field).performClick();
        ConvContactsActivity picker = (ConvContactsActivity) ChatUsers.awaitScreen(ConvContactsActivity.class);
        final ListView contacts = (ListView) picker.findViewById(R.id.filtered_list);
        ChatUsers.await("Carol to add", () -> contacts.getCount() == 1);
        pick(picker, "Carol Fox");
        picker.findViewById(R.id.action_button).performClick();
        ChatUsers.await("Carol in the group", () -> MessagingServer.conversation(ChatUsers.ann, team).getAsJsonArray("members").size() == 3);
    }

    @Test
    public void theGroupGetsAnAvatarAndIsLeftAndAChatIsDeleted() throws Exception {
        startWithBobAndCarolInTheAddressBook();
        final String team = MessagingServer.createConversation(ChatUsers.bob, "Team", ChatUsers.ANN, ChatUsers.CAROL);
        final String withBob = MessagingServer.createConversation(ChatUsers.bob, null, ChatUsers.ANN);
        MessagingServer.postMessage(ChatUsers.bob, withBob, "Hi Ann");
        ActivityController<ConvSettingsActivity> settings = settingsOf(team);
        final ConvSettingsActivity screen = settings.get();
        ChatUsers.await("the group's settings", () -> screen.findViewById(R.id.top_avatar_label).isShown());
        screen.findViewById(R.id.top_avatar_layout).performClick();
        ChatUsers.choose(screen, "Choose from gallery");
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(3, gallery.intent.getIntExtra("type", 0));
        // the media screen gives the picked picture back
        File picture = new File(screen.getCacheDir(), "team.jpg");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        settings.pause().stop();
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().putExtra("uri", Uri.fromFile(picture)).putExtra("mimetype", "image/jpeg"));
        settings.start().resume();
        ChatUsers.await("the group's avatar on the server", () -> MessagingServer.conversation(ChatUsers.ann, team).has("avatar_url"));

        screen.findViewById(R.id.button_leave).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the chat Team?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatUsers.await("Ann out of the group", () -> !MessagingServer.conversationIds(ChatUsers.ann).contains(team)
                && ConversationService.getConversation(team, false) == null);

        final ConvSettingsActivity chatSettings = settingsOf(withBob).get();
        ChatUsers.await("the chat's settings", () -> ((Button) chatSettings.findViewById(R.id.button_leave)).getText().toString().equals("Delete chat"));
        chatSettings.findViewById(R.id.button_leave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatUsers.await("the chat gone", () -> MessagingServer.conversation(ChatUsers.ann, withBob).get("latest_message") == null
                && ConversationService.getConversation(withBob, false) == null);
    }

    @Test
    public void theConversationScreensSayWhyTheyCantGoOn() throws Exception {
        MainActivity main = startWithBobAndCarolInTheAddressBook();
        final String team = MessagingServer.createConversation(ChatUsers.bob, "Team", ChatUsers.ANN);

        final ConvContactsActivity picker = openPicker(main);
        picker.findViewById(R.id.action_button).performClick();
        closeDialog("Select at least one contact.");
        MessagingServer.setFailing("POST", "conversations");
        pick(picker, "Bob Ray");
        picker.findViewById(R.id.action_button).performClick();
        ChatUsers.await("the failure told", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        closeDialog("The chat could not be created.");
        assertTrue(picker.isFinishing());

        final ConvSettingsActivity settings = settingsOf(team).get();
        ChatUsers.await("the group's settings", () -> settings.findViewById(R.id.top_avatar_label).isShown());
        settings.findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();
        EditText topic = (EditText) settings.findViewById(R.id.topic);
        topic.setText("  ");
        settings.findViewById(R.id.action_button).performClick();
        closeDialog("Enter a topic for the chat.");
        MessagingServer.setFailing("PUT", "conversations/" + team);
        topic.setText("Dream team");
        settings.findViewById(R.id.action_button).performClick();
        ChatUsers.await("the failure told", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        closeDialog("The topic could not be saved.");
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();

        // offline
        shadowOf((ConnectivityManager) MessagingTestHost.service().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settings.findViewById(R.id.button_leave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ChatUsers.await("the failure told", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
        closeDialog("The chat could not be deleted.");
        assertTrue(MessagingServer.conversationIds(ChatUsers.ann).contains(team));
    }

    /** The shown dialog says that; it is closed. */
    private static void closeDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens the chat and taps its header; the settings screen it asks for, with its controller. */
    private static ActivityController<ConvSettingsActivity> settingsOf(String conversationId) throws Exception {
        final ChatActivity chat = ChatUsers.openChat(conversationId);
        ChatUsers.await("the chat loaded", () -> ((TextView) chat.findViewById(R.id.conversation_title)).length() > 0);
        chat.findViewById(R.id.conversation_info_layout).performClick();
        final Intent[] asked = new Intent[1];
        ChatUsers.await("the settings asked for", () -> (asked[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(ConvSettingsActivity.class, asked[0]).setup();
    }

    /** Bob and Carol in the address book, Ann signed in: the main screen once the app knows them. */
    private static MainActivity startWithBobAndCarolInTheAddressBook() throws Exception {
        AddressBook.install();
        AddressBook.add("Bob Ray", ChatUsers.BOB);
        AddressBook.add("Carol Fox", ChatUsers.CAROL);
        ChatUsers.serve();
        ChatUsers.signIn();
        Screens.start(LaunchActivity.class);
        final MainActivity main = (MainActivity) ChatUsers.awaitScreen(MainActivity.class);
        ChatUsers.await("Bob and Carol found", () -> MainActivity.getDatabase(main).getDeliveries().size() == 2);
        return main;
    }

    /** Taps the new conversation button of the conversations page and gives the contact picker. */
    private static ConvContactsActivity openPicker(MainActivity main) throws Exception {
        main.findViewById(R.id.new_conversation_button).performClick();
        final ConvContactsActivity picker = (ConvContactsActivity) ChatUsers.awaitScreen(ConvContactsActivity.class);
        final ListView contacts = (ListView) picker.findViewById(R.id.filtered_list);
        ChatUsers.await("Bob and Carol to choose", () -> contacts.getCount() == 2);
        return picker;
    }

    private static void pick(ConvContactsActivity picker, String name) {
        ListView contacts = (ListView) picker.findViewById(R.id.filtered_list);
        for (int i = 0; i < contacts.getCount(); i++) {
            if (((ConvContactItem) contacts.getItemAtPosition(i)).getDisplayName().equals(name)) {
                contacts.performItemClick(contacts.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no contact " + name);
    }

    /** Hands the finished activity's result to the one that started it, as the system does. */
    private static void returnResult(Activity caller, Activity finished) {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
