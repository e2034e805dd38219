/*
 * Backs a chat message list and handles what happens when a user taps its content. The list it
 * shows is the same list the ConversationController holds, and the view type for each row comes
 * from an overridable hook. Its link helpers set colored, clickable spans on message text, and
 * tapping a magic-word match or popper item opens a drawer app through the PoppersHost. Other
 * actions open image, video, place, or browser screens, send a location request, or drive a single
 * shared audio player, which keeps its state across calls.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.obnezo.app.chat.ChatURLSpan;
import com.obnezo.app.chat.ImageActivity;
import com.obnezo.app.chat.PlaceDetailActivity;
import com.obnezo.app.chat.VideoActivity;
import com.obnezo.app.magicwords.MWBrowserActivity;
import com.obnezo.mw.sdk.app.MWRequest;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.mw.sdk.data.MWMessage;
import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.data.PoppersSize;
import com.obnezo.poppers.sdk.data.PoppersTarget;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.lanrodex.bobsled.R;

import java.io.IOException;
import java.util.List;

/**
 * Receives location updates and match taps itself, so one instance can be passed as the listener
 * to linkifyMatches.
 */
public class ChatAdapter extends ArrayAdapter<MessageItem>
        implements LocationUpdateListener, MatchClickListener {

    protected int linkColor;
    protected ChatFragment host;
    protected ConversationController chatState;
    protected float scale;
    protected MimeTypeChecker listener;
    protected PoppersHost callback;
    protected int layoutRes;
    private int viewTypeCount;

    public ChatAdapter(final int layoutRes, final Context context, ChatFragment host,
                       MimeTypeChecker listener, ConversationController chatState,
                       PoppersHost callback, int viewTypeCount) {
        // Uses chatState.items as the backing list, so any change to that list shows up after
        // notifyDataSetChanged. The resource id passed to super is 0, and layoutRes is kept in its
        // own field instead.
        super(context, 0, chatState.items);
        this.layoutRes = layoutRes;
        this.host = host;
        this.listener = listener;
        this.chatState = chatState;
        this.callback = callback;
        this.viewTypeCount = viewTypeCount;
    }

    protected int getItemTypeFor(MessageItem item) {
        // The default of -1 is Adapter.IGNORE_ITEM_VIEW_TYPE, so rows are not recycled by type. An
        // override should return a value from 0 to viewTypeCount - 1.
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        MessageItem item = getItem(position);
        return getItemTypeFor(item);
    }

    /**
     * Empty bind hooks that subclasses override to fill a row, a row with contact data, or a row
     * footer.
     */
    public void onBindItem(View root, MessageItem item, int position) {
    }

    public void onBindItemWithChat(View root, ContactWithTime item, MessageItem messageItem, int position) {
    }

    public void onBindItemFooter(View root, ContactWithTime contact, MessageItem messageItem, int position) {
    }

    /**
     * The view's text must already be a Spannable, or the cast fails.
     */
    protected static void applyLinkColor(TextView view, int color) {
        Spannable spannable = (Spannable) view.getText();
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            // Each URLSpan is swapped for a ChatURLSpan with the same URL and range, so links keep
            // working but take the given color.
            spannable.removeSpan(span);
            span = new ChatURLSpan(span.getURL(), color);
            spannable.setSpan(span, start, end, 0);
        }
        view.setText(spannable);
    }

    /**
     * Spans are added to the passed spannable in place. A match whose converted range is empty,
     * reversed, or past the end of the text is skipped.
     */
    protected static void linkifyMatches(SpannableString spannable, int color, List<MWMatch> matches, final MatchClickListener listener) {
        String value = spannable.toString();
        int numChars = value.length();
        for (final MWMatch match : matches) {
            // Match offsets are given in code points.
            int start = value.offsetByCodePoints(0, match.start);
            int end = value.offsetByCodePoints(0, match.end);
            boolean applied = start >= 0 && start < numChars && start < end && end <= numChars;
            if (applied) {
                ClickableSpan link = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // don't call if this was a long click
                        if ("idt_long_click_tag".equals(widget.getTag())) {
                            // A long press leaves this tag on the view. Clearing it makes the
                            // click that follows the long press do nothing, and the next tap fires
                            // normally.
                            widget.setTag(null);
                        } else {
                            listener.onMatch(match);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Only the color is overridden here, so the default link underline from
                        // super stays.
                        ds.setColor(color);
                    }
                };
                spannable.setSpan(link, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Returns null if the link cannot be parsed or resolved, because every exception is swallowed.
     */
    protected final String resolveLink(String link) {
        String result = null;
        try {
            Uri uri = Uri.parse(link);
            Context context = getContext();
            result = MainActivity.getPath(context, uri);
        } catch (Exception e) {
            // Ignore
            getClass().getSimpleName();
            e.getMessage();
        }
        return result;
    }

    protected final void sendLocationMessage(MessageItem messageItem) {
        ChatMessage thriftMessage = messageItem.message;
        LocationTracker location = host.getSession();
        // When the session state is 0, nothing is sent and the item stays unselected.
        boolean disabled = location.state == 0;
        if (!disabled) {
            MWMessage message = new MWMessage(thriftMessage.id, thriftMessage.conversationId, thriftMessage.senderId, thriftMessage.body, thriftMessage.createdOn);
            // These stay -1 when there is no last known fix, and the request is still sent.
            double coordLat = -1;
            double coordLon = -1;
            Location last = location.lastLocation;
            if (last != null) {
                coordLat = last.getLatitude();
                coordLon = last.getLongitude();
            }
            RequestManager manager = RequestManager.getInstance();
            MWRequest request = new MWRequest((byte) 0);
            Bundle args = new Bundle();
            args.putDouble("lat", coordLat);
            args.putDouble("lon", coordLon);
            args.putBoolean("local", false);
            // The ChatMessage fields are copied into an MWMessage so it can travel in the Bundle
            // as a Parcelable.
            args.putParcelable("message", message);
            manager.sendRequest(request, args);
            // The item is marked selected only after the request has been handed to the
            // RequestManager.
            messageItem.selected = true;
        }
    }

    @Override
    public final void onMatch(MWMatch match) {
        // Ignore if the chat is unwired.
        String conversationId = host.getConversationId();
        // Nothing happens unless the conversation id is non-empty and the host has a controller.
        if (!TextUtils.isEmpty(conversationId)) {
            if (host.controller != null) {
                // Close any open drawers.
                host.navigation.close();
                // Parse the drawer params.
                PoppersAppDescriptor descriptor = PoppersUtils.fromJson(match.appDescriptor, PoppersAppDescriptor.class);
                // Set the current conversation and user.
                descriptor.conversationId = conversationId;
                descriptor.userId = UserService.getCurrentUser().id;
                descriptor.target = PoppersTarget.DRAWER;
                descriptor.size = PoppersSize.FULLSCREEN;
                // Callback the drawer's id and params.
                if (callback != null) {
                    callback.startApp(descriptor);
                }
            }
        }
    }

    protected final void sendPoppersForItem(MessageItem item) {
        if (callback != null) {
            Conversation conversation = chatState.conversation;
            if (conversation != null) {
                // Unlike onMatch, no size is set here, so the descriptor keeps whatever size the
                // item supplied.
                PoppersAppDescriptor descriptor = item.getPopperDescriptor();
                if (descriptor != null) {
                    descriptor.conversationId = conversation.conversationId;
                    descriptor.userId = UserService.getCurrentUser().id;
                    descriptor.target = PoppersTarget.DRAWER;
                    callback.startApp(descriptor);
                }
            }
        }
    }

    @Override
    public final void onLocationUpdated() {
        // Rows are redrawn for a new location only while capture is enabled on the host.
        if (host.isCaptureEnabled()) {
            notifyDataSetChanged();
        }
    }

    public final void openImage(MessageAttachment attachment) {
        host.navigation.close();
        String url = attachment.url;
        Activity activity = host.getActivity();
        Intent intent = new Intent(activity, ImageActivity.class);
        // The conversation title and the attachment URL go to ImageActivity as extras.
        intent.putExtra("title", chatState.getTitle());
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * Static, because all state lives in the AudioClipPlayer singleton: one MediaPlayer is shared
     * by every row, and only one clip is current at a time.
     */
    public static void playAudio(MessageItem item) {
        AudioClipPlayer player = AudioClipPlayer.getInstance();
        // Lazily create the media player.
        if (player.mediaPlayer == null) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(3);
            mediaPlayer.setOnPreparedListener(player.preparedListener);
            mediaPlayer.setOnCompletionListener(player.completionListener);
            mediaPlayer.setOnErrorListener(player.errorListener);
            player.mediaPlayer = mediaPlayer;
            player.progressUpdater = new ProgressUpdater(player);
        }
        // Nothing to do while the player is still preparing.
        if (player.state != 1) {
            if (player.currentClip != null && player.currentClip.equals(item)) {
                // Same item: restart, pause or resume it.
                switch (player.state) {
                    case 0:
                    case 4:
                        // Break, not return: the same clip is reset and then loaded again below.
                        player.reset();
                        break;
                    case 2:
                        player.mediaPlayer.pause();
                        player.state = 3;
                        player.updateClipState(2, -1.0F);
                        return;
                    case 3:
                        player.mediaPlayer.start();
                        player.state = 2;
                        player.updateClipState(3, -1.0F);
                        // Resuming reschedules the progress updater so progress updates start
                        // again.
                        player.handler.postDelayed(player.progressUpdater, player.updateIntervalMs);
                        return;
                    default:
                        return;
                }
            } else if (player.currentClip != null) {
                // A different clip than the current one stops the old clip before the new one
                // loads.
                player.reset();
            }
            player.currentClip = item;
            player.updateClipState(1, 0.0F);
            try {
                player.mediaPlayer.setDataSource(player.currentClip.message.attachment.url);
                player.mediaPlayer.prepareAsync();
                // State becomes 1 only after prepareAsync starts. If setDataSource throws, the
                // player is reset and the listener gets onReset instead.
                player.state = 1;
            } catch (IOException e) {
                player.reset();
                if (player.listener != null) {
                    player.listener.onReset();
                }
            }
        }
    }

    public final void openPlaceDetail(MessageAttachment attachment) {
        // Data slot 2 of the attachment is passed on as the place reference id.
        String reference = attachment.getData(2);
        Activity activity = host.getActivity();
        Intent intent = new Intent(activity, PlaceDetailActivity.class);
        intent.putExtra("reference_id", reference);
        intent.putExtra("title", activity.getString(R.string.app_title_place_detail_page));
        activity.startActivity(intent);
    }

    public final void openAttachment(MessageAttachment attachment) {
        if (attachment.reference != null) {
            VideoSource reference = attachment.reference;
            switch (reference) {
                case YOUTUBE:
                    String url = attachment.url;
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    Activity activity = host.getActivity();
                    // If no installed app can view the YouTube URL, it opens in the in-app
                    // MWBrowserActivity with the chat title.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    } else {
                        activity = host.getActivity();
                        intent = new Intent(activity, MWBrowserActivity.class);
                        intent.putExtra("title", chatState.getTitle());
                        intent.putExtra("url", url);
                        activity.startActivity(intent);
                    }
                    break;
                default:
                    openVideo(attachment.url);
                    break;
            }
        } else {
            // An attachment with no reference, or with any reference other than YOUTUBE, plays in
            // VideoActivity.
            openVideo(attachment.url);
        }
    }

    private void openVideo(String url) {
        Activity activity = host.getActivity();
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra("title", chatState.getTitle());
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }
}
