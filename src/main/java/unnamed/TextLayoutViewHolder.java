/*
 * Message holder that adds the body text view; the text_layout lookup result is not stored.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

final class TextLayoutViewHolder extends MessageViewHolder
{
	TextLayoutViewHolder(int type, View baseView)
	{
		super(type, baseView);
		body = (TextView)baseView.findViewById(R.id.body);
		baseView.findViewById(R.id.text_layout);
	}
	TextView body;
}
