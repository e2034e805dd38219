package unnamed;

import android.view.View;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

/**
 * View holder to display a text message item.
 */
final class FixedTextRowHolder extends ChatMessageHolder {
    TextView body;
    FixedTextRowHolder(View view) {
        // Always view type 4 and not streaming, whatever the layout.
        super(4, view, false);
        body = (TextView) view.findViewById(R.id.body);
    }
}
