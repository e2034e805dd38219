package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obnezo.app.quickswitch.QSItem;
import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

import java.util.Collections;
import java.util.List;

/**
 * Lists QSItems (view type 0) followed by one placeholder row (view type 1), which opens a helper
 * popup.
 */
public final class QuickSwitchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  Activity activity;

  QuickSwitchCallbacks callbacks;

  List<QSItem> items;

  QSItemComparator comparator = new QSItemComparator((byte) 0);

  private final boolean dragEnabled;

  public QuickSwitchAdapter(Activity activity, List<QSItem> items, QuickSwitchCallbacks callbacks, boolean dragEnabled) {
    this.items = items;
    this.activity = activity;
    this.callbacks = callbacks;
    // The placeholder is added to the caller's own list. The comparator keeps it last after every
    // sort.
    this.items.add(QSItem.createPlaceholder());
    this.dragEnabled = dragEnabled;
  }

  @Override
  public final int getItemViewType(int position) {
    int viewType = 0;
    if (items.get(position).placeholder) {
      viewType = 1;
    }
    return viewType;
  }

  public final int addItem(QSItem item) {
    int index = -1;
    // An item whose conversationId is already present is ignored and gives -1. Otherwise the list
    // is re-sorted and the new position is returned. This method never notifies the adapter.
    if (indexOfItemId(item.conversationId) == -1) {
      items.add(item);

      Collections.sort(items, comparator);
      index = indexOfItemId(item.conversationId);
    }
    return index;
  }

  /**
   * itemId must not be null, because equals is called on it.
   */
  final int indexOfItemId(String itemId) {
    int index = -1;
    for (int i = 0, size = items.size(); i < size; i++) {
      if (itemId.equals(items.get(i).conversationId)) {
        index = i;
        break;
      }
    }
    return index;
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (holder.getItemViewType()) {
      // view type 0 is item
      case 0:
        final QuickSwitchItemHolder HOLDER = (QuickSwitchItemHolder) holder;
        final QSItem item = items.get(position);

        HOLDER.initialsView.setText(item.displayName != null ? item.displayName.toUpperCase() : "");
        // Clearing the bitmap and cancelling any pending load stops a recycled row from showing
        // the previous row's avatar.
        HOLDER.avatarView.setImageBitmap(null);
        Picasso.with(activity).cancelRequest(HOLDER.avatarView);

        // Without a number only the initials are shown.
        if (!TextUtils.isEmpty(item.number)) {
          Picasso.with(activity).load(ClientUtils.withImageKind(item.number, 1))
                  .noPlaceholder().resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height).centerCrop()
                  .transform(new CircleTransformation()).into(HOLDER.avatarView);
        }

        if (item.unreadCount > 0) {
          HOLDER.unreadLayout.setVisibility(View.VISIBLE);
          // The count is turned into a String, because setText(int) would treat it as a resource
          // id.
          HOLDER.unreadCountView.setText("" + item.unreadCount);
        } else {
          HOLDER.unreadLayout.setVisibility(View.GONE);
        }

        HOLDER.itemLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            callbacks.onItemSelected(item, false);
          }
        });

        // The long-click listener is set only when drag is enabled. dragEnabled is final, so rows
        // never mix modes.
        if (dragEnabled) {
          HOLDER.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
              callbacks.onItemSelected(item, true);

              // The extra key "qsitem" and the mime type "quickswitch/item" must match what
              // QuickSwitchDragListener reads.
              Intent intent = new Intent();
              intent.putExtra("qsitem", item);
              ClipData.Item clipItem = new ClipData.Item(intent);
              final ClipData clip = new ClipData(null, new String[]{"quickswitch/item"}, clipItem);
              v.startDrag(clip, new QuickSwitchDragShadow(v), null, 0);

              return true;
            }
          });
        }
        break;

      case 1:
        final QuickSwitchHelperHolder helperHolder = (QuickSwitchHelperHolder) holder;

        helperHolder.helperIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            QuickSwitchPopup quickSwitchPopup = new QuickSwitchPopup(activity);
            View anchorView = helperHolder.helperIcon;

            final int[] anchorViewLoc = new int[]{0, 0};
            anchorView.getLocationOnScreen(anchorViewLoc);
            Rect windowAnchorRect = new Rect(anchorViewLoc[0], anchorViewLoc[1], anchorViewLoc[0] +
                anchorView.getWidth(), anchorViewLoc[1] + anchorView.getHeight());

            int popupXPos, popupYPos, arrowLeftMargin;
            // The content must be measured before its width is used for placement.
            quickSwitchPopup.contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

            final int popupContentWidth = quickSwitchPopup.contentView.getMeasuredWidth();

            Point screenSize = new Point();
            quickSwitchPopup.windowManager.getDefaultDisplay().getSize(screenSize);
            int screenWidth = screenSize.x;

            // If the popup fits when centred on the anchor, it is centred. Otherwise its right
            // edge is pinned to the screen edge. For example, anchor centre 300, width 200, screen
            // 1080 gives x 200 and arrow 100. Anchor centre 1000 gives x 880 and arrow 200-80-half
            // the arrow width.
            if (windowAnchorRect.centerX() + popupContentWidth / 2 <=
                screenWidth) {
              popupXPos = windowAnchorRect.centerX() - popupContentWidth / 2;
              arrowLeftMargin = popupContentWidth / 2;
            } else {
              popupXPos = screenWidth - popupContentWidth;
              if (windowAnchorRect.centerX() < screenWidth) {
                arrowLeftMargin = popupContentWidth - (screenWidth -
                    windowAnchorRect.centerX()) - quickSwitchPopup.arrowView.getMeasuredWidth() / 2;
              } else {
                arrowLeftMargin = popupContentWidth - quickSwitchPopup.arrowView.getMeasuredWidth() / 2;
              }
            }
            // The popup opens directly below the anchor.
            popupYPos = windowAnchorRect.bottom;
            quickSwitchPopup.popupWindow.setAnimationStyle(R.style.app_qs_popup_anim);
            quickSwitchPopup.popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, popupXPos, popupYPos);

            ((ViewGroup.MarginLayoutParams) quickSwitchPopup.arrowView.getLayoutParams())
                .leftMargin = (arrowLeftMargin - quickSwitchPopup.arrowView.getMeasuredWidth() / 2);
          }
        });
        break;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;

    // The view types must match getItemViewType: 0 for items, 1 for the placeholder.
    switch (viewType) {
      case 0:
        RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.qs_item_layout, parent, false);
        viewHolder = new QuickSwitchItemHolder(itemLayout);
        break;

      case 1:
        RelativeLayout helperLayout = (RelativeLayout) LayoutInflater.from(parent.getContext())
            .inflate(R.layout.qs_helper_item_layout, parent, false);
        viewHolder = new QuickSwitchHelperHolder(helperLayout);
        break;
    }
    return viewHolder;
  }
}
