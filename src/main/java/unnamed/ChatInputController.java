/*
 * Drives the chat input bar. Its buttons and text field send typed text, stickers, emoji, audio
 * attachments and slash commands through the messaging service. It keeps at most one child panel
 * (emoji, sticker or the keyboard placeholder) in the fragment container, and tracks it in
 * currentFragment. The chat fragment calls onResume to register this object with the host's type
 * filter, the back-press slot and the audio player; onPause detaches those and saves a
 * per-conversation draft that onResume reloads. App commands are asynchronous: handleAppCommand
 * records a pending request id and listener, and popperResponseListener clears them when the
 * matching response arrives.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obnezo.app.MainActivity;
import com.obnezo.app.chat.ChatEditText;
import com.obnezo.app.chat.ChatEditTextListener;
import com.obnezo.app.util.ListDialogItem;
import com.obnezo.poppers.sdk.app.PoppersRequest;
import com.obnezo.poppers.sdk.app.PoppersResponse;
import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.data.PoppersSize;
import com.obnezo.poppers.sdk.data.PoppersTarget;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.data.User;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MessageComposer, which supplies the host and fragment fields used throughout.
 * Implementing all these callback interfaces lets one object receive text-field, emoji, sticker,
 * soft-keyboard, picker and back-press events.
 */
