package com.obnezo.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.DragEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lanrodex.bobsled.R;
import com.obnezo.app.MainUsers;
import com.obnezo.app.SdkServicesHost;
import com.obnezo.app.magicwords.MagicWordsJobsTest;
import com.obnezo.app.media.MediaChat;
import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderRequest;
import com.obnezo.poppers.sdk.data.PoppersMessagePlaceholderType;
import com.obnezo.poppers.sdk.ui.PoppersDraggableItem;
import com.obnezo.poppers.sdk.ui.PoppersDrawerLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.MessagingServer;
import standin.PoppersServer;
import unnamed.MessageStatus;
import unnamed.PayloadType;

@RunWith(RobolectricTestRunner.class)
public class PoppersJobsTest {
    private static final String POLL_PAGE = "https://poppers.messaging.example/apps/poll/index.html";

    @Test
    public void poprunOpensAnAppWhosePageRunsItKeepsItsDataAndPostsAndPublishesIntoTheChat() throws Exception {
        ChatActivity chat = openChat();
        WebView page = poprun(chat, "poll");
        assertEquals("", ((EditText) chat.findViewById(R.id.text_input)).getText().toString());
        assertEquals(1, MessagingServer.messages(MediaChat.conv).size());

        assertEquals("{\"state\":\"init\"}", call(page, "getRunState", "state-1"));
        JsonObject instance = json(call(page, "initInstance", "init-2", "{\"question\":\"Lunch?\"}", "run"));
        List<JsonObject> made = PoppersServer.instancesIn(MediaChat.conv);
        assertEquals(1, made.size());
        assertEquals(made.get(0).get("id"), instance.get("id"));
        assertEquals("run", made.get(0).get("state").getAsString());
        assertEquals("{\"state\":\"run\"}", call(page, "getRunState", "state-3"));

        assertEquals("{\"status\":\"ok\"}", call(page, "setUserData", "data-4", "{\"vote\":\"pizza\"}"));
        assertEquals("{\"vote\":\"pizza\"}", call(page, "getUserData", "data-5", "[\"vote\"]"));
        assertEquals("600:{\"error\":\"invalid keys:  \"}", error(page, "getUserData", "data-5a", " "));
        call(page, "sendData", "event-6", "{\"voted\":\"pizza\"}");
        assertEquals("pizza", PoppersServer.events(instance.get("id").getAsString()).get(0)
                .getAsJsonObject("event").get("voted").getAsString());

        call(page, "postMessage", "message-7", "Pizza wins", "ref-8");
        call(page, "postAttachment", "attachment-9", "https://www.example.com/pizza.png", "image/png", "ref-10");
        call(page, "publish", "publish-11", "conversation", "small", "ref-12");
        List<JsonObject> messages = MessagingServer.messages(MediaChat.conv);
        assertEquals("Pizza wins", messages.get(1).get("body").getAsString());
        assertEquals("https://www.example.com/pizza.png", messages.get(2).getAsJsonObject("attachment").get("url").getAsString());
        assertEquals("x-idtm/json;type=popper", messages.get(3).getAsJsonObject("attachment").get("content_type").getAsString());
        MainUsers.await("the messages and the app shown in the chat", () -> MediaChat.shown(chat).size() == 4
                && MediaChat.shown(chat).get(3).attachment.type == PayloadType.POPPER);
        assertEquals("Pizza wins", MediaChat.shown(chat).get(1).body);

        call(page, "appCompleted", "completed-13");
        assertEquals("completed", PoppersServer.instance(instance.get("id").getAsString()).get("state").getAsString());
    }

    @Test
    public void aMessageWithoutAClientReferenceIsShownAtOnceAndSentThroughItsPlaceholder() throws Exception {
        ChatActivity chat = openChat();
        WebView page = poprun(chat, "poll");
        call(page, "initInstance", "init-1", "{}", "run");
        call(page, "postMessage", "message-2", "Vote now", "");
        MainUsers.await("the message sent through the app", () -> MessagingServer.messages(MediaChat.conv).size() == 2);
        JsonObject sent = MessagingServer.messages(MediaChat.conv).get(1);
        assertEquals("Vote now", sent.get("body").getAsString());
        MainUsers.await("the chat's placeholder replaced by the sent message", () -> MediaChat.shown(chat).size() == 2
                && sent.get("id").getAsString().equals(MediaChat.shown(chat).get(1).id));
    }

