/*
 * Builds a focusable popup window from the qs_popup layout and exposes its content, arrow view and
 * the window manager to the package. The popup sizes itself to its content. It closes on a touch
 * outside it or when any touch is lifted.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lanrodex.bobsled.R;

public final class QuickSwitchPopup {

  PopupWindow popupWindow;

  WindowManager windowManager;

  private LayoutInflater inflater;

  View contentView;

  ImageView arrowView;

  public QuickSwitchPopup(Context context) {
    popupWindow = new PopupWindow(context);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // Inflated without a parent, so the layout params are set explicitly below.
    contentView = inflater.inflate(R.layout.qs_popup, null);
    arrowView = (ImageView) contentView.findViewById(R.id.arrow);

    contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));

    popupWindow.setContentView(contentView);
    // Without a background drawable, older Android versions do not dismiss a popup on outside
    // touches. The transparent drawable adds none of its own look.
    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
    popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    popupWindow.setTouchable(true);
    popupWindow.setFocusable(true);
    popupWindow.setOutsideTouchable(true);
    popupWindow.setTouchInterceptor(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        // ACTION_UP also dismisses, so lifting a finger inside the popup closes it too. Returning
        // true consumes these events.
        if (action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_UP) {
          popupWindow.dismiss();
          return true;
        }
        return false;
      }
    });
  }
}
