/*
 * Binds chat messages to list rows for the inactive multichat screen. getItemTypeFor maps each
 * message to one of fifteen view types from its sender and attachment kind, and getView inflates
 * the matching layout and stores a typed holder in the view's tag, or takes the holder back from
 * the tag of a recycled view. Both getView and onBindItem fill rows through bindViewHolder, which
 * also attaches new listener objects that carry the current item. Whether a row shows an avatar
 * and timestamp depends on the previous row's sender and on the item's own state. Flags on
 * MessageItem make some per-item work run only on the first bind.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.obnezo.app.audio.AudioClipItem;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

public final class MultichatInactiveAdapter extends ChatAdapter {
	/**
	 * Color that textColorFor gives to the user's own messages; messages from everyone else get
	 * the inherited linkColor instead.
	 */
	private int primaryFontColor;

	public MultichatInactiveAdapter(Context context, ChatFragment host, MimeTypeChecker chatState, ConversationController conversationController, PoppersHost poppersHost)
	{
		super(1, context, host, chatState, conversationController, poppersHost, 15);
		// linkColor and scale are inherited fields set here from resources; scale is the emoji
		// size later passed to addEmojiSpans for text and popper rows.
		this.linkColor = context.getResources().getColor(R.color.app_message_inactive);
		this.primaryFontColor = context.getResources().getColor(R.color.app_font_primary);
		this.scale = context.getResources().getDimension(R.dimen.multichat_inactive_emoji_size);
	}

	// View types come in pairs of (other sender, own message); 4 is a system message.
	@Override
	public final int getItemTypeFor(MessageItem item) {
		// Stays false when the current user id is null, so every message then gets the
		// other-sender type of its pair.
		boolean userIsSender;
		ChatMessage message = item.message;
		String userId = this.chatState.getUserId();
		if ((userId != null) && (userId.equals(message.senderId)))
			userIsSender = true;
		else
			userIsSender = false;
		// Besides choosing a type, this switch rewrites message.body to the attachment url for
		// contacts, calls, unrecognized attachments and control messages, so those render as plain
		// text rows (type 0 or 1) showing that url. For example, the user's own PLACE attachment
		// returns 10 and leaves the body alone.
		switch (message.type) {
		case SYSTEM:

			return 4;

		case ATTACHMENT:

			MessageAttachment attachment = message.attachment;
			switch (attachment.type) {
				case PLACE:
					return (userIsSender) ? 10 : 9;

				case CONTACT:
				case CALL:
					message.body = attachment.url;
					return (userIsSender) ? 1 : 0;

				case STICKER:
					return (userIsSender) ? 12 : 11;

				case POPPER:
					return (userIsSender) ? 14 : 13;

				default:
					// Media kinds are tested against the content type's first key in the order
					// audio, video, image, and the first match wins; an audio attachment from
					// another sender gives 5.
					if (this.listener.isAudioType(attachment.contentType.getFirstKey())) {
						return (userIsSender) ? 6 : 5;
					}
					if (this.listener.isVideoType(attachment.contentType.getFirstKey())) {
						return (userIsSender) ? 8 : 7;
					}
					if (this.listener.isImageType(attachment.contentType.getFirstKey())) {
						return (userIsSender) ? 3 : 2;
					}

					message.body = attachment.url;

					return (userIsSender) ? 1 : 0;
			}

		case CONTROL:
			message.body = message.attachment.url;

			return (userIsSender) ? 1 : 0;

		default:

			return (userIsSender) ? 1 : 0;
		}

	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		getCount();
		MessageItem item = getItem(position);
		boolean showTimestamp;
		boolean showAvatar;
		// Row 0 always shows both the timestamp and the avatar. A later row shows a timestamp only
		// when viewState is non-zero, and an avatar when a timestamp is shown, the item is
		// expanded, or the sender differs from the previous row. For example, a second message in
		// a row from the same sender, with viewState 0 and not expanded, shows neither.
		if (position > 0) {
			MessageItem previousItem = getItem(position - 1);
			showTimestamp = (item.viewState != 0);
			showAvatar = (showTimestamp || (item.expanded) || (!item.message.isSameSender(previousItem.message)));
		} else {
			showTimestamp = true;
			showAvatar = true;
		}
		MessageRowHolder rowHolder = null;
		int viewType = getItemViewType(position);
		// A new view gets a holder built for its type and stored in the view's tag; a recycled
		// view gets its holder back from the tag, so the child lookups run only once per inflated
		// view.
		if (convertView == null) {
			LayoutInflater layoutInflater = this.host.getActivity().getLayoutInflater();
			switch (viewType) {
				case 0:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_text_other, parent, false);
					rowHolder = new TypedTextRowHolder(0, convertView);
					break;

				case 1:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_text_user, parent, false);
					rowHolder = new TypedTextRowHolder(1, convertView);
					break;

				case 2:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_image_other, parent, false);
					rowHolder = new ImageHolder(2, convertView);
					break;

				case 3:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_image_user, parent, false);
					rowHolder = new ImageHolder(3, convertView);
					break;

				case 4:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_system_message, parent, false);
					rowHolder = new TextRowHolder(convertView);
					break;

				case 5:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_audio_other, parent, false);
					rowHolder = new AudioClipHolder(5, convertView);
					break;

				case 6:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_audio_user, parent, false);
					rowHolder = new AudioClipHolder(6, convertView);
					break;

				case 7:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_video_other, parent, false);
					rowHolder = new VideoRowHolder(7, convertView);
					break;

				case 8:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_video_user, parent, false);
					rowHolder = new VideoRowHolder(8, convertView);
					break;

				case 9:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_place_other, parent, false);
					rowHolder = new PlaceHolder(9, convertView);
					break;

				case 10:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_place_user, parent, false);
					rowHolder = new PlaceHolder(10, convertView);
					break;

				case 11:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_sticker_other, parent, false);
					rowHolder = new StickerHolder(11, convertView);
					break;

				case 12:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_sticker_user, parent, false);
					rowHolder = new StickerHolder(12, convertView);
					break;

				case 13:
					// Popper rows reuse the plain text layouts but are bound through PopperHolder
					// instead of a text holder.
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_text_other, parent, false);
					rowHolder = new PopperHolder(13, convertView);
					break;

				case 14:
					convertView = layoutInflater.inflate(R.layout.multichat_inactive_text_user, parent, false);
					rowHolder = new PopperHolder(14, convertView);
					break;

				default:
					break;
			}
			convertView.setTag(rowHolder);
		} else {
			rowHolder = (MessageRowHolder) convertView.getTag();
		}

		// When either the item or the holder is missing, binding is skipped and the view is
		// returned as it is.
		if ((item != null) && (rowHolder != null))
			bindViewHolder(viewType, rowHolder, item, showAvatar, showTimestamp);

		return convertView;
	}

	@Override
	public final void onBindItem(View view, MessageItem item, int position) {
		getCount();
		boolean showTimestamp;
		boolean showAvatar;
		// Applies the same avatar and timestamp rule as getView, so a row looks the same whichever
		// path binds it.
		if (position > 0) {
			MessageItem previousItem = getItem(position - 1);
			showTimestamp = (item.viewState != 0);
			showAvatar = (showTimestamp || (item.expanded) || (!item.message.isSameSender(previousItem.message)));
		} else {
			showTimestamp = true;
			showAvatar = true;
		}

		MessageRowHolder rowHolder = (MessageRowHolder) view.getTag();
		if (rowHolder != null) {
			// A view whose holder was built for a different type is left untouched rather than
			// cast to the wrong holder class.
			int viewType = getItemTypeFor(item);
			if (viewType == rowHolder.viewType)
				bindViewHolder(viewType, rowHolder, item, showAvatar, showTimestamp);
		}
	}

	/**
	 * Fills one row for the given type. Listeners are created anew on every bind because a
	 * recycled view would otherwise keep listeners that hold the item it showed before.
	 */
	private void bindViewHolder(int viewType, MessageRowHolder holder, MessageItem item, boolean showAvatar, boolean showTimestamp) {

		// A tap on the row container goes to the menu action and a long press to the message
		// action; child views below set their own, more specific listeners.
		if (holder.layout != null) {
			holder.layout.setOnClickListener(new ItemClickListener(this, item));
			holder.layout.setOnLongClickListener(new RowLongClickListener(this, item));
		}
		switch (viewType) {
			case 0:
			case 1:

				TypedTextRowHolder textRowHolder = (TypedTextRowHolder) holder;

				bindTimestamp(textRowHolder, item, showTimestamp);
				setBadgeVisibility(textRowHolder, item);

				TextView textView = textRowHolder.body;
				// System messages and empty bodies skip all span work, and the raw body is set
				// instead.
				if ((!item.message.isSystem()) && (!TextUtils.isEmpty(item.message.body))) {
					SpannableString spannable = item.getSpannedText();
					// item.loaded records that emoji spans were already added, so later binds of
					// the same item don't add them again.
					if (!item.loaded) {
						MainActivity.addEmojiSpans(getContext(), spannable, this.scale);
						item.loaded = true;
					}
					// From Jelly Bean on, for messages that are neither pending nor failed: while
					// matches is null and the item is not selected, sendLocationMessage is called;
					// once matches exist, they are linkified, and item.playing is then set so this
					// runs only once, even when the list is empty.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						boolean isPendingOrFailed = ((item.message.status == MessageStatus.PENDING) || (item.message.status == MessageStatus.FAILED));
						if (!isPendingOrFailed) {
							if (item.matches == null) {
								if (!item.selected)
									sendLocationMessage(item);
							} else if (!item.playing) {
								if (item.matches.size() > 0)
									linkifyMatches(spannable, textColorFor(item.message.senderId), item.matches, this);

								item.playing = true;
							}

						}
					}
					textView.setText(item.spannedText);
				} else {
					textView.setText(item.message.body);
				}
				// Linkify works on the text already set, so it must run after setText; this covers
				// both the spanned branch and the plain branch, and the movement method set next
				// handles taps on the links.
				Linkify.addLinks(textRowHolder.body, Linkify.ALL);

				textRowHolder.body.setMovementMethod(SafeLinkMovementMethod.getInstance());
				// Links take the sender-based color: primaryFontColor on the user's own messages,
				// linkColor on all others.
				applyLinkColor(textRowHolder.body, textColorFor(item.message.senderId));
				bindAvatar(textRowHolder, item, showAvatar);
				setTailVisibility(textRowHolder, showAvatar);
				textRowHolder.body.setOnLongClickListener(new TextBodyLongClickListener(this, item));
				textRowHolder.body.setOnClickListener(new TextClickListener(this));

				break;

			case 2:
			case 3:
				ImageHolder imageHolder = (ImageHolder) holder;
				MessageAttachment attachment = item.message.attachment;
				Context context = getContext();
				Picasso picasso = Picasso.with(context);
				Resources resources = context.getResources();

				// The thumbnail is loaded when it is non-empty or the attachment's preprocessing
				// is still BUSY; otherwise the full url is loaded. For example, an empty thumbnail
				// with a state other than BUSY loads attachment.url. The image is cropped to a
				// square as wide as the attachment width, with rounded corners drawn in the
				// overlay color.
				picasso.
				load(!TextUtils.isEmpty(attachment.thumbnailUrl) || (attachment.preprocessorState == ProcessingResult.BUSY) ? attachment.thumbnailUrl : attachment.url).placeholder(R.drawable.multichat_inactive_attachment_empty).
				resizeDimen(R.dimen.multichat_inactive_attachment_width, R.dimen.multichat_inactive_attachment_width).
				centerCrop().
				noFade().
				error(R.drawable.multichat_inactive_attachment_camera).
				transform(new RoundedCornersTransform(resources.getColor(R.color.app_attachment_overlay), resources.getDimensionPixelSize(R.dimen.multichat_inactive_round_corner_radius), false)).
				transform(new PicassoSourceTransform(picasso)).
				into(imageHolder.image);
				bindAvatar(imageHolder, item, showAvatar);
				bindTimestamp(imageHolder, item, showTimestamp);
				setBadgeVisibility(imageHolder, item);
				setTailVisibility(imageHolder, showAvatar);
				imageHolder.image.setOnClickListener(new ImageClickListener(this, item));
				imageHolder.image.setOnLongClickListener(new ImageLongClickListener(this, item));

				break;

			case 4:
				TextRowHolder systemHolder = (TextRowHolder) holder;
				// System rows set only the body, the timestamp and the top space; they get no
				// avatar, no badge and no listeners beyond any row listeners set above.
				systemHolder.body.setText(item.message.body);
				bindTimestamp(systemHolder, item, showTimestamp);
				setTailVisibility(systemHolder, showAvatar);

				break;

			case 5:
			case 6:
				AudioClipHolder audioClipHolder = (AudioClipHolder) holder;
				// All audio binding needs the conversation; when it is null, the clip view keeps
				// the item, avatar and listeners from its previous bind.
				Conversation conversation = this.chatState.conversation;
				if (conversation != null) {
					Contact contact = conversation.findContact(item.message.senderId);
					if (contact != null) {
						audioClipHolder.audioClip.setAvatar(contact.avatarUrl);
					}
					bindAvatar(audioClipHolder, item, showAvatar);
					bindTimestamp(audioClipHolder, item, showTimestamp);
					setBadgeVisibility(audioClipHolder, item);
					setTailVisibility(audioClipHolder, showAvatar);
					// The AudioClipItem is created on first need and kept on the item, so every
					// later bind hands the same object to the clip view.
					if (item.audioClip == null) {
						item.audioClip = new AudioClipItem();
					}
					audioClipHolder.audioClip.setAudioClipItem(item.audioClip);
					audioClipHolder.audioClip.setOnClickListener(new AudioClickListener(item));
					audioClipHolder.audioClip.setOnLongClickListener(new AudioLongClickListener(this, item));
				}

				break;

			case 7:
			case 8:
				VideoRowHolder videoRowHolder = (VideoRowHolder) holder;
				bindTimestamp(videoRowHolder, item, showTimestamp);
				setBadgeVisibility(videoRowHolder, item);
				MessageAttachment videoAttachment = item.message.attachment;
				Context videoContext = getContext();
				Picasso videoPicasso = Picasso.with(videoContext);
				Resources videoResources = videoContext.getResources();

				// A non-empty thumbnail is preferred. With an empty thumbnail and a non-empty url,
				// a video URI is built from the resolved link so that VideoRequestHandler can
				// produce the preview. Unlike images, the rounded-corner transform here gets true
				// as its last argument.
				videoPicasso.
				load(!TextUtils.isEmpty(videoAttachment.thumbnailUrl) || TextUtils.isEmpty(videoAttachment.url) ? videoAttachment.thumbnailUrl : VideoRequestHandler.createVideoUri(resolveLink(videoAttachment.url))).placeholder(R.drawable.multichat_inactive_attachment_place).
				resizeDimen(R.dimen.multichat_inactive_attachment_width, R.dimen.multichat_inactive_attachment_width).
				centerCrop().
				noFade().
				error(R.drawable.multichat_inactive_attachment_place).
				transform(new RoundedCornersTransform(videoResources.getColor(R.color.app_attachment_overlay), videoResources.getDimensionPixelSize(R.dimen.multichat_inactive_round_corner_radius), true)).
				transform(new PicassoSourceTransform(videoPicasso)).
				into(videoRowHolder.video);
				bindAvatar(videoRowHolder, item, showAvatar);
				setTailVisibility(videoRowHolder, showAvatar);
				videoRowHolder.video.setOnClickListener(new VideoClickListener(this, item));
				videoRowHolder.video.setOnLongClickListener(new VideoLongClickListener(this, item));

				break;

			case 9:
			case 10:
				PlaceHolder placeHolder = (PlaceHolder) holder;

				Context placeContext = getContext();
				Picasso placePicasso = Picasso.with(placeContext);
				Resources placeResources = placeContext.getResources();

				// Place previews load only the thumbnail, fitted inside the square rather than
				// cropped, with the place drawable used both as placeholder and on error.
				placePicasso.
				load(item.message.attachment.thumbnailUrl).
				placeholder(R.drawable.multichat_inactive_attachment_place).
				resizeDimen(R.dimen.multichat_inactive_attachment_width, R.dimen.multichat_inactive_attachment_width).
				centerInside().
				error(R.drawable.multichat_inactive_attachment_place).
				transform(new RoundedCornersTransform(placeResources.getColor(R.color.app_attachment_overlay), placeResources.getDimensionPixelSize(R.dimen.multichat_inactive_round_corner_radius), false)).
				transform(new PicassoSourceTransform(placePicasso)).
				into(placeHolder.place);
				bindAvatar(placeHolder, item, showAvatar);
				bindTimestamp(placeHolder, item, showTimestamp);
				setBadgeVisibility(placeHolder, item);
				setTailVisibility(placeHolder, showAvatar);
				placeHolder.place.setOnClickListener(new PlaceClickListener(this, item));
				placeHolder.place.setOnLongClickListener(new PlaceLongClickListener(this, item));

				break;

			case 11:
			case 12:
				StickerHolder stickerHolder = (StickerHolder) holder;
				MessageAttachment messageAttachment = item.message.attachment;

				Picasso stickerPicasso = Picasso.with(getContext());

				// Stickers load the attachment url itself, fitted inside the square, with no
				// rounded-corner transform. A tap goes to the menu action as it does for text
				// bodies, and a long press goes to the message action.
				stickerPicasso.
				load(messageAttachment.url).
				placeholder(R.drawable.multichat_inactive_attachment_empty).
				resizeDimen(R.dimen.multichat_inactive_attachment_width, R.dimen.multichat_inactive_attachment_width).
				centerInside().
				error(R.drawable.multichat_inactive_attachment_camera).
				transform(new PicassoSourceTransform(stickerPicasso)).
				into(stickerHolder.sticker);
				bindAvatar(stickerHolder, item, showAvatar);
				bindTimestamp(stickerHolder, item, showTimestamp);
				setBadgeVisibility(stickerHolder, item);
				setTailVisibility(stickerHolder, showAvatar);

				stickerHolder.sticker.setOnLongClickListener(new StickerLongClickListener(this, item));
				stickerHolder.sticker.setOnClickListener(new StickerClickListener(this));

				break;

			case 13:
			case 14:
				PopperHolder popperHolder = (PopperHolder) holder;
				bindTimestamp(popperHolder, item, showTimestamp);
				setBadgeVisibility(popperHolder, item);
				// The label is rebuilt on each bind from an emoji prefix and the localized popper
				// string. Emoji spans are added every time, and from Jelly Bean on the whole label
				// is underlined, matching PopperClickListener, which sends poppers only from that
				// level.
				String bodyText = getContext().getResources().getString(R.string.app_attachment_popper);
				SpannableString label = new SpannableString("\ud83c\udf89 " + bodyText);
				MainActivity.addEmojiSpans(getContext(), label, this.scale);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					label.setSpan(new UnderlineSpan(), 0, label.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}
				popperHolder.body.setText(label);
				popperHolder.body.setOnClickListener(new PopperClickListener(this, item));
				bindAvatar(popperHolder, item, showAvatar);
				setTailVisibility(popperHolder, showAvatar);

				break;

			default:
				break;
		}
	}

	/**
	 * Shows the unread banner only for expanded items and hides it otherwise; holders without a
	 * banner are skipped.
	 */
	private static void setBadgeVisibility(MessageRowHolder holder, MessageItem item) {
		if (holder.unreadBanner != null) {
			if (item.expanded) {
				holder.unreadBanner.setVisibility(View.VISIBLE);
			} else {
				holder.unreadBanner.setVisibility(View.GONE);
			}
		}
	}

        /**
         * Returns primaryFontColor only when the current user id is non-null and equals userId;
         * otherwise it returns linkColor.
         */
        private int textColorFor(String userId) {
            String currentUserId = this.chatState.getUserId();
            return currentUserId != null && currentUserId.equals(userId) ? this.primaryFontColor : this.linkColor;
        }

        /**
         * Does nothing unless the conversation, the sender layout and the avatar view all exist.
         * When showAvatar is false it hides the sender layout and stops there. Otherwise the
         * initials view gets the contact's sort name in upper case, or the empty-title string when
         * the contact is missing or its name is empty.
         */
        private void bindAvatar(MessageRowHolder holder, MessageItem item, boolean showAvatar) {
                String nickName = null;
                Conversation conversation = this.chatState.conversation;
                if ((conversation != null) && (holder.senderLayout != null) && (holder.senderAvatar != null)) {
                        if (!showAvatar) {
                                holder.senderLayout.setVisibility(View.GONE);
                                return;
                        }
                        holder.senderLayout.setVisibility(View.VISIBLE);
                        Contact contact = conversation.findContact(item.message.senderId);
                        if (contact != null) {
                                nickName = contact.getSortName();
                        }
                        String initials;
                        if (TextUtils.isEmpty(nickName)) {
                                initials = getContext().getResources().getString(R.string.app_initials_title_empty);
                        } else {
                                initials = nickName;
                        }
                        holder.senderInitials.setText(initials.toUpperCase());
                        ImageView avatarView = holder.senderAvatar;
                        Picasso picasso = Picasso.with(this.host.getActivity());
                        // Clearing the drawable and cancelling any pending request first keeps a
                        // recycled row from showing, or later receiving, the previous sender's
                        // avatar; with no avatar url the view stays empty.
                        avatarView.setImageDrawable(null);
                        picasso.cancelRequest(avatarView);
                        if ((contact != null) && (!TextUtils.isEmpty(contact.avatarUrl))) {
                                picasso.
                                        load(ClientUtils.withImageKind(contact.avatarUrl, 2)).
                                        noPlaceholder().
                                        resizeDimen(R.dimen.multichat_inactive_avatar_dimen, R.dimen.multichat_inactive_avatar_dimen).
                                        centerCrop().
                                        transform(new CircleTransformation()).
                                        into(avatarView);
                        }
                }
        }

        /**
         * The top space follows showAvatar, so it appears on exactly those rows that show a
         * sender's avatar.
         */
        private static void setTailVisibility(MessageRowHolder holder, boolean visible) {
                if (holder.topSpace != null) {
                        holder.topSpace.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
        }

	/**
	 * Only holders with a date view are touched, and dateLayout is then shown or hidden along with
	 * it, so any holder that has a date must also have a dateLayout. The label is formatted from
	 * message.createdOn.
	 */
	private void bindTimestamp(MessageRowHolder holder, MessageItem item, boolean showTimestamp) {
		if ((holder.date != null)) {
			if (showTimestamp) {
				holder.dateLayout.setVisibility(View.VISIBLE);
				holder.date.setVisibility(View.VISIBLE);
				String dateLabel = AppUtils.formatFullTimestamp(item.message.createdOn, this.host.getResources(), getContext());
				holder.date.setText(dateLabel);
			} else {
				holder.dateLayout.setVisibility(View.GONE);
				holder.date.setVisibility(View.GONE);
			}
		}
	}
}
