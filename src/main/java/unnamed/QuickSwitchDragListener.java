/*
 * Reacts to drags whose clip description carries the "quickswitch/item" mime type and forwards
 * enter, exit and drop on the target view to QuickSwitchCallbacks. Any other drag is rejected by
 * returning false.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;

import com.obnezo.app.quickswitch.QSItem;

public final class QuickSwitchDragListener implements View.OnDragListener {

  private QuickSwitchCallbacks listener;

  public QuickSwitchDragListener(QuickSwitchCallbacks listener) {
    this.listener = listener;
  }

  @Override
  public boolean onDrag(View view, DragEvent dragEvent) {
    boolean processed;

    final ClipDescription clipDescription = dragEvent.getClipDescription();
    // Returning true for matching drags, including ACTION_DRAG_STARTED, keeps this view receiving
    // the rest of that drag's events.
    if (clipDescription != null && clipDescription.hasMimeType("quickswitch/item")) {
      processed = true;
      QSItem item = null;
      ClipData clipData = dragEvent.getClipData();
      // The item is unpacked from the first clip entry's Intent extra "qsitem". If there is no
      // clip data, which Android supplies only with ACTION_DROP, item stays null.
      if (clipData != null && clipData.getItemCount() != 0) {
        Intent intent = clipData.getItemAt(0).getIntent();
        // The extras class loader must be able to load QSItem, or unparcelling the extra fails.
        intent.setExtrasClassLoader(QSItem.class.getClassLoader());
        item = intent.getParcelableExtra("qsitem");
      }
      switch (dragEvent.getAction()) {
        case DragEvent.ACTION_DRAG_ENTERED:
          if (listener != null) {
            listener.dragEntered(view);
          }
          break;
        case DragEvent.ACTION_DRAG_EXITED:
          if (listener != null) {
            listener.dragExited(view);
          }
          break;
        case DragEvent.ACTION_DROP:
          if (listener != null) {
            listener.onItemDropped(view, item);
          }
          break;
        case DragEvent.ACTION_DRAG_ENDED:
        case DragEvent.ACTION_DRAG_STARTED:
          break;
      }
    } else {
      processed = false;
    }
    return processed;
  }
}
