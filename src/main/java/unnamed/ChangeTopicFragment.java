/*
 * Lets the user rename a conversation's topic. The field is filled from the host activity, saving
 * sends an asynchronous request, and the matching response either updates the host's header or
 * shows an error. A listener is registered with the message delivery handler while the fragment is
 * resumed and removed on pause. requestId is non-zero while a request is outstanding, which stops
 * a second save from being sent until the response with that code arrives.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnezo.app.App;
import com.obnezo.app.MainActivity;
import com.obnezo.sdk.app.AppRequest;
import com.obnezo.sdk.app.AppResponse;
import com.lanrodex.bobsled.R;

public final class ChangeTopicFragment extends Fragment {
    /**
     * Host activity, set in onAttach; it supplies the conversation id, the user id and the
     * starting topic, and it receives the new header title.
     */
    ConvSettingsHost listener;
    String newTopic;
    String originalTopic;
    EditText topicInput;
    /**
     * Code of the outstanding topic request, or 0 when none is pending; it is reset to 0 on resume
     * and when the matching response arrives.
     */
    int requestId;
    private AvatarHelper headerHolder;
    private ConversationListener conversationListener;

    /**
     * Validates the entered topic and sends the topic change request,
     * unless a request is already pending.
     */
    static void saveTopic(ChangeTopicFragment fragment) {
        // A non-zero requestId means a request is in flight, so repeated taps are ignored until
        // its response clears it.
        if (fragment.requestId == 0) {
            MainActivity.hideKeyboard(fragment.getActivity());
            String topic = fragment.topicInput.getText().toString().trim();
            // A topic made only of whitespace trims to empty and shows an error; a topic equal to
            // the original is not sent at all.
            if (topic.length() == 0) {
                fragment.showErrorDialog(R.string.app_dialog_conversation_change_topic);
            } else if (!topic.equals(fragment.originalTopic)) {
                // Kept so that the header can be set to this value once the response succeeds.
                fragment.newTopic = topic;
                ConversationService handler = MessagingManager.getMessageDeliveryHandler();
                String conversationId = fragment.listener.getConversationId();
                if (TextUtils.isEmpty(conversationId)) {
                    throw new IllegalArgumentException("Conversation id cannot be null or empty.");
                }
                if (TextUtils.isEmpty(topic)) {
                    throw new IllegalArgumentException("Cannot set topic to null or empty.");
                }
                AppRequest request = new AppRequest(768);
                request.extras.putString("conversationid", conversationId);
                request.extras.putString("convtopic", topic);
                // The returned code is what onResponse matches incoming responses against.
                fragment.requestId = handler.sendRequest(request, true);
            }
        }
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement ConvSettingsHost.
        this.listener = (ConvSettingsHost) activity;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.conversationListener = new TopicConversationListener(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View layout;
        layout = layoutInflater.inflate(R.layout.changetopic_fragment, container, false);
        this.headerHolder = new AvatarHelper(layout);
        ((Button) this.getActivity().findViewById(R.id.action_button)).setOnClickListener(new SaveClickListener(this));
        this.topicInput = (EditText) layout.findViewById(R.id.topic);
        this.topicInput.setOnEditorActionListener(new EditorActionListener(this));
        this.topicInput.setSelectAllOnFocus(true);
        return layout;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // When restartIfNeeded reports a restart, none of the state below is set up.
        if (!App.restartIfNeeded()) {
            this.requestId = 0;
            this.newTopic = null;
            // Added here and removed in onPause, so responses reach this fragment only while it is
            // resumed.
            MessagingManager.getMessageDeliveryHandler().addListener(this.conversationListener);
            this.headerHolder.showProgress(true);
            this.headerHolder.showAvatar(this.getActivity(), this.listener.getLocalUserId());
            // Compared later with the trimmed input, so that saving an unchanged topic sends
            // nothing.
            this.originalTopic = this.listener.getRemoteId();
            this.topicInput.setText(this.originalTopic);
            // show the keyboard for the topic field
            EditText text = (EditText) this.getActivity().findViewById(R.id.topic);
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService("input_method");
            if (imm != null && text != null) {
                imm.toggleSoftInputFromWindow(text.getWindowToken(), 2, 0);
            }
            this.topicInput.requestFocus();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        MessagingManager.getMessageDeliveryHandler().removeListener(this.conversationListener);
    }

    final void showErrorDialog(final int resId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setMessage(resId);
        builder.setNeutralButton(R.string.app_button_close, new CloseClickListener());
        builder.setOnCancelListener(new CancelListener());
        builder.show();
    }

    /**
     * Handles the response to the pending topic change request.
     */
    static void onResponse(ChangeTopicFragment fragment, AppResponse response) {
        // A retryable error that triggers a restart is dropped; otherwise only the response
        // carrying the pending request's code is handled.
        if ((!response.isRetryableError() || !App.restartIfNeeded()) && response.hasCode(fragment.requestId)) {
            fragment.requestId = 0;
            if (response.isOk()) {
                fragment.listener.setHeaderTitle(fragment.newTopic);
                Toast.makeText(fragment.getActivity(), R.string.app_toast_topic_saved, Toast.LENGTH_LONG).show();
            } else {
                fragment.showErrorDialog(R.string.app_dialog_conversation_topic_failed);
            }
        }
    }
}
