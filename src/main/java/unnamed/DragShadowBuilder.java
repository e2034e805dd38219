/*
 * Supplies a drag shadow sized exactly to the given bitmap, with the touch point at its centre,
 * and paints the bitmap clipped to a rounded rectangle. If any exception arises while building the
 * shader or drawing, the plain bitmap is drawn at the origin instead.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Create a @View.DragShadowBuilder that uses your passed in bitMap as the image,
 * drawn with rounded corners.
 */

public final class DragShadowBuilder extends View.DragShadowBuilder {

  private Bitmap bitmap;

  public DragShadowBuilder(View view, @NonNull Bitmap bitmap) {
    super(view);
    this.bitmap = bitmap;
  }

  @Override
  public final void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
    final int width = bitmap.getWidth();
    final int height = bitmap.getHeight();
    outShadowSize.set(width, height);
    // Integer division rounds down, so a 101×50 bitmap gets its touch point at (50, 25).
    outShadowTouchPoint.set(width / 2, height / 2);
  }

  @Override
  public final void onDrawShadow(Canvas canvas) {
    try {
      Paint shapePaint = new Paint();
      shapePaint.setAntiAlias(true);
      shapePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

      final int width = bitmap.getWidth();
      final int height = bitmap.getHeight();
      RectF rect = new RectF(0, 0, width, height);
      // The radius is 10 density-independent pixels truncated to whole pixels, e.g. density 1.5
      // gives 15 and density 2.0 gives 20.
      int rounding = (int) (10 * Resources.getSystem().getDisplayMetrics().density);
      canvas.drawRoundRect(rect, rounding, rounding, shapePaint);
    } catch (Exception e) {
      canvas.drawBitmap(bitmap, 0, 0, null);
    }
  }
}
