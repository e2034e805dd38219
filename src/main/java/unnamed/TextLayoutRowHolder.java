/*
 * Chat row holder that runs the shared setup, then keeps both the message body TextView and the
 * text_layout view, each found by its id.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

final class TextLayoutRowHolder extends ChatMessageHolder {
    TextView body;
    View textLayout;
    TextLayoutRowHolder(int type, View view, boolean streaming) {
        super(type, view, streaming);
        body = (TextView) view.findViewById(R.id.body);
        textLayout = view.findViewById(R.id.text_layout);
    }
}
