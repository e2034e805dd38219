/*
 * Holder for system messages; its type is always 4, and it adds the body text view.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

final class SystemViewHolder extends MessageViewHolder
{
	TextView body;
	SystemViewHolder(View baseView)
	{
		super(4, baseView);
		body = (TextView)baseView.findViewById(R.id.body);
	}
}