    @Test
    public void theAppOpensAWindowThatTheBackKeyClosesBeforeTheChat() throws Exception {
        ChatActivity chat = openChat();
        WebView page = poprun(chat, "poll");
        call(page, "initInstance", "init-1", "{}", "run");
        assertEquals("null", call(page, "createDisplay", "display-2", "window", "small"));
        MainUsers.await("the window", () -> window(chat) != null && window(chat).getView() != null);
        WebView windowPage = (WebView) window(chat).getView().findViewById(R.id.poppers_webview);
        MainUsers.await("the app in the window", () -> POLL_PAGE.equals(shadowOf(windowPage).getLastLoadedUrl()));
        assertEquals("600:{\"error\":\"Operation not allowed by specification\"}", error(windowPage, "createDisplay", "d-3", "window", "large"));

        chat.onBackPressed();
        MainUsers.await("the window closed", () -> window(chat) == null);
        assertTrue(!chat.isFinishing());

        // the window again, and the device is turned: the screen is made anew, and the window is kept
        call(page, "createDisplay", "display-4", "window", "small");
        MainUsers.await("the window", () -> window(chat) != null && window(chat).getView() != null);
        chat.recreate();
        ActivityController<?> screen = (ActivityController<?>) field(shadowOf(chat), ShadowActivity.class, "controller");
        ChatActivity turned = (ChatActivity) screen.get();
        MainUsers.await("the window again", () -> window(turned) != null && window(turned).getView() != null);
        assertEquals(1, window(turned).getChildFragmentManager().getFragments().size());
        WebView turnedPage = (WebView) window(turned).getView().findViewById(R.id.poppers_webview);
        MainUsers.await("the app in the window again", () -> POLL_PAGE.equals(shadowOf(turnedPage).getLastLoadedUrl()));

        // the system ends the app in the background, and the user comes back to the chat
        Bundle saved = new Bundle();
        screen.pause().saveInstanceState(saved).stop().destroy();
        ChatActivity back = Robolectric.buildActivity(ChatActivity.class, turned.getIntent()).setup(saved).get();
        MainUsers.await("the window without its app dropped", () -> window(back) == null);
    }

