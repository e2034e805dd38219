/*
 * Base row holder that records the row's view type and looks up the parts every message row
 * shares: the layout, top spacing, sender area with avatar and initials, date area and unread
 * banner.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

/**
 * View holder for rows in the list.
 */
class MessageRowHolder {
    /**
     * Supplied by the subclass or its caller; TextRowHolder, for example, always passes 4.
     */
    int viewType;
    ImageView senderAvatar;
    TextView date;
    View topSpace;
    View layout;
    View senderLayout;
    View dateLayout;
    TextView senderInitials;
    View unreadBanner;

    MessageRowHolder(int type, View view) {
        viewType = type;
        layout = view.findViewById(R.id.layout);
        topSpace = view.findViewById(R.id.top_space);
        senderLayout = view.findViewById(R.id.sender_layout);
        senderAvatar = (ImageView) view.findViewById(R.id.sender_avatar);
        date = (TextView) view.findViewById(R.id.date);
        dateLayout = view.findViewById(R.id.date_layout);
        senderInitials = (TextView) view.findViewById(R.id.sender_initials);
        unreadBanner = view.findViewById(R.id.unread_banner);
    }

}
