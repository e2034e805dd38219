/*
 * Caches one result row's views so YoutubeEntryAdapter looks them up only once per row.
 */
package unnamed;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

final class YoutubeItemViewHolder {
  ImageView thumbnail;
  TextView title;
  TextView channelTitle;
  Button shareButton;
}
