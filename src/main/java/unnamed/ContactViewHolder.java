/*
 * Caches one contact row's child views so that each recycled row view looks them up only once,
 * kept as the view's tag.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

final class ContactViewHolder
{
	TextView titleView;
	ImageView avatarView;
	TextView initialsView;
	ImageButton badgeButton;
	Button inviteButton;
}
