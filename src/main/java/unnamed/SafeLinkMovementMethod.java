/*
 * A LinkMovementMethod that swallows down and up touches falling past the end of the text instead
 * of passing them on to link handling. getInstance returns one shared instance, created lazily.
 */
package unnamed;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class SafeLinkMovementMethod
        extends LinkMovementMethod {
    private static SafeLinkMovementMethod instance;

    public static SafeLinkMovementMethod getInstance() {
        if (SafeLinkMovementMethod.instance != null) {
            return SafeLinkMovementMethod.instance;
        }
        synchronized (SafeLinkMovementMethod.class) {
            if (instance == null) {
                instance = new SafeLinkMovementMethod();
            }
        }
        return SafeLinkMovementMethod.instance;
    }

    private SafeLinkMovementMethod() {
    }

    @Override
    public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
        final int action = event.getAction();

        boolean retval = false;

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point from view coordinates to layout coordinates by removing the
            // padding and adding the scroll offset, so it can be mapped to a character offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            final Layout layout = widget.getLayout();

            int line = layout.getLineForVertical(y);
            // On the last line, a touch to the right of the final character maps to offset
            // text.length(). For "abc" that offset is 3, so the touch is consumed and
            // LinkMovementMethod never sees it.
            int off = layout.getOffsetForHorizontal(line, x);

            // Touches past the end of the text are consumed here
            retval = off >= widget.getText().length();
        }

        if (retval == false)
            retval = super.onTouchEvent(widget, buffer, event);

        return retval;
    }
}
