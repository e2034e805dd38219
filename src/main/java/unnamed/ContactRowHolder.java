/*
 * Caches the avatar, initials, title and checkbox views of one contact row, looking each up once
 * so that rebinding a recycled row skips repeated view lookups.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

/**
 * The view holder for the ConvContact rows.
 *
 */
final class ContactRowHolder {
    ImageView avatar;
    TextView initials;
    TextView title;
    CheckBox checkbox;

    ContactRowHolder(View v) {
        this.avatar = (ImageView) v.findViewById(R.id.avatar);
        this.initials = (TextView) v.findViewById(R.id.initials);
        this.title = (TextView) v.findViewById(R.id.title);
        this.checkbox = (CheckBox) v.findViewById(R.id.checkbox);
    }
}
