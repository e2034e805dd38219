package unnamed;

import android.text.SpannableString;
import android.text.TextUtils;

import com.obnezo.app.audio.AudioClipItem;
import com.obnezo.mw.sdk.data.MWMatch;
import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.sdk.data.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One chat-list row: a message plus display state cached for it, tied to the list given by
 * listType.
 */
public final class MessageItem
{
	public int viewState;
	public ChatMessage message;
	public boolean selected, loaded, playing;
	public SpannableString spannedText; // spanned text is cached here and cleared when setMessage() gets a different message
	public int listType; /* 0 is for an "active" list, 1 is for an "inactive" list */
	
	public List<ContactWithTime> subItems;
	public PoppersAppDescriptor popperDescriptor;
	public AudioClipItem audioClip;
	
	public boolean expanded;
	public List<MWMatch> matches;
	public MessageItem(int listType, ChatMessage message)
	{
		this.listType = listType;
		this.message = message;
	}
	
	/**
	 * The list is created on first add, and a contact already present by equals is not added
	 * again.
	 */
	public final void addSubItem(ContactWithTime subItem) {
    	if (subItems == null)
    		subItems = new ArrayList<ContactWithTime>();
    	if (! subItems.contains(subItem)) {
    		subItems.add(subItem);
    	}
    }
	
	/**
	 * Parsed lazily from attachment property 3, and only for POPPER attachments. An empty property
	 * leaves it null, so parsing is tried again on the next call.
	 */
	public final PoppersAppDescriptor getPopperDescriptor()
	{
		if (message.attachment == null)
			return null;
		if (popperDescriptor == null)
		{
			switch (message.attachment.type)
			{
				case POPPER:
				{
					String des = message.attachment.getData(3);
					if (! TextUtils.isEmpty(des))
						popperDescriptor = PoppersUtils.fromJson(des, PoppersAppDescriptor.class);
					break;
				}
				default:
					break;
			}
		}
		return popperDescriptor;
	}
	
	public final int getSubItemCount()
	{
		return subItems != null ? subItems.size() : 0;
	}
	
	public final List<ContactWithTime> getSubItems() 
	{
		if(subItems == null)
			subItems = new ArrayList<ContactWithTime>();
		return subItems;
	}
	
	/**
	 * With the same type, TEXT messages match only on equal non-null bodies, while other types
	 * match on type alone. viewState is reset either way.
	 */
	public final void setMessage(ChatMessage message) {
    	// if we're adding anything other than the currently held message
    	// then clear all cached data
    	boolean sameMsg = true;
		if (this.message.type != message.type)
    		sameMsg = false;
    	else {
    		switch(this.message.type) {
    		case TEXT:
    			sameMsg = (this.message.body != null && this.message.body.equals(message.body));
    			break;
    		case ATTACHMENT:
    		case SYSTEM:
    		default:
    			break;
    		}
    	}
		// if it's not the same message clear the cache
    	if (! sameMsg) {
    		this.spannedText = null;
    		loaded = false;
    		playing = false;
    		matches = null;
    	}
    	viewState = 0;
    	this.message = message;
    }
	@Override
	public final boolean equals(Object o)
	{
		if(o == null || !(o instanceof MessageItem))
			return super.equals(o);
		
		/* a MessageItem is unique to a listview so only compare:
		 * 1) its listType, and
		 * 2) the message it contains. */
		final MessageItem t = (MessageItem)o;
		// Only listType and message id count, so the same message in the two lists gives two
		// unequal items.
		return t.listType == listType ? t.message.id.equals(message.id) : false;
	}
	
	/**
	 * Built from the body on first use and kept until setMessage sees a different message.
	 */
	public final SpannableString getSpannedText()
	{
		if(spannedText == null)
			spannedText = new SpannableString(message.body);
		return spannedText;
	}
}
