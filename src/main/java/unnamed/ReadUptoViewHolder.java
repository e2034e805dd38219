/*
 * Holds the avatar image and initials text of one ReadUptoAdapter row, both looked up by id once
 * when the row is created.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

final class ReadUptoViewHolder extends RecyclerView.ViewHolder {
    ImageView avatar;
    TextView initials;
    public ReadUptoViewHolder(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.readupto_avatar);
        initials = (TextView) itemView.findViewById(R.id.readupto_initials);
    }
}
