/*
 * Drives an end-side drawer that hosts a DrawerFragment web app and reacts to items dragged across
 * the layout. The constructor makes this object the layout's drag and drawer listener and adds the
 * fragment; updateDescriptor then loads an app and unlocks the drawer. The state field follows
 * open and close requests and the layout's opened and closed callbacks. Drag position changes
 * state: past 80% of screen width a closed drawer opens, and below 50% an opened one closes. Items
 * dropped while the drawer is closed or closing go to a PlaceholderTask.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DragEvent;
import android.view.View;
import android.view.WindowManager;

import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.ui.PoppersDraggableItem;
import com.obnezo.poppers.sdk.ui.PoppersDrawerLayout;
import com.lanrodex.bobsled.R;

public class PoppersDrawerController
    implements DrawerLayout.DrawerListener,
        View.OnDragListener,
        PoppersDrawerCallbacks {
  private static final String TAG = "pop_" + PoppersDrawerController.class.getSimpleName();
  /**
   * Both thresholds are percentages of screen width. The gap between them keeps the drawer from
   * toggling back and forth while a drag hovers near one point.
   */
  private static final int OPEN_DRAWER_AT_X_PERCENTAGE = 80;
  private static final int CLOSE_DRAWER_AT_X_PERCENTAGE = 50;
  public PoppersDrawerLayout drawerLayout;
  @Nullable public DrawerFragment drawerFragment;
  @Nullable private PlaceholderHandler placeholderHandler;
  public DrawerState state;
  /**
   * Screen width in pixels. It is -1 until the first drag-location event measures it, then cached.
   */
  private int screenWidth = -1;

  @UiThread
  public PoppersDrawerController(
      PoppersDrawerLayout drawerLayout,
      FragmentManager fragmentManager,
      PoppersHost host,
      boolean openedDrawerOnRestore) {

    // Starting as OPENED lets a restored open drawer respond to drag-to-close and closeDrawer
    // without waiting for an opened callback.
    if (openedDrawerOnRestore) {
      state = DrawerState.OPENED;
    } else {
      state = DrawerState.CLOSED;
    }

    if (drawerLayout == null) {
      throw new IllegalArgumentException(
          "activity should have both drawerlayout and drawer fragment defined");
    }

    this.drawerLayout = drawerLayout;
    this.drawerLayout.setInterceptChildId(R.id.poppers_webview);
    // Without a result handler from the host, placeholderHandler stays null and dropped items are
    // ignored.
    PlaceholderManager manager = host.getResultHandler();
    if (manager != null) {
      this.placeholderHandler = new PlaceholderHandler(manager);
    }

    // Setup the drawer and shadow initially.
    this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.END);
    this.drawerLayout.setOnDragListener(this);
    this.drawerLayout.addDrawerListener(this);

    // The fragment gets the host and this controller as listener before it is added, so its bridge
    // is built with both when its view is created.
    DrawerFragment fragment = new DrawerFragment();
    fragment.setHost(host);
    fragment.setListener(this);
    this.drawerFragment = fragment;
    fragmentManager.beginTransaction().add(R.id.poppers_drawer_fragment_container, fragment).commit();
  }

  @UiThread
  public final void updateDescriptor(@NonNull PoppersAppDescriptor descriptor) {
    if (drawerFragment != null) {
      drawerFragment.setDescriptor(descriptor);
      if (drawerLayout != null) {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      }
    }
  }

  @UiThread
  public final void openDrawer() {
    if (drawerLayout != null && drawerFragment != null) {
      drawerLayout.openDrawer(GravityCompat.END);
      // The state stays OPENING until onDrawerOpened sets OPENED. Drag-location checks act only on
      // CLOSED or OPENED, so a drawer still moving is not toggled again.
      state = DrawerState.OPENING;
    }
  }

  @UiThread
  public final void closeDrawer() {
    // Only an open or opening drawer is closed, so repeated calls, such as one on every drag
    // start, do nothing when the drawer is already closed or closing.
    if (state == DrawerState.OPENED || state == DrawerState.OPENING) {
      drawerLayout.closeDrawer(GravityCompat.END);
      state = DrawerState.CLOSING;
    }
  }

  @UiThread
  public final void lockDrawer() {
    if (drawerLayout != null) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
  }

  @Override
  public final boolean closeDisplay() {
    return false;
  }

  @Override
  public final void reset() {}

  @Override
  public void onDrawerSlide(View drawerView, float slideOffset) {}

  @Override
  public void onDrawerOpened(View drawerView) {
    state = DrawerState.OPENED;
    new StringBuilder("onDrawerOpened(), state=").append(state);
  }

  @Override
  public void onDrawerClosed(View drawerView) {
    state = DrawerState.CLOSED;
    new StringBuilder("onDrawerClosed(), state=").append(state);
  }

  @Override
  public void onDrawerStateChanged(int newState) {}

  @Override
  public boolean onDrag(View view, DragEvent dragEvent) {
    // Events without a draggable item return false. In Android, returning false for
    // ACTION_DRAG_STARTED means this view gets no further events for that drag.
    if (dragEvent != null && PoppersDraggableItem.hasDraggableItem(dragEvent)) {
      if (dragEvent.getAction() != DragEvent.ACTION_DRAG_LOCATION) {
        new StringBuilder("onDrag(), state=").append(state).append(", dragEvent.action=")
            .append(dragActionToString(dragEvent.getAction()));
      }

      switch (dragEvent.getAction()) {
        case DragEvent.ACTION_DRAG_LOCATION:
          // The cast applies to getX before the multiplication, so the position is cut to whole
          // pixels. Example: x=900.6 on a 1080-pixel screen gives 90000/1080 = 83, which is above
          // 80, so a closed drawer opens.
          int dragProgress = (int) dragEvent.getX() * 100;
          if (screenWidth < 0) {
            screenWidth = getScreenWidth(drawerLayout.getContext());
          }
          int percentX = dragProgress / screenWidth;
          if (state == DrawerState.CLOSED && percentX > OPEN_DRAWER_AT_X_PERCENTAGE) {
            openDrawer();
          } else if (state == DrawerState.OPENED && percentX < CLOSE_DRAWER_AT_X_PERCENTAGE) {
            closeDrawer();
          }
          break;

        case DragEvent.ACTION_DRAG_STARTED:
          // Each new drag begins by closing the drawer if it is open or opening.
          closeDrawer();
          break;

        case DragEvent.ACTION_DROP:
          PoppersDraggableItem draggableItem = PoppersDraggableItem.fromDragEvent(dragEvent);
          if (draggableItem != null) {
            // Drops are handled only when the drawer is closed or closing and a handler exists. A
            // drop onto an open drawer is still consumed but does nothing.
            if ((state == DrawerState.CLOSED || state == DrawerState.CLOSING)
                && placeholderHandler != null) {
              // this method is async.
              PlaceholderHandler localHan = placeholderHandler;
              // Using the thread-pool executor lets the upload run alongside other AsyncTasks
              // instead of waiting on the serial default executor.
              new PlaceholderTask(localHan)
                  .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, draggableItem);
            }
          }
          break;
      }
      return true;
    }
    return false;
  }

  private int getScreenWidth(Context context) {

    // This uses the default display's full width rather than the layout's width, and it also
    // stores the result in screenWidth.
    DisplayMetrics displaymetrics = new DisplayMetrics();
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    Display display = wm.getDefaultDisplay();
    display.getMetrics(displaymetrics);
    screenWidth = displaymetrics.widthPixels;

    new StringBuilder("getScreenWidth(), screenWidthPixels=").append(screenWidth);
    return screenWidth;
  }

  /**
   * Maps drag action constants to names for the text built in onDrag; any unlisted action becomes
   * UNKNOWN.
   */
  private static String dragActionToString(int action) {
    String actionString;
    switch (action) {
      case DragEvent.ACTION_DRAG_EXITED:
        actionString = "ACTION_DRAG_EXITED";
        break;

      case DragEvent.ACTION_DRAG_LOCATION:
        actionString = "ACTION_DRAG_LOCATION";
        break;

      case DragEvent.ACTION_DRAG_STARTED:
        actionString = "ACTION_DRAG_STARTED";
        break;

      case DragEvent.ACTION_DRAG_ENDED:
        actionString = "ACTION_DRAG_ENDED";
        break;

      case DragEvent.ACTION_DROP:
        actionString = "ACTION_DROP";
        break;

      case DragEvent.ACTION_DRAG_ENTERED:
        actionString = "ACTION_DRAG_ENTERED";
        break;

      default:
        actionString = "UNKNOWN";
    }
    return actionString;
  }
}
