/*
 * Inline text span that draws an emoji drawable as a square of the given size. The drawable is
 * loaded on first request and then reused.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

public class EmojiSpan extends DynamicDrawableSpan {

	private Drawable drawable;
	private Context context;
	private int resourceId;
	private float size;

	public EmojiSpan(Context context, int resourceId, float related) {
		this.context = context;
		this.resourceId = resourceId;
		this.size = related;
	}

	@Override
	public Drawable getDrawable() {
		if (drawable == null) {
			try {
				Drawable d = context.getResources().getDrawable(resourceId);
				d.setBounds(0, 0, (int)size, (int)size);
				this.drawable = d;
			} catch (Exception e) {
				return null;
			}
		}
		return drawable;
	}
}
