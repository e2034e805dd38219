/*
 * Holds the single icon view of a quick-switch helper row, found once in the constructor so
 * binding needn't search again.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;

final class QuickSwitchHelperHolder extends RecyclerView.ViewHolder {

  ImageView helperIcon;

  public QuickSwitchHelperHolder(View view) {
    super(view);
    helperIcon = (ImageView) view.findViewById(R.id.qs_helper_item);
  }
}
