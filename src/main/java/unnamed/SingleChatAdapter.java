/*
 * Binds chat messages to list rows for a single chat screen. getItemTypeFor sorts each message
 * into one of seventeen row types, numbered 0 to 16, by message type, attachment type, API level
 * and whether the current user sent it. getView inflates or recycles the row for that type and
 * hands it to bindHolder, which fills the holder through helpers for the date header, timestamp,
 * sender name, status icon, retry button, read-up-to list and top space. onBindItem rebinds an
 * existing row in place, while onBindItemWithChat and onBindItemFooter mostly remove or add one
 * contact in a row's read-up-to list without a full rebind. State shared across binds lives in
 * bitmapCache, which holds web view snapshots keyed by message id, and in flags on each
 * MessageItem that make one-time work run only on the first bind.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obnezo.app.MainActivity;
import com.obnezo.app.audio.AudioClipItem;
import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.User;
import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

import java.util.Collections;

public final class SingleChatAdapter extends ChatAdapter  {
    /**
     * Holds bitmap snapshots of popper web views, keyed by message id; getView fills it when a
     * popper row is recycled and bindHolder reads it back when that message's popper is bound
     * again.
     */
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * True only when the app_showtimestamp string resource is exactly "true"; any other value,
     * including a different letter case, leaves it false.
     */
    private boolean showTimestamps;

    public SingleChatAdapter(Context context, ChatFragment chatFragment, MimeTypeChecker mimeTypeChecker, ConversationController conversationController, PoppersHost poppersHost) {
        super(0, context, chatFragment, mimeTypeChecker, conversationController, poppersHost, 17);

        // linkColor and scale are inherited fields. linkColor tints links in text rows, and scale
        // is passed to MainActivity.process with each spannable that gets processed.
        this.linkColor = context.getResources().getColor(R.color.app_message_single);
        this.scale = context.getResources().getDimension(R.dimen.singlechat_emoji_size);
        this.showTimestamps = "true".equals(context.getString(R.string.app_showtimestamp));
        // An LruCache with no sizeOf override counts each entry as one, so at most ten snapshots
        // are kept and the least recently used one is evicted first.
        this.bitmapCache = new LruCache<>(10);
    }

    @Override
    public final int getItemTypeFor(MessageItem messageItem) {
        // Starts at 1, so plain messages from the current user fall through the default branch as
        // type 1, while those from anyone else are set to 0 there.
        int i = 1;
        ChatMessage chatMessage = messageItem.message;
        String currentUserId = this.chatState.getUserId();
        // A null user id makes every message count as someone else's, so every row gets an "other"
        // layout.
        boolean isCurrentUser = currentUserId != null && currentUserId.equals(chatMessage.senderId);
        // Row types come in pairs: the lower number is for messages from others and the higher one
        // for the current user's own. For example, a sticker is 11 from others and 12 from the
        // user. Type 4, for system messages, has no pair.
        switch (chatMessage.type) {
            case SYSTEM:
                i = 4;
                break;
            case ATTACHMENT:
                MessageAttachment messageAttachment = chatMessage.attachment;
                switch (messageAttachment.type) {
                    case PLACE:
                        i = isCurrentUser ? 10 : 9;
                        break;
                    case CONTACT:
                    case CALL:
                        // Besides choosing a type, this overwrites the message body with the
                        // attachment url, so the text row for types 0 and 1 shows the url. Calling
                        // this method therefore changes the message it is given.
                        chatMessage.body = messageAttachment.url;
                        i = isCurrentUser ? 1 : 0;
                        break;
                    case STICKER:
                        i = isCurrentUser ? 12 : 11;
                        break;
                    case POPPER:
                        // Poppers need API 16 or later; older devices get a plain text row instead
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            i = isCurrentUser ? 14 : 13;
                            break;
                        }
                        i = isCurrentUser ? 16 : 15;
                        break;
                    default:
                        // Audio, video and image are checked in that order against the first
                        // content type key, and the first match wins. An attachment none of them
                        // claims becomes a text row showing its url.
                        if (this.listener.isAudioType(messageAttachment.contentType.getFirstKey())) {
                            i = isCurrentUser ? 6 : 5;
                            break;
                        }
                        if (this.listener.isVideoType(messageAttachment.contentType.getFirstKey())) {
                            i = isCurrentUser ? 8 : 7;
                            break;
                        }
                        if (this.listener.isImageType(messageAttachment.contentType.getFirstKey())) {
                            // Returns at once instead of breaking, with the same effect; image
                            // messages keep their body untouched.
                            return isCurrentUser ? 3 : 2;
                        }
                        chatMessage.body = messageAttachment.url;
                        i = isCurrentUser ? 1 : 0;
                        break;
                }
                break;
            case CONTROL:
                // Control messages are also shown as a text row of type 0 or 1, with the
                // attachment url copied into the body as for contacts and calls.
                chatMessage.body = chatMessage.attachment.url;
                i = isCurrentUser ? 1 : 0;
                break;
            default:
                if (!isCurrentUser) {
                    i = 0;
                }
                break;
        }
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        boolean showDateHeader;
        boolean showSender;
        // showDateHeader is true when the item has a non-zero viewState; showSender is also true
        // when the item is expanded or its sender differs from the previous row's. Row 0 always
        // gets both true, so the first message always shows its date header and, in groups, its
        // sender name.
        boolean isLastRow = i + 1 == getCount();
        MessageItem messageItem = getItem(i);
        // Only the current item's viewState and the previous item's sender matter here. Example: a
        // message with viewState 0, not expanded, from the same sender as the row above gets both
        // flags false, so it shows no date header, no sender name and no top space.
        if (i > 0) {
            MessageItem previousItem = getItem(i - 1);
            showDateHeader = messageItem.viewState != 0;
            showSender = showDateHeader || messageItem.expanded || !messageItem.message.isSameSender(previousItem.message);
        } else {
            showDateHeader = true;
            showSender = true;
        }
        ChatMessageHolder chatMessageHolder = null;
        // The holder is built with this same number, so later binds can compare it with the
        // message's current type.
        int viewType = getItemViewType(i);
        // A null view means no recycled row is available, so a layout is inflated for the view
        // type, and a holder created for that type is stored as the view's tag.
        if (view == null) {
            LayoutInflater layoutInflater = this.host.getActivity().getLayoutInflater();
            switch (viewType) {
                case 0:
                    view = layoutInflater.inflate(R.layout.singlechat_text_other, viewGroup, false);
                    chatMessageHolder = new TextLayoutRowHolder(viewType, view, false);
                    break;
                case 1:
                    view = layoutInflater.inflate(R.layout.singlechat_text_user, viewGroup, false);
                    chatMessageHolder = new TextLayoutRowHolder(viewType, view, true);
                    break;
                case 2:
                    view = layoutInflater.inflate(R.layout.singlechat_image_other, viewGroup, false);
                    chatMessageHolder = new ImageRowHolder(viewType, view, false);
                    break;
                case 3:
                    view = layoutInflater.inflate(R.layout.singlechat_image_user, viewGroup, false);
                    chatMessageHolder = new ImageRowHolder(viewType, view, true);
                    break;
                case 4:
                    view = layoutInflater.inflate(R.layout.singlechat_system_message, viewGroup, false);
                    chatMessageHolder = new FixedTextRowHolder(view);
                    break;
                case 5:
                    view = layoutInflater.inflate(R.layout.singlechat_audio_other, viewGroup, false);
                    chatMessageHolder = new AudioRowHolder(viewType, view, false);
                    break;
                case 6:
                    view = layoutInflater.inflate(R.layout.singlechat_audio_user, viewGroup, false);
                    chatMessageHolder = new AudioRowHolder(viewType, view, true);
                    break;
                case 7:
                    view = layoutInflater.inflate(R.layout.singlechat_video_other, viewGroup, false);
                    chatMessageHolder = new VideoAttachmentRowHolder(viewType, view, false);
                    break;
                case 8:
                    view = layoutInflater.inflate(R.layout.singlechat_video_user, viewGroup, false);
                    chatMessageHolder = new VideoAttachmentRowHolder(viewType, view, true);
                    break;
                case 9:
                    view = layoutInflater.inflate(R.layout.singlechat_place_other, viewGroup, false);
                    chatMessageHolder = new PlaceRowHolder(viewType, view, false);
                    break;
                case 10:
                    view = layoutInflater.inflate(R.layout.singlechat_place_user, viewGroup, false);
                    chatMessageHolder = new PlaceRowHolder(viewType, view, true);
                    break;
                case 11:
                    view = layoutInflater.inflate(R.layout.singlechat_sticker_other, viewGroup, false);
                    chatMessageHolder = new StickerRowHolder(viewType, view, false);
                    break;
                case 12:
                    view = layoutInflater.inflate(R.layout.singlechat_sticker_user, viewGroup, false);
                    chatMessageHolder = new StickerRowHolder(viewType, view, true);
                    break;
                case 13:
                    view = layoutInflater.inflate(R.layout.singlechat_popper_other, viewGroup, false);
                    chatMessageHolder = new PopperRowHolder(this, viewType, view, false);
                    break;
                case 14:
                    view = layoutInflater.inflate(R.layout.singlechat_popper_user, viewGroup, false);
                    chatMessageHolder = new PopperRowHolder(this, viewType, view, true);
                    break;
                case 15:
                    // Types 15 and 16 reuse the text layouts but pair them with TextBodyRowHolder,
                    // which bindHolder fills with a fixed popper label instead of the message
                    // text.
                    view = layoutInflater.inflate(R.layout.singlechat_text_other, viewGroup, false);
                    chatMessageHolder = new TextBodyRowHolder(viewType, view, false);
                    break;
                case 16:
                    view = layoutInflater.inflate(R.layout.singlechat_text_user, viewGroup, false);
                    chatMessageHolder = new TextBodyRowHolder(viewType, view, true);
                    break;
                default:
                    break;
            }
            // The tag links the row to its holder; the recycle branch below and every onBind
            // method read it back.
            view.setTag(chatMessageHolder);
        } else {
            // A recycled view still carries the previous row's holder. Its conversationId field
            // holds the id of the message last bound there, which is set after bindHolder further
            // down.
            chatMessageHolder = (ChatMessageHolder) view.getTag();
            // position is compared with the popper view types 13 and 14 before the cast, so only
            // those holders reach the cast.
            if (chatMessageHolder != null && (chatMessageHolder.position == 14 || chatMessageHolder.position == 13)) {
                PopperRowHolder popperRowHolder = (PopperRowHolder) chatMessageHolder;
                // Keep a snapshot of the recycled popper so it can be shown while the web view reloads
                if (popperRowHolder.webView != null && popperRowHolder.popperView != null && popperRowHolder.popperView.webController.isReady) {
                    Bitmap snapshot;
                    try {
                        // The drawing cache is turned on only for the copy. createBitmap copies
                        // the cache so the snapshot outlives it, and the finally block turns the
                        // cache off even when the copy fails.
                        popperRowHolder.webView.setDrawingCacheEnabled(true);
                        snapshot = Bitmap.createBitmap(popperRowHolder.webView.getDrawingCache());
                    } catch (OutOfMemoryError e) {
                        snapshot = null;
                    } finally {
                        popperRowHolder.webView.setDrawingCacheEnabled(false);
                    }
                    if (snapshot != null) {
                        // Stored under the id of the message the row showed before recycling. That
                        // is the key bindHolder looks up with message.id when the same message is
                        // bound again.
                        this.bitmapCache.put(chatMessageHolder.conversationId, snapshot);
                    }
                }
            }
        }
        if (messageItem != null && chatMessageHolder != null) {
            bindHolder(viewType, chatMessageHolder, messageItem, showSender, showDateHeader, isLastRow);
            // The id is recorded after binding, so the next recycle of this view files its
            // snapshot under the message it showed.
            chatMessageHolder.conversationId = messageItem.message.id;
        }
        return view;
    }

    @Override
    public final void onBindItem(View view, MessageItem messageItem, int i) {
        boolean showDateHeader;
        boolean showSender;
        boolean isLastRow = i + 1 == getCount();
        if (i > 0) {
            MessageItem item = getItem(i - 1);
            showDateHeader = messageItem.viewState != 0;
            showSender = showDateHeader || messageItem.expanded || !messageItem.message.isSameSender(item.message);
        } else {
            showDateHeader = true;
            showSender = true;
        }
        ChatMessageHolder chatMessageHolder = (ChatMessageHolder) view.getTag();
        if (chatMessageHolder != null) {
            // getItemTypeFor may also copy the attachment url into the message body, so this call
            // prepares the body for text rows as well as giving the type.
            int itemTypeFor = getItemTypeFor(messageItem);
            if (itemTypeFor == chatMessageHolder.position) {
                chatMessageHolder.conversationId = messageItem.message.id;
                bindHolder(itemTypeFor, chatMessageHolder, messageItem, showSender, showDateHeader, isLastRow);
            }
        }
    }

    @Override
    public final void onBindItemWithChat(View view, ContactWithTime contactWithTime, MessageItem messageItem, int i) {
        ChatMessageHolder chatMessageHolder = (ChatMessageHolder) view.getTag();
        if (chatMessageHolder != null && chatMessageHolder.readUpToLayout != null) {
            if (messageItem.getSubItemCount() == 0) {
                if (chatMessageHolder.adapter != null) {
                    chatMessageHolder.adapter.clearItems();
                    chatMessageHolder.readUpToLayout.setVisibility(View.GONE);
                    chatMessageHolder.readUpToView.setVisibility(View.GONE);
                }
            } else {
                if (chatMessageHolder.adapter == null) {
                    // The list is filled from the item's sub-items only when it is first created;
                    // an existing list changes only through the removal below.
                    chatMessageHolder.initReadUpToList(this.host.getActivity());
                    chatMessageHolder.adapter.setItems(messageItem.getSubItems());
                }
                chatMessageHolder.readUpToLayout.setVisibility(View.VISIBLE);
                chatMessageHolder.readUpToView.setVisibility(View.VISIBLE);
                ReadUptoAdapter readUptoAdapter = chatMessageHolder.adapter;
                int indexOfContact = readUptoAdapter.indexOfContact(contactWithTime.contact.userId);
                // indexOfContact gives -1 for a contact not in the list, so removing the same
                // contact twice changes nothing the second time.
                if (indexOfContact != -1) {
                    readUptoAdapter.items.remove(indexOfContact);
                    readUptoAdapter.notifyItemRemoved(indexOfContact);
                }
            }
            // Only the last row's status icon is refreshed, since setStatusIndicator can show the
            // sent icon only there.
            if (i + 1 == getCount()) {
                setStatusIndicator(chatMessageHolder, messageItem, true);
            }
        }
    }

    @Override
    public final void onBindItemFooter(View view, ContactWithTime contactWithTime, MessageItem messageItem, int i) {
        ChatMessageHolder chatMessageHolder = (ChatMessageHolder) view.getTag();
        if (chatMessageHolder != null && chatMessageHolder.readUpToLayout != null) {
            if (chatMessageHolder.adapter == null) {
                chatMessageHolder.initReadUpToList(this.host.getActivity());
                chatMessageHolder.adapter.setItems(messageItem.getSubItems());
            }
            chatMessageHolder.readUpToLayout.setVisibility(View.VISIBLE);
            chatMessageHolder.readUpToView.setVisibility(View.VISIBLE);
            ReadUptoAdapter readUptoAdapter = chatMessageHolder.adapter;
            if (readUptoAdapter.indexOfContact(contactWithTime.contact.userId) == -1) {
                readUptoAdapter.items.add(contactWithTime);
                // The sort must come before the notification because the reported index is looked
                // up again after sorting, not taken from the append position.
                Collections.sort(readUptoAdapter.items, readUptoAdapter.comparator);
                readUptoAdapter.notifyItemInserted(readUptoAdapter.indexOfContact(contactWithTime.contact.userId));
            }
            // As in onBindItemWithChat, only the last row has its status icon refreshed.
            if (i + 1 == getCount()) {
                setStatusIndicator(chatMessageHolder, messageItem, true);
            }
        }
    }

    /**
     * showSender (sender change, expanded, or non-zero viewState) controls the sender name and top
     * space. showDateHeader (non-zero viewState) controls the date header. isLastRow marks the last
     * row.
     */
    private void bindHolder(int viewType, final ChatMessageHolder chatMessageHolder, final MessageItem messageItem, boolean showSender, boolean showDateHeader, boolean isLastRow) {
        // Each case casts the holder to the class getView created for that view type. In each
        // pair, the lower number gets the sender name and the higher one gets the status icon and,
        // for most types, the retry button.
        switch (viewType) {
            case 0:
            case 1:
                TextLayoutRowHolder textLayoutRowHolder = (TextLayoutRowHolder) chatMessageHolder;
                setHighlight(textLayoutRowHolder, messageItem);
                setDateHeader(textLayoutRowHolder, messageItem, showDateHeader);
                setTimestamp(textLayoutRowHolder, messageItem);
                TextView textView = textLayoutRowHolder.body;
                // System messages and empty bodies are set as plain text, skipping emoji
                // processing and match linking.
                if (messageItem.message.isSystem() || TextUtils.isEmpty(messageItem.message.body)) {
                    textView.setText(messageItem.message.body);
                } else {
                    SpannableString spannedText = messageItem.getSpannedText();
                    // loaded marks the spannable as already processed, so MainActivity.process
                    // runs on a message's text only once, however often the row is rebound.
                    if (!messageItem.loaded) {
                        MainActivity.process(getContext(), spannedText, this.scale);
                        messageItem.loaded = true;
                    }
                    // Match handling runs only on API 16 or later and only for messages whose
                    // status is neither PENDING nor FAILED.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && messageItem.message.status != MessageStatus.PENDING && messageItem.message.status != MessageStatus.FAILED) {
                        // While matches is still null, sendLocationMessage is called unless the
                        // item is selected. Once matches exist, linkifyMatches applies them a
                        // single time, and playing is set so later binds skip this, even when the
                        // match list is empty.
                        if (messageItem.matches == null) {
                            if (!messageItem.selected) {
                                sendLocationMessage(messageItem);
                            }
                        } else if (!messageItem.playing) {
                            if (messageItem.matches.size() > 0) {
                                linkifyMatches(spannedText, this.linkColor, messageItem.matches, this);
                            }
                            messageItem.playing = true;
                        }
                    }
                    // Sets the item's spannedText field, not the local spannedText returned by
                    // getSpannedText.
                    textView.setText(messageItem.spannedText);
                }
                setReactions(textLayoutRowHolder, messageItem);
                // Linkify runs after setText because it works on the text the view already holds.
                // The movement method set next makes those link spans respond to taps, and
                // applyLinkColor recolors them last.
                Linkify.addLinks(textLayoutRowHolder.body, Linkify.ALL);
                textLayoutRowHolder.body.setMovementMethod(SafeLinkMovementMethod.getInstance());
                applyLinkColor(textLayoutRowHolder.body, this.linkColor);
                if (viewType == 0) {
                    setSenderName(textLayoutRowHolder, messageItem, showSender);
                } else {
                    setStatusIndicator(textLayoutRowHolder, messageItem, isLastRow);
                    setRetryButton(textLayoutRowHolder, messageItem);
                }
                setTailVisible(textLayoutRowHolder, showSender);
                // The bubble and the body text get the same long-click handler. It tags the
                // pressed view and passes layoutRes and the message to host.onMessageAction, and
                // returning true consumes the press.
                textLayoutRowHolder.textLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        view.setTag("idt_long_click_tag");
                        SingleChatAdapter.this.host.onMessageAction(SingleChatAdapter.this.layoutRes, messageItem.message);
                        return true;
                    }
                });
                textLayoutRowHolder.body.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        view.setTag("idt_long_click_tag");
                        SingleChatAdapter.this.host.onMessageAction(SingleChatAdapter.this.layoutRes, messageItem.message);
                        return true;
                    }
                });
                return;
            case 2:
            case 3:
                ImageRowHolder imageRowHolder = (ImageRowHolder) chatMessageHolder;
                MessageAttachment messageAttachment = messageItem.message.attachment;
                setHighlight(imageRowHolder, messageItem);
                setDateHeader(imageRowHolder, messageItem, showDateHeader);
                setTimestamp(imageRowHolder, messageItem);
                setReactions(imageRowHolder, messageItem);
                Context context = getContext();
                Picasso picasso = Picasso.with(context);
                Resources resources = context.getResources();
                String imageUrl = messageAttachment.thumbnailUrl;
                // The full-size url is used only when there is no thumbnail and preprocessorState
                // isn't BUSY. While BUSY, imageUrl keeps the empty or null thumbnail value.
                if (TextUtils.isEmpty(imageUrl) && messageAttachment.preprocessorState != ProcessingResult.BUSY) {
                    imageUrl = messageAttachment.url;
                }
                // Picasso shows the empty placeholder while loading and the camera drawable on
                // error, scales to the attachment dimensions with a center crop, and rounds the
                // corners over the overlay color.
                picasso.load(imageUrl).placeholder(R.drawable.singlechat_attachment_empty).resizeDimen(R.dimen.singlechat_attachment_width, R.dimen.singlechat_attachment_height).centerCrop().noFade().error(R.drawable.singlechat_attachment_camera).transform(new RoundedCornersTransform(ContextCompat.getColor(context, R.color.app_attachment_overlay), resources.getDimensionPixelSize(R.dimen.singlechat_attachment_round_corner_radius), false)).into(imageRowHolder.image);
                if (viewType == 2) {
                    setSenderName(imageRowHolder, messageItem, showSender);
                } else {
                    setStatusIndicator(imageRowHolder, messageItem, isLastRow);
                    setRetryButton(imageRowHolder, messageItem);
                }
                setTailVisible(imageRowHolder, showSender);
                // A tap opens the image through openImage; a long press opens the message actions.
                imageRowHolder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        SingleChatAdapter.this.openImage(messageItem.message.attachment);
                    }
                });
                imageRowHolder.image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        SingleChatAdapter.this.host.onMessageAction(SingleChatAdapter.this.layoutRes, messageItem.message);
                        return true;
                    }
                });
                return;
            case 4:
                // System rows show the raw body and get no highlight, timestamp, sender name,
                // status icon or retry button.
                FixedTextRowHolder fixedTextRowHolder = (FixedTextRowHolder) chatMessageHolder;
                fixedTextRowHolder.body.setText(messageItem.message.body);
                setTailVisible(fixedTextRowHolder, showSender);
                setDateHeader(fixedTextRowHolder, messageItem, showDateHeader);
                setReactions(fixedTextRowHolder, messageItem);
                return;
            case 5:
            case 6:
                AudioRowHolder audioRowHolder = (AudioRowHolder) chatMessageHolder;
                Conversation conversation = this.chatState.conversation;
                User user = this.chatState.user;
                // Without both a conversation and a current user, the audio row is not bound at
                // all, so a recycled view keeps whatever it showed before.
                if (!(conversation == null || user == null)) {
                    setHighlight(audioRowHolder, messageItem);
                    setDateHeader(audioRowHolder, messageItem, showDateHeader);
                    setTimestamp(audioRowHolder, messageItem);
                    setReactions(audioRowHolder, messageItem);
                    if (viewType == 5) {
                        String avatarUrl = null;
                        setSenderName(audioRowHolder, messageItem, showSender);
                        // setAvatar receives the sender's avatar url, or null when the sender isn't
                        // in the conversation.
                        Contact contact = conversation.findContact(messageItem.message.senderId);
                        if (contact != null) {
                            avatarUrl = contact.avatarUrl;
                        }
                        audioRowHolder.audioClip.setAvatar(avatarUrl);
                    } else {
                        setStatusIndicator(audioRowHolder, messageItem, isLastRow);
                        setRetryButton(audioRowHolder, messageItem);
                        // The user's own audio clips show the current user's avatar.
                        audioRowHolder.audioClip.setAvatar(user.avatarUrl);
                    }
                    setTailVisible(audioRowHolder, showSender);
                    // The AudioClipItem is created once and kept on the MessageItem, so every
                    // rebind hands the same item to the clip view.
                    if (messageItem.audioClip == null) {
                        messageItem.audioClip = new AudioClipItem();
                    }
                    audioRowHolder.audioClip.setAudioClipItem(messageItem.audioClip);
                    audioRowHolder.audioClip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            // playAudio is static and receives the item, whose audioClip was
                            // attached just above.
                            SingleChatAdapter.playAudio(messageItem);
                        }
                    });
                    audioRowHolder.audioClip.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public final boolean onLongClick(View view) {
                            SingleChatAdapter.this.host.onMessageAction(SingleChatAdapter.this.layoutRes, messageItem.message);
                            return true;
                        }
                    });
                    return;
                }
                return;
            case 7:
            case 8:
                VideoAttachmentRowHolder videoAttachmentRowHolder = (VideoAttachmentRowHolder) chatMessageHolder;
                setHighlight(videoAttachmentRowHolder, messageItem);
                setDateHeader(videoAttachmentRowHolder, messageItem, showDateHeader);
                setTimestamp(videoAttachmentRowHolder, messageItem);
                setReactions(videoAttachmentRowHolder, messageItem);
                MessageAttachment videoAttachment = messageItem.message.attachment;
                Context videoContext = getContext();
                Resources videoResources = videoContext.getResources();
                Picasso videoPicasso = Picasso.with(videoContext);
                String thumbnailUrl = videoAttachment.thumbnailUrl;
                // With no thumbnail but a url, a thumbnail uri is built from the resolved link by
                // VideoRequestHandler.createVideoUri. With neither, thumbnailUrl stays empty or
                // null.
                if (TextUtils.isEmpty(thumbnailUrl) && !TextUtils.isEmpty(videoAttachment.url)) {
                    thumbnailUrl = VideoRequestHandler.createVideoUri(resolveLink(videoAttachment.url));
                }
                // Unlike images, videos use the video drawable as both placeholder and error image
                // and keep Picasso's fade. The rounding transform gets true here, where image and
                // place rows pass false.
                videoPicasso.load(thumbnailUrl).placeholder(R.drawable.singlechat_attachment_video).resizeDimen(R.dimen.singlechat_attachment_width, R.dimen.singlechat_attachment_height).centerCrop().error(R.drawable.singlechat_attachment_video).transform(new RoundedCornersTransform(ContextCompat.getColor(videoContext, R.color.app_attachment_overlay), videoResources.getDimensionPixelSize(R.dimen.singlechat_attachment_round_corner_radius), true)).into(videoAttachmentRowHolder.video);
                if (viewType == 7) {
                    setSenderName(videoAttachmentRowHolder, messageItem, showSender);
                } else {
                    setStatusIndicator(videoAttachmentRowHolder, messageItem, isLastRow);
                    setRetryButton(videoAttachmentRowHolder, messageItem);
                }
                setTailVisible(videoAttachmentRowHolder, showSender);
                // A tap goes to openAttachment, not openImage.
                videoAttachmentRowHolder.video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        SingleChatAdapter.this.openAttachment(messageItem.message.attachment);
                    }
                });
                videoAttachmentRowHolder.video.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        SingleChatAdapter.this.host.onMessageAction(SingleChatAdapter.this.layoutRes, messageItem.message);
                        return true;
                    }
                });
                return;
            case 9:
            case 10:
                PlaceRowHolder placeRowHolder = (PlaceRowHolder) chatMessageHolder;
                setHighlight(placeRowHolder, messageItem);
                setDateHeader(placeRowHolder, messageItem, showDateHeader);
                setTimestamp(placeRowHolder, messageItem);
                setReactions(placeRowHolder, messageItem);
                Context placeContext = getContext();
                Picasso placePicasso = Picasso.with(placeContext);
                Resources placeResources = placeContext.getResources();
                // Place rows use only thumbnailUrl and scale it to fit inside rather than
                // cropping, with the place drawable as placeholder and error image.
                placePicasso.load(messageItem.message.attachment.thumbnailUrl).placeholder(R.drawable.singlechat_attachment_place).resizeDimen(R.dimen.singlechat_attachment_width, R.dimen.singlechat_attachment_height).centerInside().error(R.drawable.singlechat_attachment_place).transform(new RoundedCornersTransform(placeResources.getColor(R.color.app_attachment_overlay), placeResources.getDimensionPixelSize(R.dimen.singlechat_attachment_round_corner_radius), false)).into(placeRowHolder.placeImage);
                if (viewType == 9) {
                    setSenderName(placeRowHolder, messageItem, showSender);
                } else {
                    setStatusIndicator(placeRowHolder, messageItem, isLastRow);
                    setRetryButton(placeRowHolder, messageItem);
                }
                setTailVisible(placeRowHolder, showSender);
                placeRowHolder.placeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        SingleChatAdapter.this.openPlaceDetail(messageItem.message.attachment);
                    }
                });
                placeRowHolder.placeImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        SingleChatAdapter.this.host.onMessageAction(SingleChatAdapter.this.layoutRes, messageItem.message);
                        return true;
                    }
                });
                return;
            case 11:
            case 12:
                StickerRowHolder stickerRowHolder = (StickerRowHolder) chatMessageHolder;
                // Stickers load the full attachment url, scaled to fit inside the attachment size,
                // with no rounding transform.
                Picasso.with(getContext()).load(messageItem.message.attachment.url).placeholder(R.drawable.singlechat_attachment_empty).resizeDimen(R.dimen.singlechat_attachment_width, R.dimen.singlechat_attachment_height).centerInside().error(R.drawable.singlechat_attachment_camera).into(stickerRowHolder.sticker);
                setHighlight(stickerRowHolder, messageItem);
                setDateHeader(stickerRowHolder, messageItem, showDateHeader);
                setTimestamp(stickerRowHolder, messageItem);
                setReactions(stickerRowHolder, messageItem);
                if (viewType == 11) {
                    setSenderName(stickerRowHolder, messageItem, showSender);
                } else {
                    setStatusIndicator(stickerRowHolder, messageItem, isLastRow);
                    setRetryButton(stickerRowHolder, messageItem);
                }
                setTailVisible(stickerRowHolder, showSender);
                stickerRowHolder.sticker.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public final boolean onLongClick(View view) {
                        SingleChatAdapter.this.host.onMessageAction(SingleChatAdapter.this.layoutRes, messageItem.message);
                        return true;
                    }
                });
                return;
            case 13:
            case 14:
                // Popper rows call setReactions, setSenderName, setStatusIndicator and
                // setTailVisible only when they are rebound below, and they have no retry button.
                PopperRowHolder popperRowHolder = (PopperRowHolder) chatMessageHolder;
                Conversation popperConversation = this.chatState.conversation;
                setHighlight(popperRowHolder, messageItem);
                setDateHeader(popperRowHolder, messageItem, showDateHeader);
                setTimestamp(popperRowHolder, messageItem);
                MessageAttachment popperAttachment = messageItem.message.attachment;
                BaseWebViewController baseWebViewController = popperRowHolder.popperView;
                PoppersAppDescriptor poppersAppDescriptor = messageItem.popperDescriptor;
                PoppersWebBridge poppersWebBridge = baseWebViewController.webController;
                // Skip rebinding when the popper already shows this descriptor
                if (!(poppersWebBridge.isReady && poppersWebBridge.descriptor != null && poppersWebBridge.descriptor.equals(poppersAppDescriptor))) {
                    // The skip check above compares the popperDescriptor field, while this reads
                    // getPopperDescriptor. A null result leaves the web view as it was, but
                    // reactions, sender or status, and top space are still updated.
                    PoppersAppDescriptor descriptor = messageItem.getPopperDescriptor();
                    if (descriptor != null) {
                        // The snapshot cached when this message's row was last recycled, or null
                        // if there is none, is handed to the view before the descriptor update.
                        popperRowHolder.popperView.bitmap = this.bitmapCache.get(messageItem.message.id);
                        popperRowHolder.popperView.url = popperAttachment.url;
                        // The descriptor is given the current conversation id and the current
                        // user's id before updateDescriptor receives it.
                        descriptor.conversationId = popperConversation.conversationId;
                        descriptor.userId = UserService.getCurrentUser().id;
                        popperRowHolder.popperView.updateDescriptor(descriptor);
                    }
                    setReactions(popperRowHolder, messageItem);
                    if (viewType == 13) {
                        setSenderName(popperRowHolder, messageItem, showSender);
                    } else {
                        setStatusIndicator(popperRowHolder, messageItem, isLastRow);
                    }
                    setTailVisible(popperRowHolder, showSender);
                    return;
                }
                return;
            case 15:
            case 16:
                TextBodyRowHolder textBodyRowHolder = (TextBodyRowHolder) chatMessageHolder;
                setHighlight(textBodyRowHolder, messageItem);
                setDateHeader(textBodyRowHolder, messageItem, showDateHeader);
                setTimestamp(textBodyRowHolder, messageItem);
                // Types 15 and 16 are the fallback for popper messages below API 16. They show the
                // popper label after a fixed emoji, run it through emoji processing, and show a
                // not-supported toast on tap.
                String popperLabel = getContext().getResources().getString(R.string.app_attachment_popper);
                SpannableString spannableString = new SpannableString("🎉 " + popperLabel);
                // There is no loaded flag here because a new spannable is built on every bind, so
                // processing repeats each time.
                MainActivity.process(getContext(), spannableString, this.scale);
                textBodyRowHolder.body.setText(spannableString);
                textBodyRowHolder.body.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        Toast.makeText(view.getContext(), R.string.app_toast_feature_not_supported, Toast.LENGTH_SHORT).show();
                    }
                });
                setReactions(textBodyRowHolder, messageItem);
                if (viewType == 15) {
                    setSenderName(textBodyRowHolder, messageItem, showSender);
                } else {
                    setStatusIndicator(textBodyRowHolder, messageItem, isLastRow);
                    setRetryButton(textBodyRowHolder, messageItem);
                }
                setTailVisible(textBodyRowHolder, showSender);
                return;
            default:
                return;
        }
    }

    /**
     * Chooses the delivery icon. TRANSCODING and PENDING get the pending icon and FAILED gets the
     * failed icon. SENT and RECEIVED get the sent icon only on the last row, when the item has no
     * read-up-to sub-items. -1 means no icon.
     */
    private static void setStatusIndicator(ChatMessageHolder chatMessageHolder, MessageItem messageItem, boolean isLastRow) {
        int i;
        // Holders without a statusIcon are skipped entirely.
        if (chatMessageHolder.statusIcon != null) {
            switch (messageItem.message.status) {
                case TRANSCODING:
                case PENDING:
                    i = R.drawable.chat_indicator_pending;
                    break;
                case RECEIVED:
                case SENT:
                    // Example: a SENT message on the last row with no sub-items gets the sent
                    // icon. The same message with read-up-to sub-items, or on any earlier row,
                    // gets none.
                    if (!isLastRow || !(messageItem.getSubItemCount() == 0)) {
                        i = -1;
                        break;
                    } else {
                        i = R.drawable.chat_indicator_sent;
                        break;
                    }
                case FAILED:
                    i = R.drawable.chat_indicator_failed;
                    break;
                default:
                    i = -1;
                    break;
            }
            // For -1, the drawable is cleared and the view made INVISIBLE rather than GONE, so it
            // keeps its space in the layout.
            if (i == -1) {
                chatMessageHolder.statusIcon.setImageDrawable(null);
                chatMessageHolder.statusIcon.setVisibility(View.INVISIBLE);
                return;
            }
            chatMessageHolder.statusIcon.setImageResource(i);
            chatMessageHolder.statusIcon.setVisibility(View.VISIBLE);
        }
    }

    private void setTimestamp(ChatMessageHolder chatMessageHolder, MessageItem messageItem) {
        // Flag 1 is DateUtils.FORMAT_SHOW_TIME, so only the time of day is formatted.
        String formatDateTime = DateUtils.formatDateTime(getContext(), messageItem.message.createdOn, 1);
        // timeText is made visible when the flag is on but never hidden here. With the flag off,
        // its visibility stays as the layout set it, while the text is still filled.
        if (this.showTimestamps) {
            chatMessageHolder.timeText.setVisibility(View.VISIBLE);
        }
        chatMessageHolder.timeText.setText(formatDateTime);
    }

    private void setDateHeader(ChatMessageHolder chatMessageHolder, MessageItem messageItem, boolean showDateHeader) {
        // Rows without a date text view skip the header; dateLayout is touched only when dateText
        // exists.
        if (chatMessageHolder.dateText != null) {
            if (showDateHeader) {
                chatMessageHolder.dateLayout.setVisibility(View.VISIBLE);
                // The full timestamp is formatted from createdOn using the host's resources and
                // the adapter's context.
                chatMessageHolder.dateText.setText(AppUtils.formatFullTimestamp(messageItem.message.createdOn, this.host.getResources(), getContext()));
                return;
            }
            chatMessageHolder.dateLayout.setVisibility(View.GONE);
        }
    }

    private void setSenderName(ChatMessageHolder chatMessageHolder, MessageItem messageItem, boolean showSender) {
        String senderName;
        Conversation conversation = this.chatState.conversation;
        if (conversation != null) {
            // Names show only in group conversations, and only when showSender is true. A missing
            // contact or an empty full name gets a placeholder string. With no conversation,
            // senderText is left as it was.
            if (conversation.group && showSender) {
                chatMessageHolder.senderText.setVisibility(View.VISIBLE);
                Contact contact = conversation.findContact(messageItem.message.senderId);
                if (contact == null) {
                    senderName = this.host.getResources().getString(R.string.app_unknown_contact);
                } else {
                    senderName = contact.getFullName();
                    if (senderName.length() == 0) {
                        senderName = this.host.getResources().getString(R.string.app_name_empty);
                    }
                }
                chatMessageHolder.senderText.setText(senderName);
                return;
            }
            chatMessageHolder.senderText.setVisibility(View.GONE);
        }
    }

    private void setReactions(ChatMessageHolder chatMessageHolder, MessageItem messageItem) {
        // Rows without a read-up-to layout are skipped. Emptiness is checked on the subItems
        // field, while the contents come from getSubItems.
        if (chatMessageHolder.readUpToLayout != null) {
            if (messageItem.subItems == null || messageItem.subItems.size() == 0) {
                if (chatMessageHolder.adapter != null) {
                    chatMessageHolder.adapter.clearItems();
                }
                chatMessageHolder.readUpToView.setVisibility(View.GONE);
                chatMessageHolder.readUpToLayout.setVisibility(View.GONE);
                return;
            }
            // The list is created on the first bind that has sub-items, and its items are replaced
            // on every such bind.
            if (chatMessageHolder.adapter == null) {
                chatMessageHolder.initReadUpToList(this.host.getActivity());
            }
            chatMessageHolder.readUpToView.setVisibility(View.VISIBLE);
            chatMessageHolder.readUpToLayout.setVisibility(View.VISIBLE);
            chatMessageHolder.adapter.setItems(messageItem.getSubItems());
        }
    }

    /**
     * Shows unreadBanner for expanded items and hides it otherwise; the same expanded flag also
     * forces showSender in getView and onBindItem.
     */
    private static void setHighlight(ChatMessageHolder chatMessageHolder, MessageItem messageItem) {
        if (chatMessageHolder.unreadBanner != null) {
            if (messageItem.expanded) {
                chatMessageHolder.unreadBanner.setVisibility(View.VISIBLE);
            } else {
                chatMessageHolder.unreadBanner.setVisibility(View.GONE);
            }
        }
    }

    private void setRetryButton(ChatMessageHolder chatMessageHolder, final MessageItem messageItem) {
        if (chatMessageHolder.resendButton != null) {
            // The button appears only for FAILED messages, and its click calls
            // ConversationController.deleteMessage with the message; any other status hides it.
            if (messageItem.message.status == MessageStatus.FAILED) {
                chatMessageHolder.resendButton.setVisibility(View.VISIBLE);
                chatMessageHolder.resendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        ConversationController.deleteMessage(messageItem.message);
                    }
                });
                return;
            }
            chatMessageHolder.resendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every bind case passes showSender here, so the top space follows the same rule as the sender
     * name.
     */
    private static void setTailVisible(ChatMessageHolder chatMessageHolder, boolean visible) {
        // topSpace is visible only on rows where visible is true, and gone otherwise.
        if (chatMessageHolder.topSpace != null) {
            chatMessageHolder.topSpace.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
