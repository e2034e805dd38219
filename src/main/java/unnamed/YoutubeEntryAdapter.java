/*
 * Binds YoutubeEntry items to rows holding a thumbnail, two texts and a share button. Row views
 * are reused through a YoutubeItemViewHolder stored in each view's tag. The share button goes to
 * the owning fragment's listener, and tapping the row opens a YouTube watch URL.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnezo.app.youtube.YoutubeEntry;
import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

import java.util.List;

final class YoutubeEntryAdapter extends ArrayAdapter<YoutubeEntry> {
  /**
   * Supplies the activity's inflater and the listener, and starts the watch intent.
   */
  YoutubeSearchFragment fragment;

  public YoutubeEntryAdapter(Context context, YoutubeSearchFragment fragment, List<YoutubeEntry> items) {
    super(context, R.layout.youtube_item, items);
    this.fragment = fragment;
  }

  @Override
  public View getView(int position, View view, ViewGroup vg) {
    YoutubeItemViewHolder viewHolder;

    // New rows get a holder stored as their tag and recycled rows read it back, so findViewById
    // runs once per row view.
    if (view == null) {
      LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
      view = inflater.inflate(R.layout.youtube_item, vg, false);

      viewHolder = new YoutubeItemViewHolder();
      viewHolder.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
      viewHolder.title = (TextView) view.findViewById(R.id.title);
      viewHolder.channelTitle = (TextView) view.findViewById(R.id.channel_title);
      viewHolder.shareButton = (Button) view.findViewById(R.id.share_button);

      view.setTag(viewHolder);
    } else {
      viewHolder = (YoutubeItemViewHolder) view.getTag();
    }

    final YoutubeEntry item = getItem(position);
    Context context = getContext();

    // Load the bitmap without a placeholder
    Picasso.with(context).cancelRequest(viewHolder.thumbnail);
    viewHolder.thumbnail.setImageDrawable(null);
    if (item.getLabel() != null) {
      Picasso.with(context)
          .load(item.getLabel())
          .noPlaceholder()
          .resizeDimen(R.dimen.youtube_thumbnail_width, R.dimen.youtube_thumbnail_height)
          .centerCrop()
          .into(viewHolder.thumbnail);
    }

    viewHolder.title.setText(item.videoId);
    viewHolder.channelTitle.setText(item.channelName);

    // Listeners are replaced on every bind so they refer to the item at the current position, not
    // to the item the recycled view showed before.
    viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        fragment.listener.onEntrySelected(item);
      }
    });

    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent webIntent =
            new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + item.thumbnailUrl));
        // An exception from starting the activity, such as no app handling the intent, is
        // swallowed, so the tap does nothing.
        try {
          fragment.startActivity(webIntent);
        } catch (Exception e) {
        }
      }
    });

    return view;
  }
}
