/*
 * Picasso transformation that crops a bitmap to its centred square and paints that square into a
 * circle on a new bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public final class CircleTransformation implements Transformation {

    @Override
    public final Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        // Centres the crop: for a 200x120 source, size is 120, x is 40 and y is 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());
        // Picasso requires the input to be recycled when a different bitmap is returned; this is
        // skipped when createBitmap handed back the source itself.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Canvas canvas = new Canvas(bitmap);
        float r = size / 2f;
        Paint avatarPaint = new Paint();

        avatarPaint.setColor(Color.WHITE);
        avatarPaint.setAntiAlias(true);
        // The white fill under the image shows through its transparent pixels.
        canvas.drawCircle(r, r, r, avatarPaint);

        avatarPaint.setShader(new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(r, r, r, avatarPaint);

        squaredBitmap.recycle();
        return bitmap;
    }

    @Override
    public final String key() {
        return "circle";
    }
}
