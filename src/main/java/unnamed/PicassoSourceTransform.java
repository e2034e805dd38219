package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

/**
 * Last transformation of the inactive chat list's pictures. While the Picasso instance shows its
 * debug indicators, it frames the picture so the transformed ones can be told from the others;
 * otherwise the picture passes unchanged.
 */
public final class PicassoSourceTransform implements Transformation {
    private final Picasso picasso;

    public PicassoSourceTransform(Picasso picasso) {
        this.picasso = picasso;
    }

    @Override
    public final Bitmap transform(Bitmap source) {
        if (!picasso.areIndicatorsEnabled()) {
            return source;
        }
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.MAGENTA);
        new Canvas(bitmap).drawRect(1f, 1f, bitmap.getWidth() - 1f, bitmap.getHeight() - 1f, paint);
        source.recycle();
        return bitmap;
    }

    @Override
    public final String key() {
        // The indicator setting is part of the key, so toggling it does not reuse cached bitmaps.
        return "source(" + picasso.areIndicatorsEnabled() + ")";
    }
}
