/*
 * Message row holder that takes its view type from the caller and keeps the row's body TextView.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.lanrodex.bobsled.R;

final class TypedTextRowHolder extends MessageRowHolder {
    TextView body;
    TypedTextRowHolder(int type, View view) {
        super(type, view);
        body = (TextView) view.findViewById(R.id.body);
    }
}
