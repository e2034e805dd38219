/*
 * Holder for popper rows (types 13 and 14), which reuse the text layouts and cache the body
 * TextView.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

final class PopperHolder extends MessageRowHolder {
	TextView body;

	PopperHolder(int viewType, View view) {
		super(viewType, view);
		this.body = ((TextView)view.findViewById(R.id.body));
	}
}
