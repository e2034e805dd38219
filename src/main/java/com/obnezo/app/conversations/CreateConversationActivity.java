/*
 * Creates a conversation with contacts and a topic taken from the launching intent, shows a
 * progress bar while the request is pending, and returns the new conversation id to the caller
 * with RESULT_OK. The request goes out in onResume through the messaging manager's delivery
 * handler, and its id is kept in requestId, which is saved across recreation so a second request
 * is not sent. Responses arrive through a listener that is added in onResume and removed in
 * onPause. A failure shows a dialog that finishes with the cancelled result.
 */
package com.obnezo.app.conversations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.obnezo.app.App;
import com.obnezo.sdk.app.AppResponse;
import com.obnezo.sdk.data.Contact;
import com.lanrodex.bobsled.R;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import unnamed.ConversationListener;
import unnamed.MessagingManager;

public class CreateConversationActivity extends AppCompatActivity
{
    private ConversationListener responseListener;
    private ArrayList<Contact> contacts;
    private String topic;
    /**
     * Zero means no request has been sent yet; otherwise it holds the id returned by
     * createConversation, which the listener matches against each response.
     */
    int requestId;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so Calligraphy can apply its fonts to the inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.createconversation_activity);
        // Cancelled is the default, so every exit except a successful response (up arrow, failure
        // dialog, missed response) reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, null);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_title_create_conversation);
        toolbar.setNavigationIcon(R.drawable.back_arrow);
        setSupportActionBar(toolbar);

        // Restore saved state, otherwise read the intent extras
        if (savedInstanceState != null && savedInstanceState.containsKey("contacts"))
        {
            // Only present after onSaveInstanceState has run; on a fresh launch requestId stays 0,
            // so onResume sends the request.
            contacts = savedInstanceState.getParcelableArrayList("contacts");
            requestId = savedInstanceState.getInt("requestid");
            topic = savedInstanceState.getString("topic");
        }
        else
        {
            Intent intent = getIntent();
            contacts = intent.getParcelableArrayListExtra("contacts");
            topic = intent.getStringExtra("topic");
        }

        responseListener = new ConversationListener() {
            @Override
            public final void onResponse(AppResponse cr) {
                // Short-circuit: restartIfNeeded is only consulted for retryable errors. Responses
                // that do not carry this activity's requestId are ignored.
                if ((cr.isRetryableError() && App.restartIfNeeded()) || !cr.hasCode(requestId)) {
                    return;
                }
                if (cr.isOk()) {
                    // Cleared once the conversation is made. After a failure it stays, so a
                    // recreation while the error dialog shows finishes instead of asking again.
                    requestId = 0;
                    // The id arrives under "key_conversationid" and is handed back to the caller
                    // under "conversationid".
                    String conversationId = cr.extras.getString("key_conversationid");
                    Intent data = new Intent();
                    data.putExtra("conversationid", conversationId);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // Closing or cancelling the dialog finishes the activity with the cancelled
                    // result set in onCreate.
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateConversationActivity.this);
                    builder.setMessage(R.string.app_dialog_conversation_create_failed);
                    builder.setNeutralButton(R.string.app_button_close, new DialogInterface.OnClickListener() {
                        private boolean finishOnClose = true;
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (finishOnClose)
                                finish();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        private boolean finishOnCancel = true;
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (finishOnCancel)
                                finish();
                        }
                    });
                    builder.show();
                }
            }
        };
    }

    @Override
    protected void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);

        // Stored under the same keys that onCreate reads back when restoring.
        b.putParcelableArrayList("contacts", contacts);
        b.putInt("requestid", requestId);
        b.putString("topic", topic);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // When the app restarts instead, no listener is added and no request is sent.
        if (!App.restartIfNeeded())
        {
            // Added before the request goes out. Because onPause removes it, a response arriving
            // while paused is never seen here, and the pending check below handles that case.
            MessagingManager.getMessageDeliveryHandler().addListener(responseListener);

            // A nonzero id means a request was already sent. If the manager no longer has it
            // pending, its response was missed or was a failure, so the activity finishes with the
            // cancelled result.
            if (requestId != 0)
            {
                if (MessagingManager.getInstance().hasPendingRequest(requestId))
                {
                    showProgressBar();
                }
                else
                {
                    finish();
                }
            }
            else
            {
                showProgressBar();

                // Stored immediately, so a later onResume or a recreation sees the request as sent
                // and does not repeat it.
                requestId = MessagingManager.getMessageDeliveryHandler().createConversation(contacts, topic);
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Paired with the add in onResume so the handler holds no listener for a paused activity.
        MessagingManager.getMessageDeliveryHandler().removeListener(responseListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            // The toolbar's back arrow leaves with the cancelled result.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void showProgressBar()
    {
        findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
    }
}
