/*
 * Holds one conversation row's title and avatar views, looked up by id once when the holder is
 * created, so SharingAdapter can bind rows without repeated findViewById calls.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obnezo.app.avatar.AvatarWithInitials;
import com.lanrodex.bobsled.R;

/**
 * Items view holder
 */
public final class SharingViewHolder extends RecyclerView.ViewHolder {
	public final TextView titleView;
	public final AvatarWithInitials avatarView;

	public SharingViewHolder(final View itemView) {
		super(itemView);
		titleView = (TextView) itemView.findViewById(R.id.title);
		avatarView = (AvatarWithInitials) itemView.findViewById(R.id.avatar_layout);
	}
}
