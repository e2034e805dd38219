/*
 * Keeps the launcher badge and a single new-message notification in step with app events and
 * stored conversations. Login sets the badge from storage, logout zeroes it, and both clear the
 * notification. When a conversation is stored while logged in, the badge is refreshed. If the
 * conversation's last message is newer than the last one recorded, came from someone else, and is
 * text or an attachment, its timestamp is recorded, and unless notifications are disabled or the
 * conversation is muted or visible, an inbox-style notification is built with unread counts and an
 * optional avatar. When the body maps to an emoji sound asset, that sound plays instead of the
 * default one.
 */
package com.obnezo.app.events;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.obnezo.app.MainActivity;
import com.obnezo.app.chat.ChatActivity;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.User;
import com.obnezo.sdk.storage.StorageHandler;
import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

import java.io.IOException;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import unnamed.AppEventHandlerBase;
import unnamed.AppUtils;
import unnamed.AudioPlayer;
import unnamed.CircleTransformation;
import unnamed.MessageKind;

public final class AppEventListenerImpl extends AppEventHandlerBase
{
    public final static String TAG = "app_AppEventListenerImpl";
    /**
     * One fixed id is used for notify, for cancel, and as the pending intent request code, so each
     * new notification replaces the previous one.
     */
    private static final int NEW_MESSAGE_NOTIFICATION_ID = 61460;

    private static final long[] VIBRATE_PATTERN = { 1000 };

    /**
     * Set by onLoggedIn and onLoggedOut; onConversationStored only notifies while it is true.
     */
    private boolean loggedIn;
    private long lastModifiedOn;
    /**
     * When true, setNotification still records the message timestamp but shows nothing.
     */
    private boolean notificationsDisabled;

    @Override
    public void onLoggedIn()
    {
        loggedIn = true;
        setBadgeCounter();
        clearNotification();
    }

    @Override
    public void onLoggedOut()
    {
        loggedIn = false;
        clearBadgeCounter();
        clearNotification();
    }

    @Override
    public void onRegisterVisibleConversation(String conversationId)
    {
        // Any conversation becoming visible removes the shared notification; the id is not
        // checked.
        clearNotification();
    }

    @Override
    public void onUnregisterVisibleConversation(String conversationId)
    {
    }

    @Override
    public void onControlMessageReceived(ChatMessage chatMessage)
    {
        StorageHandler storageHandler = MainActivity.getStorageHandler(getContext());
        User user = storageHandler.getCurrentUser();
        // Messages sent by the current user are skipped, and so is everything when no user is
        // stored.
        if (user != null && !user.id.equals(chatMessage.senderId))
        {
            if (chatMessage.attachment.contentType != null)
            {
                chatMessage.attachment.contentType.lookup("action");
            }
            else
            {
                new StringBuilder("No contenttype in control message: ").append(chatMessage);
            }
        }
    }

    @Override
    public void onConversationStored(Conversation conversation)
    {
        // A conversation stored while logged out wipes both the badge and the notification instead
        // of updating them.
        if (!loggedIn)
        {
            clearBadgeCounter();
            clearNotification();
        }
        else
        {
            setBadgeCounter();
            setNotification(conversation);
        }
    }

    @Override
    public void onDestroy()
    {

    }

    private void clearBadgeCounter()
    {
        Context context = getContext();
        ShortcutBadger.applyCount(context.getApplicationContext(), 0);
    }

    private void setBadgeCounter()
    {
        // The badge counts unread conversations, not messages: 3 conversations holding 10 unread
        // messages show 3.
        int count = MainActivity.getStorageHandler(getContext()).getUnreadConversationCount();
        Context context = getContext();
        ShortcutBadger.applyCount(context.getApplicationContext(), count);
    }