    @Test
    public void aPlaceholderDraggedFromTheAppIntoTheChatBecomesThePublishedApp() throws Exception {
        ChatActivity chat = openChat();
        WebView page = poprun(chat, "poll");
        call(page, "initInstance", "init-1", "{}", "run");
        // The page's dragStarted snapshots the page (a web view that Robolectric leaves without a size, so no
        // snapshot): the dragged item is made here as DragStartedTask makes it, from the page's bridge.
        Object web = field(shadowOf(page).getJavascriptInterface("app_bridge"), "viewHandler");
        PoppersMessagePlaceholderRequest request = new PoppersMessagePlaceholderRequest("drag-2", (String) field(web, "bridgeId"),
                (PoppersAppDescriptor) field(web, "descriptor"), PoppersMessagePlaceholderType.POPPER.getContentType(), "Poll", null, false);
        Intent item = new Intent().putExtra("poppers_draggable_item",
                new PoppersDraggableItem(request, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        ClipData dragged = new ClipData(null, new String[] {"poppers/draggable_item"}, new ClipData.Item(item));

        // the finger leaves the drawer and lets the placeholder go over the chat
        View.OnDragListener target = dragListener(chat.findViewById(R.id.poppers_drawer_layout));
        target.onDrag(null, DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 10, 10, 0, 0, 0, null, dragged.getDescription(), null, null, null, false));
        target.onDrag(null, DragEvent.obtain(DragEvent.ACTION_DROP, 10, 300, 0, 0, 0, null, dragged.getDescription(), dragged, null, null, false));
        String reply = "javascript: poppersHandleResult(\"drag-2\", {\"client_ref\":\"";
        MainUsers.await("the placeholder in the chat", () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith(reply)
                && MediaChat.shown(chat).size() == 2);
        String clientRef = json(shadowOf(page).getLastEvaluatedJavascript().substring(reply.length() - 15).replace(", null);", ""))
                .get("client_ref").getAsString();
        assertEquals(MessageStatus.PENDING, MediaChat.shown(chat).get(1).status);

        call(page, "publish", "publish-3", "conversation", "small", clientRef);
        JsonObject published = MessagingServer.messages(MediaChat.conv).get(1);
        assertEquals(clientRef, published.get("client_ref").getAsString());
        MainUsers.await("the placeholder replaced by the published app", () -> MediaChat.shown(chat).size() == 2
                && published.get("id").getAsString().equals(MediaChat.shown(chat).get(1).id));
    }

    private static Object field(Object object, String name) throws Exception {
        return field(object, object.getClass(), name);
    }

    private static Object field(Object object, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The drag listener set on the view. */
    private static View.OnDragListener dragListener(View view) throws Exception {
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(view);
        Field drag = listeners.getClass().getDeclaredField("mOnDragListener");
        drag.setAccessible(true);
        return (View.OnDragListener) drag.get(listeners);
    }

    private static Fragment window(ChatActivity chat) {
        return chat.getSupportFragmentManager().findFragmentByTag("poppers_window_dialog_fragment");
    }

    @Test
    public void theBridgeRefusesCallsThePageMayNotMakeYet() throws Exception {
        ChatActivity chat = openChat();
        WebView page = poprun(chat, "poll");
        assertEquals("600:\"requestId cannot be null or empty\"", error(page, "getRunState", "undefined"));
        assertEquals("600:{\"error\":\"No instance info available\"}", error(page, "postMessage", "m-1", "Hi", "r-1"));
        assertEquals("600:\"Size small not supported with target drawer\"",
                error(page, "createInstance", "c-2", "{}", "run", "drawer", "small", ""));
        assertEquals("600:{\"error\":\"invalid config json: [1]\"}", error(page, "initInstance", "i-3", "[1]", "run"));
        assertEquals(0, PoppersServer.instancesIn(MediaChat.conv).size());
    }

    private static ChatActivity openChat() throws Exception {
        ChatActivity chat = MediaChat.openChatWithBob();
        SdkServicesHost.start();
        PoppersServer.reset();
        return chat;
    }

    /** Types the /poprun command for the app in the chat and sends it; gives the drawer's page once it shows the app. */
    static WebView poprun(ChatActivity chat, String appId) throws Exception {
        ((EditText) chat.findViewById(R.id.text_input)).setText("/poprun " + appId);
        chat.findViewById(R.id.button_send).performClick();
        WebView page = (WebView) chat.findViewById(R.id.poppers_webview);
        PoppersDrawerLayout drawer = (PoppersDrawerLayout) chat.findViewById(R.id.poppers_drawer_layout);
        MainUsers.await("the app's page", () -> POLL_PAGE.replace("poll", appId).equals(shadowOf(page).getLastLoadedUrl()));
        MainUsers.await("the drawer open", () -> {
            MagicWordsJobsTest.draw(chat); // the drawer slides open as the screen is drawn
            return drawer.isDrawerOpen(GravityCompat.END);
        });
        return page;
    }

    /**
     * The page calls its bridge (app_bridge) as its script does; gives the result the page is
     * handed: the JSON of poppersHandleResult(requestId, result, null), failing on an error.
     */
    static String call(WebView page, String method, String requestId, String... args) throws Exception {
        String reply = reply(page, method, requestId, args);
        assertTrue(method + ": " + reply, reply.endsWith(", null);"));
        return reply.substring(reply.indexOf(", ") + 2, reply.length() - ", null);".length());
    }

    /** As call, for a call that fails: gives "code:result". */
    static String error(WebView page, String method, String requestId, String... args) throws Exception {
        String reply = reply(page, method, requestId, args);
        int code = reply.lastIndexOf(", ");
        return reply.substring(code + 2, reply.length() - 2) + ":" + reply.substring(reply.indexOf(", ") + 2, code);
    }

    private static String reply(WebView page, String method, String requestId, String... args) throws Exception {
        invoke(page, method, requestId, args);
        String start = "javascript: poppersHandleResult(\"" + requestId + "\", ";
        MainUsers.await("the reply to " + method, () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith(start));
        return shadowOf(page).getLastEvaluatedJavascript().substring("javascript: poppersHandleResult(".length());
    }

    /** The page calls the method of its bridge (app_bridge) with these arguments. */
    private static void invoke(WebView page, String method, String requestId, String... args) throws Exception {
        Object bridge = shadowOf(page).getJavascriptInterface("app_bridge");
        Class<?>[] types = new Class<?>[args.length + 1];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        Object[] values = new Object[args.length + 1];
        values[0] = requestId;
        System.arraycopy(args, 0, values, 1, args.length);
        m.invoke(bridge, values);
    }

    private static JsonObject json(String text) {
        return com.google.gson.JsonParser.parseString(text).getAsJsonObject();
    }
}
