/*
 * Picks the scroll engine by platform level: OverScroller from Gingerbread on, Scroller before it.
 * legacy records which field is set, and the other stays null, so callers must branch on legacy as
 * FlingRunnable does.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;
import android.widget.Scroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class ScrollerCompat
{
	Scroller        scroller;
	OverScroller    overScroller;
	boolean         legacy;
	
	public ScrollerCompat(Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			legacy = true;
			scroller = new Scroller(context);
		} else {
			legacy = false;
			overScroller = new OverScroller(context);
		}
	}
}
