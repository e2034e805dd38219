/*
 * Caches an emoji cell's image view so rebinding skips the lookup.
 */
package unnamed;

import android.widget.ImageView;

final class EmojiViewHolder {
	ImageView icon;
}
