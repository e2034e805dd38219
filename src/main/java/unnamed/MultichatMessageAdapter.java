/*
 * Builds the rows of one side of a multi-chat message list as Android list views. getItemTypeFor
 * sorts each message into one of fifteen row codes: one pair per content kind, split between the
 * local user and others, plus a single code for system messages. getView inflates a layout for the
 * adapter's side and its holder only for a fresh view, and it rebinds the tagged holder of a
 * recycled view. Both getView and onBindItem compute per-position flags and pass them to
 * bindHolder, which fills the holder through small helpers for timestamp, avatar, unread banner,
 * status icon, retry button and spacing. Flags kept on each MessageItem (loaded, playing,
 * audioClip) carry work across rebinds, so emoji spans, link matching and the audio clip object
 * are each set up once per item. One GestureDetector is shared by the touch listeners of every
 * row.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.MainActivity;
import com.obnezo.app.audio.AudioClipItem;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.User;
import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

public final class MultichatMessageAdapter extends ChatAdapter {
    /**
     * Chooses the layout set: 1 inflates the left-hand layouts, and any other value inflates the
     * right-hand ones.
     */
    private int side;
    /**
     * Shared by every bound row. The touch listeners on row layouts and text bodies pass their
     * events to it and return its result as the consumed flag.
     */
    GestureDetector gestureDetector;
    /**
     * Link color for messages whose sender is the local user; colorFor uses linkColor for every
     * other sender.
     */
    private int activeUserColor;

    // Swaps the two lists (the host's menu action 1) while this list shows a conversation.
    static void forwardPendingValue(MultichatMessageAdapter adapter) {
        String value = adapter.chatState.conversationId;
        // With no conversation id the list has nothing to swap with, so the host is not called.
        if (value != null) {
            ChatFragment host = adapter.host;
            host.onMenuAction(1);
        }
    }

    public MultichatMessageAdapter(int side, Context context, ChatFragment host, MimeTypeChecker mimetypeChecker,
                                   ConversationController conversationController, PoppersHost poppersHost){
        // linkColor and scale are assigned after super, so this screen's color and emoji size are
        // what the row binding reads.
        super(0, context, host, mimetypeChecker, conversationController, poppersHost, 15);
        super.linkColor = context.getResources().getColor(R.color.app_message_active);
        this.activeUserColor = context.getResources().getColor(R.color.app_font_primary);
        // scale sets the size of emoji that MainActivity.addEmojiSpans draws in text and popper
        // rows.
        this.scale = context.getResources().getDimension(R.dimen.multichat_active_emoji_size);
        this.side = side ;
        // Built once per adapter and reused by all rows rather than created per bind.
        this.gestureDetector = new GestureDetector(new ChatGestureListener(this));
    }

    @Override
    public int getItemTypeFor(MessageItem item) {
        // self is true only when the sender id equals the local user id; with a null user id no
        // message counts as the user's own.
        boolean self = false;
        final ChatMessage message = item.message;
        final String userId = chatState.getUserId();
        if (userId != null && userId.equals(message.senderId)) {
            self = true;
        }
        final int type;
        // Within each pair the local user's row gets the higher code and another sender's row the
        // lower one, while SYSTEM has the single code 4. For example, an image from the local user
        // gives 3 and the same image from someone else gives 2.
        switch (message.type) {
            case SYSTEM:
                type = 4;
                break;
            case ATTACHMENT:
                final MessageAttachment attach = message.attachment;
                switch (attach.type) {
                    case POPPER:
                        type = self ? 14 : 13;
                        break;
                    case STICKER:
                        type = self ? 12 : 11;
                        break;
                    case PLACE:
                        type = self ? 10 : 9;
                        break;
                    case CONTACT:
                    case CALL:
                        // CONTACT and CALL attachments are drawn as text rows: body is overwritten
                        // with the attachment url, which changes the message itself, so later
                        // binds also show the url.
                        message.body = attach.url;
                        type = self ? 1 : 0;
                        break;
                    default:
                        // Other attachments are classified by the first content-type key through
                        // the listener, tested in the order audio, video, image. A type matching
                        // none becomes a text row showing the url.
                        if (this.listener.isAudioType(attach.contentType.getFirstKey())) {
                            type = self ? 6 : 5;
                        } else {
                            if (this.listener.isVideoType(attach.contentType.getFirstKey())) {
                                type = self ? 8 : 7;
                            } else {
                                if (this.listener.isImageType(attach.contentType.getFirstKey())) {
                                    type = self ? 3 : 2;
                                } else {
                                    message.body = attach.url;
                                    type = self ? 1 : 0;
                                }
                            }
                        }
                        break;
                }
                break;
            case CONTROL:
                // CONTROL messages also show their attachment url as text; attachment is read
                // without a null check, so a CONTROL message must carry one here.
                message.body = message.attachment.url;
                type = self ? 1 : 0;
                break;
            default:
                // Every remaining message type, plain text included, becomes a text row.
                type = self ? 1 : 0;
                break;
        }
        return type;
    }


    @Override
    public View getView(int position, View contentView, ViewGroup parent) {

        LayoutInflater layoutInflater;

        // The status helper shows the sent indicator only when this is true.
        final boolean isLastItem = (position + 1 == getCount());
        final MessageItem item = getItem(position);

        MessageViewHolder messageViewHolder;
        boolean sameUser;
        boolean showTime;
        // The flags depend on the previous row. Example: row 3 with viewState 0, expanded false
        // and the same sender as row 2 gets both false, so its avatar space stays blank and
        // topSpace is GONE. A nonzero viewState, an expanded item or a change of sender makes
        // sameUser true, and row 0 always gets both true.
        if (position > 0) {
            final MessageItem previousItem = getItem(position - 1);
            showTime = item.viewState != 0;
            sameUser = showTime || item.expanded || !item.message.isSameSender(previousItem.message);
        } else {
            showTime = sameUser = true;
        }

        final int type = getItemViewType(position);
        if (contentView == null) {
            messageViewHolder = null;
            // Layouts are inflated through the host's activity, so the fragment must be attached
            // when new rows are created.
            layoutInflater = host.getActivity().getLayoutInflater();
            // Each case takes the left layout when side is 1 and the right one otherwise. It gives
            // the holder the same code as the case, which is the value onBindItem later compares
            // against.
            switch (type) {
                case 0:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_text_other : R.layout.multichat_active_right_text_other,
                                    parent, false);
                    messageViewHolder = new TextLayoutViewHolder(0, contentView);
                    break;
                case 1:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_text_user : R.layout.multichat_active_right_text_user,
                                    parent, false);
                    messageViewHolder = new TextLayoutViewHolder(1, contentView);
                    break;
                case 2:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_image_other : R.layout.multichat_active_right_image_other,
                                    parent, false);
                    messageViewHolder = new ImageViewHolder(2, contentView);
                    break;
                case 3:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_image_user : R.layout.multichat_active_right_image_user,
                                    parent, false);
                    messageViewHolder = new ImageViewHolder(3, contentView);
                    break;
                case 4:
                    contentView = layoutInflater.inflate(side == 1 ? R.layout.multichat_active_left_system_message : R.layout.multichat_active_right_system_message, parent, false);
                    messageViewHolder = new SystemViewHolder(contentView);
                    break;
                case 5:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_audio_other : R.layout.multichat_active_right_audio_other,
                                    parent, false);
                    messageViewHolder = new AudioClipViewHolder(5, contentView);
                    break;
                case 6:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_audio_user : R.layout.multichat_active_right_audio_user,
                                    parent, false);
                    messageViewHolder = new AudioClipViewHolder(6, contentView);
                    break;
                case 7:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_video_other : R.layout.multichat_active_right_video_other,
                                    parent, false);
                    messageViewHolder = new VideoViewHolder(7, contentView);
                    break;
                case 8:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_video_user : R.layout.multichat_active_right_video_user,
                                    parent, false);
                    messageViewHolder = new VideoViewHolder(8, contentView);
                    break;
                case 9:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_place_other : R.layout.multichat_active_right_place_other,
                                    parent, false);
                    messageViewHolder = new PlaceViewHolder(9, contentView);
                    break;
                case 10:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_place_user : R.layout.multichat_active_right_place_user,
                                    parent, false);
                    messageViewHolder = new PlaceViewHolder(10, contentView);
                    break;
                case 11:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_sticker_other : R.layout.multichat_active_right_sticker_other,
                                    parent, false);
                    messageViewHolder = new StickerViewHolder(11, contentView);
                    break;
                case 12:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_sticker_user : R.layout.multichat_active_right_sticker_user,
                                    parent, false);
                    messageViewHolder = new StickerViewHolder(12, contentView);
                    break;
                // Popper rows reuse the text layouts but get a TextViewHolder, not the
                // TextLayoutViewHolder that cases 0 and 1 use.
                case 13:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_text_other : R.layout.multichat_active_right_text_other,
                                    parent, false);
                    messageViewHolder = new TextViewHolder(13, contentView);
                    break;
                case 14:
                    contentView = layoutInflater
                            .inflate(side == 1 ? R.layout.multichat_active_left_text_user : R.layout.multichat_active_right_text_user,
                                    parent, false);
                    messageViewHolder = new TextViewHolder(14, contentView);
                    break;
            }
            // The holder is stored as the view's tag; a recycled view reuses that holder without
            // inflating again.
            contentView.setTag(messageViewHolder);
        } else {
            messageViewHolder = (MessageViewHolder) contentView.getTag();
        }
        // A null item or holder leaves the view unbound, but it is still returned to the list.
        if (item != null) {
            if (messageViewHolder != null) {
                bindHolder(type, messageViewHolder, item, sameUser, showTime, isLastItem);
            }
        }
        return contentView;
    }

    @Override
    public void onBindItem(View view, MessageItem item, int position) {
        // The flags follow the same rules as in getView: row 0 always shows time and sender, and
        // later rows compare with the row above.
        final boolean isLastItem = (position + 1 == getCount());

        final boolean sameUser;
        final boolean showTime;
        if (position > 0) {
            final MessageItem previousItem = getItem(position - 1);
            showTime = item.viewState != 0;
            sameUser = showTime || item.expanded || !item.message.isSameSender(previousItem.message);
        } else {
            showTime = sameUser = true;
        }

        final Object holder = view.getTag();
        if (holder != null) {
            final MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            // The type is recomputed from the item and compared with the holder's own code; on a
            // mismatch binding is skipped rather than casting the holder to the wrong class in
            // bindHolder.
            final int type = getItemTypeFor(item);
            if (type == messageViewHolder.type) {
                this.bindHolder(type, messageViewHolder, item, sameUser, showTime, isLastItem);
            }
        }
    }

    /**
     * The local user's messages get activeUserColor; every other sender, and any message while the
     * user id is null, gets linkColor.
     */
    private int colorFor(String senderId) {
        final String userId = chatState.getUserId();
        if (userId != null && userId.equals(senderId)) {
            return activeUserColor;
        } else {
            return super.linkColor;
        }
    }

    /**
     * Only the local user's row types call this. -1 means no icon. Example: a SENT message at
     * position 8 of a 10-row list gets no icon and the view goes GONE, while at position 9 it
     * shows chat_indicator_sent. PENDING, TRANSCODING and FAILED show their icons on any row, and
     * statuses not listed show none.
     */
    private static void updateStatusIcon(MessageViewHolder holder, MessageItem item, boolean isLastItem) {
        if (holder.status != null) {
            int statusIcon = -1;
            switch (item.message.status) {
                case TRANSCODING:
                case PENDING:
                    statusIcon = R.drawable.chat_indicator_pending;
                    break;
                case RECEIVED:
                case SENT:
                    if (isLastItem) {
                        statusIcon = R.drawable.chat_indicator_sent;
                    }
                    break;
                case FAILED:
                    statusIcon = R.drawable.chat_indicator_failed;

                    break;
            }
            if (statusIcon == -1) {
                holder.status.setImageDrawable(null);
                // GONE, so the hidden icon takes no space. The drawable is cleared so a
                // recycled row drops its old icon.
                holder.status.setVisibility(View.GONE);


            } else {
                // A recycled view may have been GONE, so it is made visible again whenever an icon
                // is set.
                holder.status.setImageResource(statusIcon);
                holder.status.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Formats createdOn with AppUtils.formatFullTimestamp. A hidden timestamp is GONE, so rows
     * without one leave no blank gap.
     */
    private void bindTimestamp(MessageViewHolder holder, MessageItem item, boolean showTime) {

        if (holder.date != null) {
            if (showTime) {
                // Only dateLayout is toggled, but the check is on holder.date,
                // so both must exist together.
                holder.dateLayout.setVisibility(View.VISIBLE);
                final String dateString = AppUtils.formatFullTimestamp(item.message.createdOn, host.getResources(), getContext());
                holder.date.setText(dateString);
            } else {
                holder.dateLayout.setVisibility(View.GONE);
            }
        }
    }

    private void bindSenderAvatar(MessageViewHolder holder, MessageItem item, boolean sameUser) {

        final Conversation conversation = chatState.conversation;
        // When no conversation is loaded or the layout has no avatar views, visibility is left as
        // the recycled view had it.
        if (conversation == null || holder.senderLayout == null || holder.senderAvatar == null) {
            return;
        }
        if (!sameUser) {
            // INVISIBLE hides the avatar but keeps its space. The bubble
            // therefore keeps the same offset as rows that show an avatar.
            holder.senderLayout.setVisibility(View.INVISIBLE);
            holder.senderAvatar.setVisibility(View.INVISIBLE);
            holder.senderInitials.setVisibility(View.INVISIBLE);
            return;
        }
        holder.senderLayout.setVisibility(View.VISIBLE);
        holder.senderAvatar.setVisibility(View.VISIBLE);
        holder.senderInitials.setVisibility(View.VISIBLE);

        // The initials text is the contact's sort name in upper case, or the empty-title string
        // when the contact is unknown or its name is empty. It is set even when an avatar image is
        // about to load.
        final Contact contact = conversation.findContact(item.message.senderId);
        final String name = contact != null ? contact.getSortName() : null;
        holder.senderInitials.setText((TextUtils.isEmpty(name) ? getContext().getResources().getString(R.string.app_initials_title_empty) : name).toUpperCase());
        ImageView imageView = holder.senderAvatar;
        Picasso picasso = Picasso.with(this.host.getActivity());
        // Clearing the image and canceling the pending Picasso request comes before any new load.
        // This stops a recycled row from showing, or later receiving, the previous sender's
        // avatar. With no avatar url the avatar stays empty and the initials show.
        imageView.setImageDrawable(null);
        picasso.cancelRequest(imageView);
        if (contact != null && !TextUtils.isEmpty(contact.avatarUrl)) {
            // The image is resized to the avatar dimension, center-cropped and made round by
            // CircleTransformation. noPlaceholder leaves the view empty until the image arrives.
            picasso.load(ClientUtils.withImageKind(contact.avatarUrl, 2)).noPlaceholder().resizeDimen(R.dimen.multichat_active_avatar_dimen, R.dimen.multichat_active_avatar_dimen).centerCrop().transform(new CircleTransformation()).into(imageView);
        }


    }

    /**
     * The banner follows item.expanded. That same flag forces sameUser true in the callers, so an
     * expanded row also shows its sender.
     */
    private static void bindUnreadMarker(MessageViewHolder holder, MessageItem item) {

        if (holder.unreadBanner != null) {
            if (item.expanded) {
                holder.unreadBanner.setVisibility(View.VISIBLE);
            } else {
                holder.unreadBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The button appears only for FAILED messages, and its click passes the message to
     * ConversationController.deleteMessage. A new listener is set on each bind, so a recycled
     * button acts on the item it currently shows.
     */
    private void bindRetryButton(MessageViewHolder holder, final MessageItem item) {

        if (holder.resend != null) {
            if (item.message.status == MessageStatus.FAILED) {
                holder.resend.setVisibility(View.VISIBLE);
                holder.resend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConversationController.deleteMessage(item.message);
                    }
                });
            } else {
                holder.resend.setVisibility(View.GONE);
            }
        }
    }

    /**
     * topSpace shows when sameUser is true, which puts a gap before a row that starts a new sender
     * run. Otherwise it is GONE, so rows from one sender sit together.
     */
    private static void bindDividerVisibility(MessageViewHolder holder, boolean sameUser) {
        if (holder.topSpace != null) {
            holder.topSpace.setVisibility(sameUser ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the listeners for the whole row first, then switches on type to fill the matching
     * holder class. type decides the cast, so it must agree with the class the holder was created
     * with. The local user's codes (1, 3, 6, 8, 10, 12, 14) also get the status icon and retry
     * button.
     */
    private void bindHolder(int type, final MessageViewHolder holder, final MessageItem item, boolean sameUser, boolean showTime, boolean isLastItem) {
        if (holder.layout != null) {
            holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    // A long press reports layoutRes and the message to the host; returning true
                    // consumes the event so no click follows.
                    host.onMessageAction(layoutRes, item.message);
                    return true;
                }
            });
            holder.layout.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
        boolean systemAlert = item.message.isSystem();
        TextView spannedTextView;
        switch (type) {
            case 0:
            case 1:
                TextLayoutViewHolder textLayoutViewHolder = (TextLayoutViewHolder) holder;
                bindTimestamp(textLayoutViewHolder, item, showTime);
                bindUnreadMarker(textLayoutViewHolder, item);
                spannedTextView = textLayoutViewHolder.body;
                boolean emptyBody = TextUtils.isEmpty(item.message.body);
                String text;

                // System messages and empty bodies skip the span work and show the raw body.
                if (!systemAlert && !emptyBody) {
                    SpannableString formatText = item.getSpannedText();
                    // loaded records that emoji spans were added to this item's SpannableString,
                    // so later binds do not add them again.
                    if (!item.loaded) {
                        MainActivity.addEmojiSpans(getContext(), formatText, scale);
                        item.loaded = true;
                    }
                    // Link matching runs only on API 16 or newer and only for messages that are
                    // neither PENDING nor FAILED. While matches is null and selected is false,
                    // sendLocationMessage(item) is called on each bind. Once matches is set,
                    // playing records that linkifyMatches has run, so its spans are added once and
                    // colored by sender.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && item.message.status != MessageStatus.PENDING && item.message.status != MessageStatus.FAILED) {
                        if (item.matches == null) {
                            if (!item.selected) {
                                sendLocationMessage(item);
                            }
                        } else if (!item.playing) {
                            if (item.matches.size() > 0) {
                                text = this.chatState.getUserId();
                                this.linkifyMatches(formatText, this.colorFor(item.message.senderId), item.matches, this);
                            }
                            item.playing = true;
                        }
                    }
                    spannedTextView.setText(item.spannedText);
                } else {
                    spannedTextView.setText(item.message.body);
                }
                // 0xf is the value of Linkify.ALL, so web urls, email addresses, phone numbers and
                // map addresses in the body are all linked.
                Linkify.addLinks(textLayoutViewHolder.body, 0xf);
                // The movement method makes the links respond to taps; applyLinkColor then colors
                // them by sender through colorFor.
                textLayoutViewHolder.body.setMovementMethod(SafeLinkMovementMethod.getInstance());
                this.applyLinkColor(textLayoutViewHolder.body, this.colorFor(item.message.senderId));
                bindSenderAvatar(textLayoutViewHolder, item, sameUser);
                if (type == 1) {
                    updateStatusIcon(textLayoutViewHolder, item, isLastItem);
                    bindRetryButton(textLayoutViewHolder, item);
                }
                bindDividerVisibility(textLayoutViewHolder, sameUser);
                // The body gets its own long-press and touch listeners like the row layout's.
                // Before reporting a long press, it also sets a marker string as its own tag.
                textLayoutViewHolder.body.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        view.setTag("idt_long_click_tag");
                        host.onMessageAction(layoutRes, item.message);
                        return true;
                    }
                });
                textLayoutViewHolder.body.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                    }
                });

                break;
            case 2:
            case 3:
                final ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                final MessageAttachment attach = item.message.attachment;
                bindTimestamp(imageViewHolder, item, showTime);
                bindUnreadMarker(imageViewHolder, item);
                Context context = getContext();
                Picasso picasso = Picasso.with(context);
                Resources resources = context.getResources();
                text = attach.thumbnailUrl;
                // The thumbnail is preferred. The full url loads only when the thumbnail is empty
                // and preprocessing is not BUSY; while BUSY the empty thumbnail value is still
                // passed to Picasso.
                String imageUrl = TextUtils.isEmpty(text) && attach.preprocessorState != ProcessingResult.BUSY ? attach.url : text;
                // Loads into a square of attachment_width, center-cropped, with rounded corners
                // over the overlay color. noFade turns off Picasso's fade-in, and the camera
                // drawable shows if loading fails.
                picasso.load(imageUrl).placeholder(R.drawable.multichat_active_attachment_empty).resizeDimen(R.dimen.multichat_active_attachment_width, R.dimen.multichat_active_attachment_width).centerCrop().noFade().error(R.drawable.multichat_active_attachment_camera).transform(new RoundedCornersTransform(ContextCompat.getColor(context, R.color.app_attachment_overlay), resources.getDimensionPixelSize(R.dimen.multichat_active_round_corner_radius),
                        false)).into(imageViewHolder.image);
                bindSenderAvatar(imageViewHolder, item, sameUser);
                if (type == 3) {
                    updateStatusIcon(imageViewHolder, item, isLastItem);
                    bindRetryButton(imageViewHolder, item);
                }
                bindDividerVisibility(imageViewHolder, sameUser);
                // A tap opens the image attachment, and a long press reports the message as the
                // row layout does.
                imageViewHolder.image.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        openImage(item.message.attachment);
                    }
                });
                imageViewHolder.image.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        host.onMessageAction(layoutRes, item.message);
                        return true;
                    }
                });
                break;
            case 4:
                // System rows get no avatar, unread banner or status; only body, spacing and
                // timestamp are bound.
                final SystemViewHolder systemViewHolder = (SystemViewHolder) holder;
                systemViewHolder.body.setText(item.message.body);
                bindDividerVisibility(systemViewHolder, sameUser);
                bindTimestamp(systemViewHolder, item, showTime);
                break;
            case 5:
            case 6:
                final AudioClipViewHolder audioClipViewHolder = (AudioClipViewHolder) holder;
                final Conversation conversation = chatState.conversation;
                final User user = chatState.user;
                // Without a conversation or user the audio row is left as the recycled view had
                // it, with its timestamp, avatar and listeners not updated.
                if (conversation == null || user == null) {
                    return;
                }
                bindTimestamp(audioClipViewHolder, item, showTime);
                bindUnreadMarker(audioClipViewHolder, item);
                bindSenderAvatar(audioClipViewHolder, item, sameUser);
                if (type == 5) {
                    text = null;
                    final Contact contact = conversation.findContact(item.message.senderId);
                    if (contact != null) {
                        text = contact.avatarUrl;
                    }
                    // The row from another sender shows that contact's avatar, or
                    // null if the contact is unknown. The local user's row shows the user's own
                    // avatar.
                    audioClipViewHolder.audioClip.setAvatar(text);
                } else {
                    updateStatusIcon(audioClipViewHolder, item, isLastItem);
                    bindRetryButton(audioClipViewHolder, item);
                    audioClipViewHolder.audioClip.setAvatar(user.avatarUrl);
                }
                bindDividerVisibility(audioClipViewHolder, sameUser);
                // The AudioClipItem is created once and kept on the item, so the clip widget is
                // given the same object on every rebind.
                if (item.audioClip == null) {
                    item.audioClip = new AudioClipItem();
                }
                audioClipViewHolder.audioClip.setAudioClipItem(item.audioClip);
                audioClipViewHolder.audioClip.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // A tap hands the whole item to playAudio, which has access to the item's
                        // clip state.
                        playAudio(item);
                    }
                });
                audioClipViewHolder.audioClip.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        host.onMessageAction(layoutRes, item.message);
                        return true;
                    }
                });
                break;
            case 7:
            case 8:
                final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                bindTimestamp(videoViewHolder, item, showTime);
                bindUnreadMarker(videoViewHolder, item);
                final MessageAttachment videoAttach = item.message.attachment;
                Context videoContext = getContext();
                Picasso videoPicasso = Picasso.with(videoContext);
                Resources videoResources = videoContext.getResources();
                text = videoAttach.thumbnailUrl;
                // With no thumbnail but a url, the url goes through resolveLink and
                // VideoRequestHandler.createVideoUri and that uri is loaded. With neither, the
                // empty thumbnail value is loaded.
                String thumbnailUrl = TextUtils.isEmpty(text) && !TextUtils.isEmpty(videoAttach.url) ? VideoRequestHandler.createVideoUri(resolveLink(videoAttach.url)) : text;
                // Sized like images, but the video drawable serves both while loading and on
                // error, and the transform gets true instead of false.
                videoPicasso.load(thumbnailUrl).placeholder(R.drawable.multichat_active_attachment_video).resizeDimen(R.dimen.multichat_active_attachment_width, R.dimen.multichat_active_attachment_width).centerCrop().error(R.drawable.multichat_active_attachment_video).noFade().transform(new RoundedCornersTransform(ContextCompat.getColor(videoContext, R.color.app_attachment_overlay), videoResources.getDimensionPixelSize(R.dimen.multichat_active_round_corner_radius),
                        true)).into(videoViewHolder.video);
                bindSenderAvatar(videoViewHolder, item, sameUser);
                if (type == 8) {
                    updateStatusIcon(videoViewHolder, item, isLastItem);
                    bindRetryButton(videoViewHolder, item);
                }
                bindDividerVisibility(videoViewHolder, sameUser);
                videoViewHolder.video.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        openAttachment(item.message.attachment);
                    }
                });
                videoViewHolder.video.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        host.onMessageAction(layoutRes, item.message);
                        return true;
                    }
                });
                break;
            case 9:
            case 10:
                final PlaceViewHolder placeViewHolder = (PlaceViewHolder) holder;
                bindTimestamp(placeViewHolder, item, showTime);
                bindUnreadMarker(placeViewHolder, item);
                Context placeContext = getContext();
                Picasso placePicasso = Picasso.with(placeContext);
                Resources placeResources = placeContext.getResources();
                // Place previews use centerInside, so the whole thumbnail fits the square, and the
                // place drawable covers both loading and failure.
                placePicasso.load(item.message.attachment.thumbnailUrl).placeholder(R.drawable.multichat_active_attachment_place).resizeDimen(R.dimen.multichat_active_attachment_width, R.dimen.multichat_active_attachment_width).centerInside().error(R.drawable.multichat_active_attachment_place).transform(new RoundedCornersTransform(placeResources.getColor(R.color.app_attachment_overlay), placeResources.getDimensionPixelSize(R.dimen.multichat_active_round_corner_radius),
                        false)).into(placeViewHolder.placeImage);
                bindSenderAvatar(placeViewHolder, item, sameUser);
                if (type == 10) {
                    updateStatusIcon(placeViewHolder, item, isLastItem);
                    bindRetryButton(placeViewHolder, item);
                }
                bindDividerVisibility(placeViewHolder, sameUser);
                // A tap opens the place detail for the attachment.
                placeViewHolder.placeImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        openPlaceDetail(item.message.attachment);
                    }
                });
                placeViewHolder.placeImage.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        host.onMessageAction(layoutRes, item.message);
                        return true;
                    }
                });
                break;
            case 11:
            case 12:
                final StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
                final MessageAttachment stickerAttach = item.message.attachment;
                // Stickers load the full url with centerInside and no rounded-corner transform, so
                // their own outline is kept.
                Picasso.with(getContext()).load(stickerAttach.url).placeholder(R.drawable.multichat_active_attachment_empty).resizeDimen(R.dimen.multichat_active_attachment_width, R.dimen.multichat_active_attachment_width).centerInside().error(R.drawable.multichat_active_attachment_camera).into(stickerViewHolder.sticker);
                bindTimestamp(stickerViewHolder, item, showTime);
                bindUnreadMarker(stickerViewHolder, item);
                bindSenderAvatar(stickerViewHolder, item, sameUser);
                if (type == 12) {
                    updateStatusIcon(stickerViewHolder, item, isLastItem);
                    bindRetryButton(stickerViewHolder, item);
                }
                bindDividerVisibility(stickerViewHolder, sameUser);
                stickerViewHolder.sticker.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        host.onMessageAction(layoutRes, item.message);
                        return true;
                    }
                });
                break;
            case 13:
            case 14:
                final TextViewHolder textViewHolder = (TextViewHolder) holder;
                bindTimestamp(textViewHolder, item, showTime);
                bindUnreadMarker(textViewHolder, item);
                // Popper rows show a fixed label, an emoji followed by the localized popper
                // string, and never the message body.
                text = getContext().getResources().getString(R.string.app_attachment_popper);
                SpannableString formatText = new SpannableString("\uD83C\uDF89 " + text);
                // Emoji spans are added on every bind here, because this SpannableString is built
                // anew each time.
                MainActivity.addEmojiSpans(getContext(), formatText, scale);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The underline covers the whole label, including the replaced emoji.
                    formatText.setSpan(new UnderlineSpan(), 0, formatText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
                textViewHolder.body.setText(formatText);
                textViewHolder.body.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Sending poppers needs API 16. Older devices get a short toast.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            sendPoppersForItem(item);
                        } else {
                            Toast.makeText(view.getContext(), R.string.app_toast_feature_not_supported, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                bindSenderAvatar(textViewHolder, item, sameUser);
                if (type == 14) {
                    updateStatusIcon(textViewHolder, item, isLastItem);
                    bindRetryButton(textViewHolder, item);
                }
                bindDividerVisibility(textViewHolder, sameUser);
                break;
            default:
                break;
        }
    }

}
