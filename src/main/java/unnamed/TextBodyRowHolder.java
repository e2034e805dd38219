/*
 * Chat row holder that runs the shared setup, then keeps the message body TextView found by its
 * body id.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

final class TextBodyRowHolder extends ChatMessageHolder {
    TextView body;
    TextBodyRowHolder(int type, View view, boolean streaming) {
        super(type, view, streaming);
        body = (TextView) view.findViewById(R.id.body);
        View textLayout = view.findViewById(R.id.text_layout);
    }
}
