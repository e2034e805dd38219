package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;

/**
 * Margin params with an extra gravity, which stays top-start unless the attribute sets it.
 */
public final class ChatTextLayoutParams extends ViewGroup.MarginLayoutParams
{
	public int gravity;
	{
		gravity = Gravity.TOP | Gravity.START;
	}
	public ChatTextLayoutParams()
	{
		super(MATCH_PARENT, MATCH_PARENT);
	}
	public ChatTextLayoutParams(Context c, AttributeSet attributes)
	{
		super(c, attributes);
		TypedArray a = c.obtainStyledAttributes(attributes, Styleables.ChatTextLayout);
		// Index 0 is the first attribute of Styleables.ChatTextLayout, and the default is kept when
		// it is absent.
		gravity = a.getInt(0, gravity);
		a.recycle();
	}
	public ChatTextLayoutParams(ViewGroup.LayoutParams p)
	{
		super(p);
	}
}
