package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of a chat attachment picture. Video thumbnails also get a translucent
 * overlay of overlayColor, so the play mark drawn over them stands out.
 */
public final class RoundedCornersTransform implements Transformation {
    private final int overlayColor;
    private final int radius;
    private final boolean withOverlay;

    public RoundedCornersTransform(int overlayColor, int radius, boolean withOverlay) {
        this.overlayColor = overlayColor;
        this.radius = radius;
        this.withOverlay = withOverlay;
    }

    @Override
    public final Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        RectF rect = new RectF(0, 0, width, height);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(rect, radius, radius, paint);

        if (withOverlay) {
            Paint overlay = new Paint();
            overlay.setAntiAlias(true);
            overlay.setColor(overlayColor);
            canvas.drawRoundRect(rect, radius, radius, overlay);
        }

        source.recycle();
        return bitmap;
    }

    @Override
    public final String key() {
        // Picasso caches by this key, so every parameter is part of it.
        return "roundedcorners(" + radius + "," + Integer.toHexString(overlayColor) + "," + withOverlay + ")";
    }
}
