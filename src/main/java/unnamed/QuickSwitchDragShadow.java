/*
 * Builds a square drag shadow whose side comes from the qs_shadow_size dimension and draws the
 * dragged view scaled into it. The touch point is the centre of the square.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.lanrodex.bobsled.R;

public final class QuickSwitchDragShadow extends View.DragShadowBuilder {
  private float shadowDimension;
  private Point shadowSize;

  public QuickSwitchDragShadow(View thumb) {
    super(thumb);
    shadowDimension = thumb.getResources().getDimension(R.dimen.qs_shadow_size);
  }

  @Override
  public void onProvideShadowMetrics(Point shadowSize, Point touchPoint) {
    shadowSize.set((int) shadowDimension, (int) shadowDimension);
    // Kept for onDrawShadow, which the framework calls after these metrics are set.
    this.shadowSize = shadowSize;
    // For a side of 60, the shadow is 60x60 and the touch point is (30, 30).
    touchPoint.set(Math.round(shadowDimension / 2f), Math.round(shadowDimension / 2f));
  }

  @Override
  public void onDrawShadow(Canvas canvas) {
    View view = getView();
    // Fits the whole view into the shadow: a 120-pixel-wide view with a 60-pixel shadow is scaled
    // by 0.5.
    canvas.scale(((float) shadowSize.x) / view.getWidth(), ((float) shadowSize.y) / view.getHeight());
    view.draw(canvas);
  }
}
