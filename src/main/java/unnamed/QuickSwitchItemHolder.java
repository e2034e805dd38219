/*
 * Caches the sub-views of a quick-switch item row: avatar, initials, and the unread count with its
 * layout. They are looked up once so binding can reuse them.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

final class QuickSwitchItemHolder extends RecyclerView.ViewHolder {

  RelativeLayout itemLayout;

  ImageView avatarView;

  TextView initialsView;

  RelativeLayout unreadLayout;

  TextView unreadCountView;

  public QuickSwitchItemHolder(View view) {
    super(view);
    // The row's root view must itself be a RelativeLayout, or this cast throws ClassCastException.
    itemLayout = (RelativeLayout) view;
    avatarView = (ImageView) itemView.findViewById(R.id.avatar);
    initialsView = (TextView) itemView.findViewById(R.id.initials);
    unreadLayout = (RelativeLayout) itemView.findViewById(R.id.unread_count_layout);
    unreadCountView = (TextView) itemView.findViewById(R.id.unread_count);
  }
}