    private void clearNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NEW_MESSAGE_NOTIFICATION_ID);
    }

    private void setNotification(Conversation conversation)
    {
        StorageHandler storageHandler = MainActivity.getStorageHandler(getContext());

        User user = storageHandler.getCurrentUser();
        // An inactive or missing user also removes any notification that is already showing.
        if (user == null || !user.isActive())
        {
            clearNotification();
            return;
        }
        // The comparison is strict. With a recorded time of 1000, a message created at 1000 (the
        // same conversation stored again) does nothing, while one at 1001 is recorded and may
        // notify.
        long lastTimestamp = getLastMessageTime();
        if (isValidNotificationMessage(conversation.lastMessage, user.id)
                && conversation.lastMessage.createdOn > lastTimestamp)
        {
            // Recorded even when the notification is suppressed, so a message that was muted or on
            // screen never notifies later.
            storeLastMessageTime(conversation.lastMessage.createdOn);
            if (!notificationsDisabled && !conversation.muted && !isVisibleConversation(conversation.conversationId))
            {
                showNotification(storageHandler, conversation);
            }
        }
    }

    private boolean isValidNotificationMessage(ChatMessage chatMessage, String userId)
    {
        // Own messages and any kind other than TEXT or ATTACHMENT are never announced.
        return chatMessage != null
                && !userId.equals(chatMessage.senderId)
                && (chatMessage.type == MessageKind.TEXT || chatMessage.type == MessageKind.ATTACHMENT);
    }

    private void showNotification(StorageHandler storageHandler, Conversation conversation)
    {
        // Unread counts are summed across every unread conversation: two conversations with 2 and
        // 3 unread give 2 conversations and 5 messages. If the sum is 0, the notification is
        // cleared instead.
        List<Conversation> conversations = storageHandler.getUnreadConversations();
        int unreadCount = 0;

        // Gather unread message counts
        for (Conversation c : conversations)
        {
            unreadCount += c.nrUnread;
        }

        // Check if there are conversations and if there are new messages
        if (conversations.size() > 0 && unreadCount > 0)
        {
            showNotification(conversation, conversation.lastMessage, conversations.size(), unreadCount);
        }
        else
        {
            clearNotification();
        }
    }

    private void showNotification(Conversation conversation, ChatMessage chatMessage,
                                  int unreadConversationCount, int unreadMessagesCount)
    {
        Context context = getContext();

        String titleString = conversation.getTopic();
        String tickerString = createTicker(context, titleString);
        String summaryString = createSummary(context, unreadConversationCount, unreadMessagesCount);
        String contentString = createBody(context, conversation, chatMessage);
        String iconUrl = conversation.avatarUrl;

        PendingIntent pending = createNewMessagePendingIntent(context, conversation.conversationId,
                titleString);
        if (pending != null)
        {
            // A null sound file means no emoji sound applies, so the notification carries the
            // default sound.
            String soundFileName = AppUtils.getSoundFile(AppUtils.getEmojiSound(contentString));
            Notification notification = createNotification(context, titleString, tickerString,
                    contentString, summaryString, pending, iconUrl, soundFileName == null);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NEW_MESSAGE_NOTIFICATION_ID, notification);
            // a custom sound for the body replaces the default notification sound
            if (soundFileName != null)
            {
                // Played after notify; the notification itself was built without DEFAULT_SOUND in
                // this case.
                playAssetSound(soundFileName);
            }
        }
    }

    private String createTicker(Context context, String conversationName)
    {
        return String.format(context.getString(R.string.app_new_message_notification_ticker),
                conversationName);
    }

    private void playAssetSound(String assetName)
    {
        try
        {
            AssetFileDescriptor assetFileDescriptor = getContext().getAssets().openFd(assetName);
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            // One MediaPlayer is created lazily and kept in the AudioPlayer singleton together
            // with its prepared, completion and error listeners.
            if (audioPlayer.player == null)
            {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnPreparedListener(audioPlayer.preparedListener);
                mediaPlayer.setOnCompletionListener(audioPlayer.completionListener);
                mediaPlayer.setOnErrorListener(audioPlayer.errorListener);
                audioPlayer.player = mediaPlayer;
            }
            // skip while a sound is already in progress
            if (audioPlayer.state != 1)
            {
                // A previously used player is reset before it receives a new data source.
                if (audioPlayer.currentFile != null)
                {
                    audioPlayer.reset();
                }
                audioPlayer.currentFile = assetFileDescriptor;
                try
                {
                    audioPlayer.player.setDataSource(assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    // The notification stream set here overrides the music stream chosen when the
                    // player was created.
                    audioPlayer.player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    audioPlayer.player.prepareAsync();
                    // State 1 marks a sound as preparing or playing, which makes later calls skip
                    // and close their descriptor.
                    audioPlayer.state = 1;
                }
                catch (IOException e)
                {
                    // A failed setDataSource or prepare leaves the shared player reset.
                    audioPlayer.reset();
                }
            }
            else
            {
                assetFileDescriptor.close();
            }
        }
        catch (IOException e)
        {
            new StringBuilder("Could not play asset: ").append(e.toString());
        }
    }

    private String createBody(Context context, Conversation conversation, ChatMessage chatMessage)
    {
        String author = "";
        StringBuilder builder = new StringBuilder();
        // In group chats the body is prefixed with the sender's display name, when the sender is a
        // contact of the conversation with a name; otherwise it has no prefix.
        if(conversation.group) {
            Contact authorContact = conversation.findContact(chatMessage.senderId);
            // For example, a group message "hi" from a contact named Ann gives "Ann: hi". A sender
            // who is not found, or who has no display name, gives just "hi".
            author = authorContact != null ? authorContact.getDisplayName() : null;
            if (author != null) {
                builder.append(author);
                builder.append(": ");
            }
        }
        if(chatMessage.isAttachment()) {
            // Attachments show a fixed string in place of the message body.
            builder.append(context.getString(R.string.app_notification_attachment));
        }
        else {
            builder.append(chatMessage.body);
        }
        return builder.toString();
    }

    private String createSummary(Context context, int unreadConversationCount, int unreadMessagesCount)
    {
        int resourceId;
        String summaryString;
        // Examples: 1 chat with 1 message uses the singular single-chat string; 1 chat with 4
        // messages uses the plural one with 4; 3 chats with 7 messages use the multiple-chats
        // string with arguments in the order 7, then 3.
        if (unreadConversationCount == 1)
        {
            resourceId = unreadMessagesCount == 1 ? R.string.app_new_message_notification_single_chat
                    : R.string.app_new_messages_notification_single_chat;
            summaryString = String.format(context.getString(resourceId), unreadMessagesCount);
        }
        else
        {
            resourceId = R.string.app_new_messages_notification_multiple_chats;
            summaryString = String.format(context.getString(resourceId), unreadMessagesCount,
                    unreadConversationCount);
        }
        return summaryString;
    }

    private PendingIntent createNewMessagePendingIntent(Context context, String conversationId,
                                                        String topic)
    {
        Intent intent = ChatActivity.createIntent(context, conversationId, false);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The synthetic back stack lets Back from ChatActivity go through its declared parent
        // activities.
        stackBuilder.addParentStack(ChatActivity.class);

        stackBuilder.addNextIntent(intent);

        // FLAG_UPDATE_CURRENT replaces the extras of the earlier intent with the same request
        // code, so a tap opens the latest conversation. FLAG_ONE_SHOT allows the intent to be sent
        // only once.
        return stackBuilder.getPendingIntent(NEW_MESSAGE_NOTIFICATION_ID,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification createNotification(Context context, String titleString, String tickerString,
                                            String contentString, String summaryString,
                                            PendingIntent pending, String iconUrl, boolean playDefaultSound)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.newmessage_statusbar);
        builder.setContentTitle(titleString);
        builder.setContentText(contentString);
        builder.setContentIntent(pending);
        builder.setAutoCancel(true);
        builder.setTicker(tickerString);
        builder.setColor(context.getResources().getColor(R.color.app_primary));

        Bitmap icon = loadBitmap(context, iconUrl);
        if (icon != null)
        {
            builder.setLargeIcon(icon);
        }

        // Vibration and lights are always on; the default sound is added only when no emoji sound
        // will play.
        int defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        if (playDefaultSound)
        {
            defaults = defaults | Notification.DEFAULT_SOUND;
        }
        builder.setDefaults(defaults);

        // The expanded view shows the topic, one content line and the unread summary.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(titleString);
        inboxStyle.addLine(contentString);
        inboxStyle.setSummaryText(summaryString);
        builder.setStyle(inboxStyle);

        return builder.build();
    }

    private Bitmap loadBitmap(Context context, String iconUrl)
    {
        Bitmap icon = null;
        if (!TextUtils.isEmpty(iconUrl))
        {
            try
            {
                // get() blocks until the image loads. The image is resized to the small avatar
                // dimensions, centre-cropped and made circular. An IOException leaves icon null,
                // so the notification is built without a large icon.
                icon = Picasso.with(context).load(iconUrl).noPlaceholder()
                        .resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height).centerCrop()
                        .transform(new CircleTransformation())
                        .get();
            }
            catch (IOException e) { /* ignore */ }
        }
        return icon;
    }
}
