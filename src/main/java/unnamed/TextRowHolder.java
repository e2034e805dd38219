package unnamed;

import android.view.View;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

/**
 * View holder to display a text message item.
 */
final class TextRowHolder extends MessageRowHolder {
    TextView body;
    TextRowHolder(View view) {
        // Always passes view type 4, unlike the holders that take the type as an argument.
        super(4, view);
        body = (TextView) view.findViewById(R.id.body);
    }
}
