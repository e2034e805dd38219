package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.support.v8.renderscript.ScriptIntrinsicYuvToRGB;
import android.support.v8.renderscript.Type;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

/**
 * Image helpers backed by RenderScript and Picasso
 */
public final class ImageUtils {

	private static ImageUtils instance;
	/**
	 * Created once by getInstance(); blur() and convertYuvToBitmap() use it, so getInstance() must
	 * have run first.
	 */
	private static RenderScript renderScript = null;

	/**
	 * @return a singleton instance of ImageUtils
	 */
	public static synchronized ImageUtils getInstance(final Context context) {
		if (instance == null) {
			instance = new ImageUtils();
			// Uses the application context, so the RenderScript context does not keep the caller's
			// Activity alive.
			renderScript = RenderScript.create(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns null for a null source. Returns the source unchanged when its width or height is 0,
	 * when the copy fails, or when memory runs out. Otherwise the source is recycled and a new
	 * blurred ARGB_8888 copy is returned.
	 */
	public static Bitmap blur(final Bitmap source, final int radius) {
		Bitmap bitmap = source;
		Bitmap outputBitmap = null;

		if (bitmap == null) {
			bitmap = null;
		} else {
			try {
				// Nothing to blur in an empty bitmap
				final int width  = bitmap.getWidth();
				final int height = bitmap.getHeight();
				if (width == 0 || height == 0) {
					// return the bitmap unchanged
					return bitmap;
				}

				// Input Allocation for blur
				final Bitmap inputBitmap = bitmap;
				// Mutable copy that receives the blurred pixels
				outputBitmap = inputBitmap.copy(Bitmap.Config.ARGB_8888, true);
				if (outputBitmap == null) {
					// return the bitmap on failure
					return bitmap;
				}

				final Allocation input = Allocation.createFromBitmap(renderScript, inputBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

				// Output Allocation for blur
				final Type tlb = input.getType();
				if (tlb != null) {
					// The output has the same Type as the input, so its size matches the copy that
					// copyTo() fills.
					final Allocation output = Allocation.createTyped(renderScript, tlb);

					final ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
					scriptIntrinsicBlur.setRadius(radius);
					scriptIntrinsicBlur.setInput(input);
					scriptIntrinsicBlur.forEach(output);

					// Convert output allocation to bitmap
					output.copyTo(outputBitmap);
					output.destroy();
					scriptIntrinsicBlur.destroy();
				}
				input.destroy();
			} catch (OutOfMemoryError e) {
				e.getMessage();
				if (outputBitmap != null) {
					outputBitmap.recycle();
				}
				// return the bitmap on failure
				return bitmap;
			}
			// Recycle the original bitmap
			source.recycle();
			// The source was recycled above, so callers must use only the returned bitmap from
			// here on.
			bitmap = outputBitmap;
		}
		return bitmap;
	}

	/**
	 * Returns null for null data or a zero width or height. The input size is data.length bytes.
	 * For example, width 640 and height 480 give a 640x480 ARGB_8888 bitmap.
	 */
	public static Bitmap convertYuvToBitmap(final byte[] data, final int width, final int height) {
		Bitmap bitmap = null;
		if (data != null) {
			if (width != 0 && height != 0) {
				try {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

					final ScriptIntrinsicYuvToRGB scriptIntrinsicYuvToRGB = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

					// Create the input allocation.  The size is given by data.length.
					final Type.Builder inputTypeBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(data.length);
					final Allocation input = Allocation.createTyped(renderScript, inputTypeBuilder.create(), Allocation.USAGE_SCRIPT);

					// Create the output allocation with the bitmap's dimensions.
					final Type.Builder outputTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height);
					final Allocation output = Allocation.createTyped(renderScript, outputTypeBuilder.create(), Allocation.USAGE_SCRIPT);

					// Copy the yuv data to the input buffer, set as input, execute and copy to the output bitmap
					input.copyFrom(data);
					scriptIntrinsicYuvToRGB.setInput(input);
					scriptIntrinsicYuvToRGB.forEach(output);
					output.copyTo(bitmap);
					input.destroy();
					output.destroy();
					scriptIntrinsicYuvToRGB.destroy();

				} catch (OutOfMemoryError e) {
					e.getMessage();
				}
			} else {
				new StringBuilder("invalid dimensions: (w,h): (")
						   .append(width).append(",").append(height)
						   .append(")");
			}
		}
		return bitmap;
	}

	/**
	 * imageUrl is loaded as a local File path. The call does nothing if the view or the path is
	 * null.
	 */
	public static void loadImage(final ImageView targetView, final String imageUrl) {
		if (targetView != null
				&& imageUrl != null) {
			// Cancelling first stops an older request for this view from landing after this one.
			final Picasso picasso = Picasso.with(targetView.getContext());
			// Clear any pending request for this view
			picasso.cancelRequest(targetView);
			// Smallest dimension of the ImageView
			final int size = Math.min(targetView.getWidth(), targetView.getHeight());

			// For a 300x200 view, size is 200, and the image is scaled to fit inside a 200x200 box
			// with its aspect ratio kept.
			final RequestCreator request = picasso
					// Load from the given file path
					.load(new File(imageUrl));
			if (size > 0) {
				request
					// Resize image to the smallest dimension of the ImageView
					.resize(size, size)
					// Scale image to fit in the smallest image dimension of it
					.centerInside();
			}
			request
					// No fade-in animation
					.noFade()
					// Set image to ImageView
					.into(targetView);
		}
	}
}
