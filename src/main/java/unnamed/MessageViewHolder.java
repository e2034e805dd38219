/*
 * Base holder that looks up the views common to every message row once per item view, so
 * subclasses only add their own content view.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

/**
 * Base class that holds the view references shared by all message list items.
 */
class MessageViewHolder
{
		int type;
		TextView date,senderInitials;
		ImageView status,senderAvatar;
		Button resend;
		
		View senderLayout;
		View layout,dateLayout,topSpace, unreadBanner;

		/**
		 * Any findViewById result here is null when the given layout lacks that id, so callers
		 * must check before use. The type value is stored as given.
		 */
		MessageViewHolder(int type, View baseView)
		{
			this.type = type;

			topSpace = baseView.findViewById(R.id.top_space);			
			 date = (TextView)baseView.findViewById(R.id.date);
		
			dateLayout = baseView.findViewById(R.id.date_layout);
			status = (ImageView) baseView.findViewById(R.id.status);
			resend = (Button) baseView.findViewById(R.id.resend);
			layout = baseView.findViewById(R.id.layout);
			senderLayout = baseView.findViewById(R.id.sender_layout);
			senderAvatar = (ImageView)baseView.findViewById(R.id.sender_avatar);
			senderInitials = (TextView)baseView.findViewById(R.id.sender_initials);
			unreadBanner = baseView.findViewById(R.id.unread_banner);
		}
}
