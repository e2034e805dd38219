package unnamed;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.MainActivity;
import com.obnezo.sdk.data.ChatMessage;
import com.obnezo.sdk.data.Contact;
import com.obnezo.sdk.data.Conversation;
import com.obnezo.sdk.data.MessageAttachment;
import com.obnezo.sdk.data.User;
import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

import java.util.List;
import java.util.regex.Pattern;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Adapter for a list of conversations, matching contacts and groups, shown under sticky section headers.
 */
public class ConversationsAdapter extends ArrayAdapter<ConversationItem>
		implements StickyListHeadersAdapter {

	private static final String TAG = ConversationsAdapter.class.getSimpleName();

	private ConversationsSource source;
	private MimeTypeChecker mediaTypes;
	private Resources        resources;
	User currentUser;
	private Pattern          filterPattern;

	/**
	 * The activity must already be available here: the layout, the MIME type checker and the
	 * resources all come from it.
	 */
	public ConversationsAdapter(ConversationsSource source) {
		super(source.getActivity(), R.layout.conversations_item);
		this.source = source;
		mediaTypes = new MimeTypeChecker(source.getActivity());
		resources = source.getActivity().getResources();
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View row;
		ItemViewHolder holder;

		// ViewHolder pattern
		if (null == view) {
			row = source.getActivity().getLayoutInflater().inflate(R.layout.conversations_item, parent, false);
			holder = new ItemViewHolder();
			// Each row owns one SpannableStringBuilder, and bindDescription reuses it every time
			// the row is bound.
			holder.spanBuilder = new SpannableStringBuilder();
			holder.title = (TextView) row.findViewById(R.id.title);
			holder.description = (TextView) row.findViewById(R.id.description);
			holder.date = (TextView) row.findViewById(R.id.date);
			holder.avatar = (ImageView) row.findViewById(R.id.avatar);
			holder.countLayout = row.findViewById(R.id.count_layout);
			holder.count = (TextView) row.findViewById(R.id.count);
			row.findViewById(R.id.avatar_layout);
			holder.initials = (TextView) row.findViewById(R.id.initials);
			holder.muteIcon = (ImageView) row.findViewById(R.id.mute_icon);
			row.setTag(holder);
		} else {
			row = view;
			holder = (ItemViewHolder) row.getTag();
		}

		// Set row data
		ConversationItem item = getItem(position);
		// Rows are not filled until currentUser is set. A null item returns the row as it is.
		if (null == item || null == currentUser) {
			return row;
		}

		switch (item.category) {
		case CONTACT:
			// Contact items built from a group match carry no conversation. Those built from a
			// one-to-one conversation fall through to the group branch, so they also show a date,
			// an unread count and the last message.
			if (null == item.conversation) {
				Contact contact = item.contact;
				String title = contact.getFullName();
				if (title.length() == 0) {
					title = resources.getString(R.string.app_name_empty);
				}
				MainActivity.highlightText(filterPattern, title, holder.title);
				// Rows are recycled across categories, so every view a group row may have set is
				// reset here.
				holder.date.setVisibility(View.GONE);
				String initials = contact.getSortName();
				if (initials.length() == 0) {
					initials = resources.getString(R.string.app_initials_name_empty);
				}
				holder.initials.setText(initials.toUpperCase());
				holder.muteIcon.setVisibility(View.GONE);
				holder.countLayout.setVisibility(View.GONE);
				loadAvatar(contact.avatarUrl, holder.avatar);
				holder.description.setText(null);
				break;
			}
			// a contact item with a conversation is shown like a group item
		case GROUP:
		case NOT_FILTERED:
			Conversation conversation = item.conversation;
			String title = conversation.getTopic();
			if (title.length() == 0) {
				// An empty topic falls back to a group or a one-to-one placeholder.
				title = resources.getString(conversation.group? R.string.app_conversations_topic_empty: R.string.app_conversations_title_empty);
			}
			// The unfiltered list shows the plain title. Filtered rows highlight the parts that
			// match filterPattern.
			if (item.category == ConversationCategory.NOT_FILTERED) {
				holder.title.setText(title);
			} else {
				MainActivity.highlightText(filterPattern, title, holder.title);
			}
			holder.date.setVisibility(View.VISIBLE);
			// The date is the last message time, or the creation time while the conversation has
			// no messages.
			holder.date.setText(AppUtils.formatMessageTime(
					conversation.lastMessage != null? conversation.lastMessage.createdOn: conversation.createdOn, source.getActivity()));
			String initials = conversation.getDisplayTopic();
			if (initials.length() == 0) {
				initials = resources.getString(conversation.group? R.string.app_initials_group_empty: R.string.app_initials_title_empty);
			}
			holder.initials.setText(initials.toUpperCase());
			holder.muteIcon.setVisibility(conversation.muted ? View.VISIBLE : View.GONE);
			// Only the unfiltered list changes the title colour by unread state. Filtered rows set
			// the count badge alone.
			if (item.category == ConversationCategory.NOT_FILTERED) {
				if (conversation.nrUnread > 0) {
					holder.title.setTextColor(resources.getColor(R.color.app_font_primary));
					holder.countLayout.setVisibility(View.VISIBLE);
					holder.count.setText(Integer.toString(conversation.nrUnread));
				} else {
					holder.title.setTextColor(resources.getColor(R.color.app_font_dark));
					holder.countLayout.setVisibility(View.GONE);
				}
			} else {
				if (conversation.nrUnread > 0) {
					holder.countLayout.setVisibility(View.VISIBLE);
					holder.count.setText(Integer.toString(conversation.nrUnread));
				} else {
					holder.countLayout.setVisibility(View.GONE);
				}
			}
			loadAvatar(conversation.avatarUrl, holder.avatar);
			// A filtered group matched through its members lists the matching member names.
			// Otherwise the row shows typing text or the last message.
			if (item.category != ConversationCategory.NOT_FILTERED
					&& item.memberIds != null && item.memberIds.size() > 0) {
				MainActivity.highlightText(filterPattern, item.getMatchingMemberNames(),
						holder.description);
			} else {
				bindDescription(item.conversation, holder);
			}
			break;
		default:
			break;
		}
		return row;
	}

	@Override
	public View getHeaderView(int position, View view, ViewGroup parent) {
		HeaderViewHolder holder;

		if (null == view) {
			view = source.getActivity().getLayoutInflater().inflate(R.layout.conversations_list_header, parent, false);
			holder = new HeaderViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		} else {
			holder = (HeaderViewHolder) view.getTag();
		}

		ConversationItem item = getItem(position);
		// Unfiltered items hide the header text, so the plain list shows no section headings.
		switch (item.category) {
		case CONTACT:
			holder.title.setText(R.string.app_tab_contacts);
			holder.title.setVisibility(View.VISIBLE);
			break;
		case GROUP:
			holder.title.setText(R.string.app_title_groups);
			holder.title.setVisibility(View.VISIBLE);
			break;
		case NOT_FILTERED:
			holder.title.setVisibility(View.GONE);
			break;
		}

		return view;
	}

	@Override
	public long getHeaderId(int position) {
		ConversationItem item = this.getItem(position);
		// Items share a header while their ids are equal. If one category's items are not adjacent
		// after sorting, its header repeats.
		return item.category.getPriority();
	}

	@SuppressWarnings("unchecked")
	public final void applyFilter(CharSequence filter) {
		// The highlight pattern is replaced before filtering starts. A null filter becomes "",
		// which makes performFiltering return every item.
		filterPattern = MainActivity.buildHighlightPattern(filter != null ? filter.toString() : null);
		getFilter().filter(filter != null ? filter : "");
	}

	@Override
	public Filter getFilter() {
		// A new filter is built on each call. It takes the source's current item list and whatever
		// currentUser holds at that moment.
		return new ConversationsFilter(this, source.getItems(), source.getListener(), source.getComparator(), currentUser);
	}

	private void bindDescription(Conversation conversation, ItemViewHolder holder) {
		// Both the text and the spans are cleared, so no previous description or emoji span
		// carries over.
		holder.spanBuilder.clear();
		holder.spanBuilder.clearSpans();
		ChatMessage message = conversation.lastMessage;
		StringBuilder description = new StringBuilder();
		List<TypingUser> typingUsers = source.getTypingUsers(conversation.conversationId);
		String typingDesc = AppUtils.getTypingText(resources, conversation, typingUsers);
		// Typing text takes precedence over the last message and uses its own style.
		if (!TextUtils.isEmpty(typingDesc)) {
			holder.description.setTextAppearance(source.getActivity(), R.style.app_text_conv_description_typing);
			holder.description.setText(typingDesc);
		} else {
			holder.description.setTextAppearance(source.getActivity(), R.style.app_text_conv_description);
			if (message != null) {
				if (message.isAttachment()) {
					MessageAttachment attachment = message.attachment;
					// Known attachment types get a fixed symbol and a label. Other types are
					// classed by MIME type, and any unrecognised type shows the attachment URL.
					switch (attachment.type) {
						case POPPER:
							description.append("\uD83C\uDF89 ").append(resources.getString(R.string.app_attachment_popper));
							break;
						case PLACE:
							description.append("\uD83C\uDF0E ").append(resources.getString(R.string.app_attachment_place));
							break;
						case CONTACT:
							description.append("\uD83D\uDC64 ").append(resources.getString(R.string.app_attachment_contact));
							break;
						case CALL:
							description.append("\uD83D\uDCDE ").append(resources.getString(R.string.app_attachment_call));
							break;
						case STICKER:
							description.append("\u2B50 ").append(resources.getString(R.string.app_attachment_sticker));
							break;
						default:
							// user friendly name of the mime type
							if (mediaTypes.isAudioType(attachment.contentType.getFirstKey())) {
								description.append("\uD83D\uDD09 ").append(resources.getString(R.string.app_attachment_audio));
							} else if (mediaTypes.isVideoType(attachment.contentType.getFirstKey())) {
								description.append("\uD83D\uDCF9 ").append(resources.getString(R.string.app_attachment_video));
							} else if (mediaTypes.isImageType(attachment.contentType.getFirstKey())) {
								description.append("\uD83D\uDCF7 ").append(resources.getString(R.string.app_attachment_image));
							} else {
								description.append(attachment.url);
							}
					}
					showDescription(description, holder);
				} else if (!TextUtils.isEmpty(message.body)) {
					showDescription(description.append(message.body), holder);
				} else {
					holder.description.setText(null);
				}
			} else {
				holder.description.setText(null);
			}
		}
	}

	private void showDescription(StringBuilder description, ItemViewHolder holder) {
		description.append(" ");
		float emojiSize = resources.getDimension(R.dimen.emoji_conversation);
		holder.spanBuilder.append(description.toString());
		// Emoji spans are added to the whole builder, sized by the emoji_conversation dimension.
		MainActivity.addEmojiSpans(source.getActivity(), holder.spanBuilder, emojiSize);
		holder.description.setText(holder.spanBuilder, TextView.BufferType.SPANNABLE);
	}

	private void loadAvatar(String url, ImageView view) {
		Picasso picasso = Picasso.with(source.getActivity());
		// The old image is cleared and any pending load is cancelled first, so a recycled row
		// never shows or receives another row's avatar. An empty URL leaves the avatar blank.
		view.setImageDrawable(null);
		picasso.cancelRequest(view);
		if (!TextUtils.isEmpty(url)) {
			// The request is resized to the small avatar dimensions, centre-cropped and cut to a
			// circle, with no placeholder.
			picasso.load(ClientUtils.withImageKind(url, 1))
			.noPlaceholder()
			.resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height)
			.centerCrop()
			.transform(new CircleTransformation())
			.into(view);
		}
	}

}
