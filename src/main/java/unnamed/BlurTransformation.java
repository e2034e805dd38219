/*
 * Picasso transformation that blurs a bitmap with radius 15 and darkens the result, returning the
 * source unchanged when the blur yields null.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public final class BlurTransformation implements Transformation {
    private Context context;

    public BlurTransformation(Context context) {
        this.context = context;
    }

    @Override
    public final Bitmap transform(Bitmap src) {
        ImageUtils.getInstance(this.context);
        Bitmap dst = ImageUtils.blur(src, 15);
        if (dst != null) {
            Paint paint = new Paint();
            // Multiplies each colour channel by 0xAA/0xFF, about two thirds, and adds 1, drawing
            // the blurred bitmap over itself.
            paint.setColorFilter(new LightingColorFilter(0xAAAAAA, 1));
            new Canvas(dst).drawBitmap(dst, 0.0f, 0.0f, paint);
            src = dst;
        }
        return src;
    }

    @Override
    public final String key() {
        return "blur";
    }
}