public final class ChatInputController extends MessageComposer implements ChatEditTextListener, EmojiListener,
        StickerSelectionListener, SoftKeyboardCallback, PhotoPickerListener, BackPressListener {

    private ChatEditText editText;
    private ImageButton recordButton;
    private ImageButton emojiButton;
    private Button sendButton;
    /**
     * Time in milliseconds of the last typing notification. It is reset to 0 on resume and after a
     * send, so the next keystroke always notifies.
     */
    private long lastTypingTime;
    /**
     * Conversation of the last typing notification; when the conversation changes, a notification
     * is sent no matter how recent the last one was.
     */
    private String lastTypingConversationId;
    private AudioNoteRecorderPresenter inputViewHelper;
    /**
     * The panel currently placed in R.id.fragment_container, or null. The toggle methods check its
     * type to decide whether to open a panel or go back to the keyboard.
     */
    Fragment currentFragment;

    public ChatInputController(ChatHost host, ChatFragment fragment) {
        super(host, fragment);

        View view = fragment.getView();
        // The presenter owns the audio recording layout. onResume also installs it as the audio
        // player's listener.
        inputViewHelper = new AudioNoteRecorderPresenter(fragment.getActivity(), view, this);

        recordButton = (ImageButton) view.findViewById(R.id.button_record);

        sendButton = (Button)view.findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTypedMessage();
            }
        });

        editText = (ChatEditText)view.findViewById(R.id.text_input);
        editText.setChatEditTextListener(this);

        emojiButton = (ImageButton)view.findViewById(R.id.button_emoji);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEmojiFragment();
            }
        });

        ImageButton cameraButton =(ImageButton) view.findViewById(R.id.attachment_camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachment(1);
            }
        });

        ImageButton stickersButton =(ImageButton) view.findViewById(R.id.attachment_stickers);
        stickersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStickerFragment();
            }
        });

        ImageButton youtubeButton =(ImageButton) view.findViewById(R.id.attachment_youtube);
        youtubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoSourceDialog();
            }
        });

        ImageButton locationButton =(ImageButton) view.findViewById(R.id.attachment_location);
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAttachment(7);
            }
        });
    }

    @Override
    public void onPause() {
        // The panel is removed and the listeners detached first, so no events reach this
        // controller while it is paused. The draft is saved last, from the text still in the
        // field.
        hideFragment(true);
        host.getTypeFilter().listener = null;
        host.setSortOrder((BackPressListener)null);
        inputViewHelper.cancelRecording();
        AudioNotePlayer.getInstance().listener = null;
        AudioNotePlayer.getInstance().release();
        saveDraft();
    }

    @Override
    public void onResume() {
        host.getTypeFilter().listener = this;
        // With the time reset, the first keystroke after resuming sends a typing notification
        // straight away.
        lastTypingTime = 0;
        host.setSortOrder(this);
        AudioNotePlayer.getInstance().listener = inputViewHelper;
        loadDraft();
        editText.requestFocus();
    }

    @Override
    public void onDestroyView() {
        hideFragment(true);
    }

    @Override
    public void onTextLengthChanged(int length) {
        // The send or record button is switched first, so it also updates when capture is disabled
        // or there is no conversation.
        setSendButtonVisible(length>0);

        if (!fragment.isCaptureEnabled()) {
            return;
        }

        String conversationId = fragment.getConversationId();
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Throttles typing notifications to one per 3000 ms per conversation. For example,
        // keystrokes at 0, 1000 and 3500 ms in the same conversation notify at 0, skip 1000 (a gap
        // of 1000 is under 3000) and notify at 3500.
        if (!conversationId.equals(lastTypingConversationId) ||
                (currentTime - lastTypingTime >= 3000)) {
            lastTypingTime = currentTime;
            lastTypingConversationId = conversationId;
            ConversationService messaging = MessagingManager.getMessageDeliveryHandler();
            if (TextUtils.isEmpty(conversationId)) {
                throw new IllegalArgumentException("conversationId may not be null or empty");
            }
            // typing notification request
            AppRequest request = new AppRequest(777);
            request.extras.putString("conversationid", conversationId);
            request.extras.putBoolean("convistyping", true);
            messaging.sendRequest(request, false);
        }
    }

    /**
     * Keeps exactly one of the send and record buttons visible: send when there is text, record
     * when the field is empty.
     */
    private void setSendButtonVisible(boolean visible) {

        if (visible) {
            sendButton.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.GONE);
        }
        else {
            sendButton.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onEditorSend() {
        sendTypedMessage();
        return true;
    }

    @Override
    public boolean onBackKeyPressed() {
        return onBackPressed();
    }

    private void toggleEmojiFragment() {
        // When the emoji panel is already showing, the button goes back to the keyboard
        // placeholder. Otherwise the emoji panel replaces whatever is in the container.
        if (currentFragment != null && currentFragment instanceof EmojiFragment) {
            showKeyboard();
        }
        else {
            host.getTypeFilter().show();
            FragmentManager fm = fragment.getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // This local `fragment` hides the inherited chat fragment field for the rest of the
            // block. The child fragment manager was already taken from the chat fragment on the
            // line above. An existing "emoji" fragment is reused by tag.
            EmojiFragment fragment = (EmojiFragment)fm.findFragmentByTag("emoji");
            if (fragment == null) {
                fragment = new EmojiFragment();
            }
            fragment.listener = this;
            transaction.replace(R.id.fragment_container, fragment, "emoji");
            transaction.commit();
            currentFragment = fragment;
            // Passing false keeps the panel just added; only the type filter and keyboard
            // visibility are updated.
            hideFragment(false);
            // Shows the keyboard icon, so the next press of the button reads as going back to the
            // keyboard.
            setEmojiIcon(false);
        }
    }

    /**
     * The type code goes unchanged to the chat fragment, and any open panel is then closed with
     * the emoji icon restored.
     */
    private void openAttachment(int type) {
        fragment.openAttachment(type);
        hideFragment(true);
    }

    private void showVideoSourceDialog() {
        Resources resources = fragment.getResources();
        ArrayList<ListDialogItem> items = new ArrayList<>();
        // The ids 1 to 3 identify the choices. The dialog reports the selection to the chat
        // fragment, which is set as its target below.
        items.add(new ListDialogItem(1, resources.getString(R.string.app_videoselect_camera)));
        items.add(new ListDialogItem(2, resources.getString(R.string.app_videoselect_gallery)));
        items.add(new ListDialogItem(3, resources.getString(R.string.app_videoselect_youtube)));
        ListDialogFragment dialog = ListDialogFragment.newInstance(items, resources.getString(R.string.app_title_select_video_source), 0, null);
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getActivity().getSupportFragmentManager(), "list_dialog");
    }

    private void toggleStickerFragment() {
        // Unlike the emoji toggle, this resets the emoji icon first in both branches, because the
        // sticker panel does not take over that button.
        setEmojiIcon(true);
        if (currentFragment != null && currentFragment instanceof StickerFragment) {
            showKeyboard();
        }
        else {
            host.getTypeFilter().show();
            FragmentManager fm = fragment.getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Same shadowing as in toggleEmojiFragment: from here on, `fragment` is the
            // StickerFragment, found by tag "stickers" or created new.
            StickerFragment fragment = (StickerFragment)fm.findFragmentByTag("stickers");
            if (fragment == null) {
                fragment = new StickerFragment();
            }
            fragment.listener = this;
            transaction.replace(R.id.fragment_container, fragment, "stickers");
            transaction.commit();
            currentFragment = fragment;
            hideFragment(false);
        }
    }

    @Override
    public void onEditTextClicked() {
        host.getTypeFilter().show();
        setEmojiIcon(true);
    }

    @Override
    public void onImageSelected(Uri uri) {
        // Passes the picked Uri to the messaging service as an "audio/mp4" attachment, but only
        // when capture is enabled and a conversation id exists. The text field is shown again in
        // every case past the capture check.
        if (!fragment.isCaptureEnabled()) {
            return;
        }
        editText.setVisibility(View.VISIBLE);
        String conversationId = fragment.getConversationId();
        if (!TextUtils.isEmpty(conversationId)) {
            MessagingManager.getMessageDeliveryHandler().sendAttachment(conversationId, "audio/mp4", uri);
        }
    }

    @Override
    public void onCancelled() {
        fragment.showToast(R.string.app_audio_recording_error);
    }

    @Override
    public void onRemoveSelected() {
        fragment.showToast(R.string.app_press_longer);
    }

    @Override
    public void onGallerySelected() {
        // Hides the text field while the gallery is in use; onCameraSelected and onImageSelected
        // make it visible again.
        editText.setVisibility(View.GONE);
    }

    @Override
    public void onCameraSelected() {
        editText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDone() {
        fragment.showToast(R.string.app_audio_playing_error);
    }

    @Override
    public void onKeyboardSizeSaved() {
        // Once the keyboard height is known, the keyboard placeholder fragment is put in the
        // container.
        showKeyboardFragment();
    }

    @Override
    public void onKeyboardHidden() {

        // Only the keyboard placeholder is removed when the soft keyboard hides. An emoji or
        // sticker panel stays open.
        if (currentFragment == null || !(currentFragment instanceof KeyboardFragment)) {
            return;
        }
        removeCurrentFragment();
    }

    @Override
    public boolean onBackPressed() {

        // Back is handled in priority order: first an open recording layout is cancelled and
        // animated out, then an open panel is closed. Returning false lets the host handle back.
        // The audio player is released on every back press.
        AudioNoteRecorderPresenter recorder = inputViewHelper;
        AudioNotePlayer.getInstance().release();
        if (recorder.layout.getVisibility() == View.VISIBLE) {
            recorder.cancelRecording();
            recorder.layout.startAnimation(recorder.hideAnimation);
            return true;
        }

        if (currentFragment != null) {
            hideFragment(true);
            return true;
        }
        return false;
    }

    @Override
    public void onStickerSelected(Sticker sticker) {

        // A disabled capture or a missing conversation makes this return quietly. A sticker
        // without a path or MIME type throws instead.
        if (!fragment.isCaptureEnabled()) {
            return;
        }
        String conversationId = fragment.getConversationId();
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }
        ConversationService messaging = MessagingManager.getMessageDeliveryHandler();
        String mimeType = sticker.mimeType;
        String asset = sticker.path;
        if (TextUtils.isEmpty(asset)) {
            throw new IllegalArgumentException("Asset filename cannot be null.");
        }
        if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("Mimetype cannot be null or empty.");
        }
        // sticker attachment request
        AppRequest request = new AppRequest(1025);
        request.extras.putSerializable("atttype", PayloadType.STICKER);
        request.extras.putString("conversationid", conversationId);
        request.extras.putString("mimetype", mimeType);
        request.extras.putString("asset", asset);
        // The sticker path is sent as the asset, and again as the analytics asset id below.
        request.extras.putString("msgsound", null);
        messaging.sendRequest(request, true);
        Analytics.logEventWithAttribute("Chat Send_Sticker Action", "asset_id", sticker.path);
    }

    @Override
    public void onBackspace() {

        if (!fragment.isCaptureEnabled()) {
            return;
        }
        // Sends a single DEL key-down event, so the text field applies its own delete handling to
        // the selection or the character before the cursor.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        editText.dispatchKeyEvent(down);
    }

    @Override
    public void onEmojiSelected(Emoji emoji) {

        if (!fragment.isCaptureEnabled()) {
            return;
        }
        ChatEditText editText = this.editText;
        String text = emoji.getUnicode();
        // A selection index can be -1 when there is no cursor; clamping to 0 inserts at the start.
        // min and max allow a backwards selection: start 5, end 2 replaces the range 2 to 5 with
        // the emoji.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
    }

    /**
     * Swaps the container to the keyboard placeholder, restores the emoji icon and asks the input
     * method to show the soft keyboard on the text field.
     */
    void showKeyboard() {

        setEmojiIcon(true);
        host.getTypeFilter().show();
        showKeyboardFragment();
        InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && editText != null) {
            imm.showSoftInput(editText, 0);
            editText.requestFocus();
        }
    }

    void setEmojiIcon(boolean normal) {
        // true shows the emoji icon; false shows the keyboard icon, used while the emoji panel is
        // open.
        emojiButton.setImageResource(normal?R.drawable.emoji_btn: R.drawable.keyboard_btn);
    }

    /**
     * Trimmed empty text or a missing conversation returns early and leaves the field as it is.
     * Commands are matched by prefix in the order below. infobell set to true means a command
     * handled the text, so no plain message is sent.
     */
    void sendTypedMessage() {

        if (!fragment.isCaptureEnabled()) {
            return;
        }
        boolean infobell = false;
        String text = editText.getText().toString().trim();
        String conversationId = fragment.getConversationId();
        if (text.length() == 0 || TextUtils.isEmpty(conversationId)) {
            return;
        }

        if (text.startsWith("/poprun")) {
            // If handleAppCommand returns false (its third token is not a web URL), the whole text
            // is sent below as an ordinary message.
            infobell = handleAppCommand(text);
        } else if (text.startsWith("/poptest")) {
            // Appending a fixed second token turns "/poptest" into the single-app descriptor
            // request in handleAppCommand.
            infobell = handleAppCommand(text + " YOUR_POPPERS_APP_ID" );
        } else if (text.startsWith("/debuginfo")) {
            // Sends pairs of messages, each label followed by its value: device info with spaces
            // turned into newlines, app version, current user id, and the push app id and token.
            // The push values are read from the "idtm_<package>" preferences, with "UNKNOWN" used
            // when a key is missing.
            String appVersion = AppUtils.getAppVersionInfo(fragment.getContext());
            String prefName = "idtm_" + fragment.getContext().getPackageName();
            SharedPreferences prefs = fragment.getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
            String gcm = prefs.getString("push_token", "UNKNOWN");
            String senderId = prefs.getString("push_app_id", "UNKNOWN");
            ConversationService messaging = MessagingManager.getMessageDeliveryHandler();
            messaging.sendMessage(fragment.getConversationId(), "Your device is:", null);
            messaging.sendMessage(fragment.getConversationId(), AppUtils.getDeviceInfo().replace(" ", "\n"), null);
            messaging.sendMessage(fragment.getConversationId(), "Your app is:", null);
            messaging.sendMessage(fragment.getConversationId(), appVersion , null);
            messaging.sendMessage(fragment.getConversationId(), "Your user id:", null);
            messaging.sendMessage(fragment.getConversationId(), UserService.getCurrentUser().id , null);
            messaging.sendMessage(fragment.getConversationId(), "Your app id for push is:", null);
            messaging.sendMessage(fragment.getConversationId(), senderId , null);
            messaging.sendMessage(fragment.getConversationId(), "Your push token is:", null);
            messaging.sendMessage(fragment.getConversationId(), gcm , null);
            infobell = true;
        } else if (text.startsWith("/callstart")) {
            // "/callstart" sends no MIME type and "/callcancel" sends "action=cancel". Both fall
            // back to a plain message when there is no conversation.
            infobell = sendCallCommand(text, null);
        } else if (text.startsWith("/callcancel")) {
            infobell = sendCallCommand(text, "action=cancel");
        }
        if (!infobell) {
            String sound = AppUtils.getEmojiSound(text);
            MessagingManager.getMessageDeliveryHandler().sendMessage(conversationId, text, sound);
            Analytics.logEvent("Chat Send_Text_Message Action");
        }

        // The listener is detached while the field is cleared, so clearing does not fire
        // onTextLengthChanged and a typing notification. TextKeyListener.clear also drops pending
        // input state that setText alone keeps.
        editText.setChatEditTextListener(null);
        TextKeyListener.clear(editText.getText());
        editText.setText("");
        editText.setChatEditTextListener(this);
        // The button is switched by hand, because the listener was off when the text changed.
        setSendButtonVisible(false);
        lastTypingTime = 0;
    }

    /**
     * Builds a call payload as a JSON string and sends it as an attachment URL. Only the second
     * space-separated token varies; it becomes "phone". For example, "/callstart 555" gives phone
     * "555". With no second token, the org.json put of a null value leaves "phone" out. Returns
     * true only when a conversation id exists.
     */
    private boolean sendCallCommand(String cmd, String mimetype) {

        boolean rv = false;
        String conversationId = fragment.getConversationId();
        if (!TextUtils.isEmpty(conversationId)) {
            String[] split = cmd.split(" ");
            String data = split.length>1?split[1]:null;

            JSONObject json = new JSONObject();
            try {
                json.put("phone", data);
                json.put("time", 1466023289480L);
                json.put("turnPort", 1234);
                json.put("ani", "+1234567");
                json.put("p2pCallNumber", 4);
                json.put("callid", "p2p_1234567_1234567");
                json.put("outerIP", "127.0.0.1");
                json.put("dn", "+1234567");
                json.put("turnIP", "127.0.0.1");
                json.put("cid", true);
                json.put("outerPort", 10000);
            } catch (JSONException ignored) {}
            ConversationService con = MessagingManager.getMessageDeliveryHandler();
            if (TextUtils.isEmpty(conversationId)) {
                throw new IllegalArgumentException("conversation id cannot be null or empty");
            }
            // call attachment request
            AppRequest request = new AppRequest(1027);
            request.extras.putSerializable("atttype", PayloadType.CALL);
            request.extras.putString("conversationid", conversationId);
            request.extras.putString("msgbody", "chatmessage");
            request.extras.putString("atturl", json.toString());
            request.extras.putString("msgsound", null);
            request.extras.putString("mimetype", mimetype);
            con.sendRequest(request, true);
            rv = true;
        }
        return rv;
    }

    /**
     * pendingRequestId is the id of the single outstanding app request; pendingAppParam holds the
     * parameter to forward when its descriptor arrives.
     */
    String pendingRequestId, pendingAppParam;
    /**
     * Listener registration id with PoppersManager. It is added lazily before a request and
     * removed once that request's response is handled.
     */
    String popperListenerId;

    private boolean handleAppCommand(String cmd) {

        // Whitespace runs split the command. "/poprun" alone asks for all apps, "/poprun abc" asks
        // for the descriptor of app abc, and "/poprun abc <url> [param]" starts the app at once.
        String[] split = cmd.split("\\s+");
        // Only one request may be outstanding. pendingRequestId is cleared only when a matching
        // response arrives.
        if (pendingRequestId != null) {
            // Returns true so the command text is not also sent as a chat message.
            Toast.makeText(fragment.getContext(), "Previous request pending", Toast.LENGTH_LONG).show();
            return true;
        }

        if (split.length<2) {
            // The random suffix lets the listener ignore responses to any other request.
            pendingRequestId = "chat_input_handler_" + Integer.toString(PoppersUtils.randomUpTo(99999999));
            if (popperListenerId == null) {
                popperListenerId = PoppersManager.getInstance().addListener(popperResponseListener);
            }
            // request for all available apps
            PoppersRequest request = new PoppersRequest(15, popperListenerId);
            request.requestId = pendingRequestId;
            PoppersManager.getInstance().sendRequest(request, new Bundle());
            return true;
        }
        String appId = split[1], url=null;

        if (split.length == 2 || (split.length>2 && split[2].equals(""))) {
            pendingAppParam = split.length>3?split[3]:null;
            if (popperListenerId == null) {
                popperListenerId = PoppersManager.getInstance().addListener(popperResponseListener);
            }
            pendingRequestId = "chat_input_handler_" + Integer.toString(PoppersUtils.randomUpTo(99999999));
            Bundle extras = new Bundle();
            extras.putString("applicationid", appId);
            // request for the descriptor of one app
            PoppersRequest request = new PoppersRequest(14, popperListenerId);
            request.requestId = pendingRequestId;
            PoppersManager.getInstance().sendRequest(request, extras);
            return true;
        }

        url = split[2];
        // Returning false makes sendTypedMessage send the text as a plain message.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            return false;
        }
        String param = split.length>3?split[3]:null;
        sendAppMessage(appId, url, param);
        return true;
    }

    /**
     * Returns quietly without a conversation or a signed-in user with an id. Otherwise it builds a
     * full-screen drawer descriptor. param becomes the descriptor id, and the app starts only if
     * the chat fragment has a presenter.
     */
    void sendAppMessage(@NonNull String appId, @NonNull String url, @Nullable String param) {

        String conversationId = fragment.getConversationId();
        if (TextUtils.isEmpty(conversationId)) return;
        User user = UserService.getCurrentUser();
        if (user == null || user.id == null) return;

        PoppersAppDescriptor ad = new PoppersAppDescriptor();
        ad.conversationId = conversationId;
        ad.url = url;
        ad.userId = user.id;
        ad.target = PoppersTarget.DRAWER;
        ad.size = PoppersSize.FULLSCREEN;
        ad.applicationId = appId;
        ad.id = param;
        PoppersHost popperHost = fragment.getPresenter();
        if (popperHost != null) {
            popperHost.startApp(ad);
        }
    }

    /**
     * Handles only the response whose request id matches pendingRequestId, so nothing is handled
     * while no request is pending. Every handled outcome clears the pending id and removes the
     * listener, which allows the next command.
     */
    private PoppersListener popperResponseListener = new PoppersListener() {

        @Override
        public void onResponse(@NonNull PoppersRequest request, @NonNull PoppersResponse response) {
            if (!request.requestId.equals(pendingRequestId)) {
                return;
            }

            // On failure, the response's error message is shown and all pending state is cleared,
            // whatever the request type.
            if (!response.isSuccess()) {
                String msg = response.errorMsg;
                JsonObject json = new JsonObject();
                Toast.makeText(fragment.getContext(), msg, Toast.LENGTH_LONG).show();
                pendingRequestId = null;
                pendingAppParam = null;
                PoppersManager.getInstance().removeListener(popperListenerId);
                popperListenerId = null;
                return;
            }

            switch (request.reqType) {
                // app descriptor response
                case 14: {
                    String msg = response.jsonData;
                    if (msg != null) {
                        PoppersAppDescriptor ad = PoppersUtils.fromJson(msg, PoppersAppDescriptor.class);
                        // A descriptor needs both url and id. Its own id is used as the app id,
                        // together with the parameter saved by handleAppCommand.
                        if (ad == null || ad.url == null || ad.id == null) {
                            Toast.makeText(fragment.getContext(), "Received an invalid app descriptor", Toast.LENGTH_LONG).show();
                        } else {
                            sendAppMessage(ad.id, ad.url, pendingAppParam);
                        }
                    } else {
                        Toast.makeText(fragment.getContext(), "Received an invalid app descriptor", Toast.LENGTH_LONG).show();
                    }

                    pendingRequestId = null;
                    pendingAppParam = null;
                    PoppersManager.getInstance().removeListener(popperListenerId);
                    popperListenerId = null;
                    break;
                }
                // all apps response
                case 15: {
                    String msg = response.jsonData;
                    // Pending state is cleared before parsing, so the list request is finished
                    // even if parsing yields nothing.
                    pendingRequestId = null;
                    PoppersManager.getInstance().removeListener(popperListenerId);
                    popperListenerId = null;
                    if (msg == null) {
                        Toast.makeText(fragment.getContext(), "Didn't received any app descriptors", Toast.LENGTH_LONG).show();
                    } else {
                        JsonArray json = PoppersUtils.parseArray(msg);
                        List<PoppersAppDescriptor> dn = new ArrayList<>();
                        // If the array does not parse, no message is shown and the chooser does
                        // not open.
                        if (json != null) {
                            for (JsonElement je : json) {
                                // Gson's getAsJsonObject throws IllegalStateException when an
                                // array element is not an object.
                                JsonObject jo = je.getAsJsonObject();
                                PoppersAppDescriptor appDesc = PoppersUtils.fromJson(jo.toString(), PoppersAppDescriptor.class);
                                dn.add(appDesc);
                            }
                            showAppChooser(dn);
                            hideFragment(true);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Names are added in the order of dn, so the tapped index `which` maps straight back to its
     * descriptor. An app picked here starts with no parameter.
     */
    private void showAppChooser(final List<PoppersAppDescriptor> dn) {
        if (dn.size() == 0) {
            Toast.makeText(fragment.getContext(), "Didn't received any app descriptors", Toast.LENGTH_LONG).show();
            return;
        }

        final Context activity = fragment.getContext();
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
        builderSingle.setTitle("Select Popper app");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.select_dialog_singlechoice);
        List<String> arrayList = new ArrayList<>();
        for (PoppersAppDescriptor ad : dn) {
            arrayList.add(ad.name);
        }
        arrayAdapter.addAll(arrayList);

        builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PoppersAppDescriptor ad=dn.get(which);
                sendAppMessage(ad.id, ad.url, null);
            }
        });
        builderSingle.show();
    }

    /**
     * With false, the current panel stays in place; this is used right after a new panel is added.
     * The type filter and keyboard visibility are updated in both cases.
     */
    void hideFragment(boolean resetKeyboard) {

        host.getTypeFilter().show();
        if (resetKeyboard) {
            setEmojiIcon(true);
            removeCurrentFragment();
        }
        MainActivity.setKeyboardVisible(fragment.getActivity());
    }

    private void removeCurrentFragment() {

        // The transaction is committed even when there is nothing to remove, and currentFragment
        // always ends null.
        FragmentManager fm = fragment.getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment currentFragment = this.currentFragment;
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }
        transaction.commit();
        this.currentFragment = null;
    }

    private void showKeyboardFragment() {

        FragmentManager fm = fragment.getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // A new KeyboardFragment is created each time; it is not reused by tag like the emoji and
        // sticker panels.
        Fragment fragment = new KeyboardFragment();
        transaction.replace(R.id.fragment_container, fragment, "keyboard");
        transaction.commit();
        currentFragment = fragment;
    }

    @Override
    public void loadDraft() {

        String conversationId = fragment.getConversationId();
        // Drafts are stored under "chat-" followed by the conversation id. Without a conversation,
        // the field is set to null input.
        String s = !TextUtils.isEmpty(conversationId)? MainActivity.getPreference(fragment.getActivity(), "chat-" + conversationId, null):null;
        // The listener is detached so that restoring the draft does not send a typing
        // notification. Button visibility is then set by hand.
        editText.setChatEditTextListener(null);
        editText.setInput(s);
        editText.setChatEditTextListener(this);
        setSendButtonVisible(!TextUtils.isEmpty(s));
    }

    @Override
    public void saveDraft() {

        String conversationId = fragment.getConversationId();
        if (TextUtils.isEmpty(conversationId)) return;
        CharSequence text=this.editText.getText();
        // Empty text is written too, which replaces an older draft with an empty one.
        MainActivity.setPreference(fragment.getActivity(), "chat-" + conversationId, text.toString());
    }
}
