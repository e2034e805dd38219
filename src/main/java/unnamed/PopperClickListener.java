/*
 * On Jelly Bean or later, a tap asks the adapter to send poppers for the bound item. On older
 * platform levels it only shows a short not-supported toast, matching the adapter, which
 * underlines the popper label only from Jelly Bean on.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.widget.Toast;

import com.lanrodex.bobsled.R;

final class PopperClickListener implements View.OnClickListener {
    private MultichatInactiveAdapter adapter;
    private MessageItem item;

    PopperClickListener(MultichatInactiveAdapter adapter, MessageItem messageItem) {
        this.adapter = adapter;
        this.item = messageItem;
    }

    @Override
    public final void onClick(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.adapter.sendPoppersForItem(this.item);
        } else {
            Toast.makeText(view.getContext(), R.string.app_toast_feature_not_supported, Toast.LENGTH_SHORT).show();
        }
    }
}
