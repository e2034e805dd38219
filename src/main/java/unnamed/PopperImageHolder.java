/*
 * Controls a popper's web view together with a preview image and a progress bar, which are
 * assigned after construction. On each descriptor update it cancels any pending image load. It
 * then shows either the stored bitmap, or a blurred, center-cropped image loaded from url with a
 * white placeholder and the progress bar visible. reset cancels loading and sets a transparent
 * image. When image is null both methods skip their image work, and the progress bar is touched
 * only when it is set.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obnezo.poppers.sdk.data.PoppersAppDescriptor;
import com.obnezo.poppers.sdk.util.VideoEnabledWebView;
import com.squareup.picasso.Picasso;

/**
 * Web view controller for a popper, showing its preview image and progress.
 */
final class PopperImageHolder extends BaseWebViewController {

    static {
        String tag = "app_" + PopperImageHolder.class.getSimpleName();
    }

    String url;
    Bitmap bitmap;

    ImageView image;
    ProgressBar progress;

    PopperImageHolder(@NonNull VideoEnabledWebView webView) {
        super(webView);
    }

    @UiThread
    @Override
    public final void updateDescriptor(@NonNull PoppersAppDescriptor descriptor) {
        super.updateDescriptor(descriptor);

        if (image != null) {
            Context context = image.getContext();
            Picasso picasso = Picasso.with(context);
            Resources resources = context.getResources();
            // cancel any previously view leftover
            picasso.cancelRequest(image);
            // prepare placeholder
            String url = this.url;
            // A stored bitmap takes priority: it becomes the image and the local url is cleared,
            // so nothing is loaded; without a bitmap, a white placeholder is used and the progress
            // bar is shown.
            Drawable placeholder;
            if (bitmap != null) {
                placeholder = new BitmapDrawable(resources, bitmap);
                url = null;
            } else {
                placeholder = new ColorDrawable(Color.WHITE);
                setProgressVisibility(View.VISIBLE);
            }
            // load url or fallback
            if (url == null) {
                // With no bitmap and no url, the white placeholder is shown and the progress bar
                // stays visible.
                image.setImageDrawable(placeholder);
            } else {
                int width = image.getMeasuredWidth();
                int height = image.getMeasuredHeight();
                // Loading needs a measured size. Before layout, for example at 320x0, nothing is
                // requested and the image keeps its current content.
                if (width > 0 && height > 0) {
                    picasso.load(url)
                            .resize(width, height).centerCrop()
                            .placeholder(placeholder).noFade()
                            .error(new ColorDrawable(Color.TRANSPARENT))
                            .transform(new BlurTransformation(context))
                            .into(image);
                }
            }
        }

    }

    @UiThread
    @Override
    public final void reset() {
        if (image != null) {
            Picasso.with(image.getContext()).cancelRequest(image);
            image.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            setProgressVisibility(View.INVISIBLE);
        }
    }

    private void setProgressVisibility(int visibility) {
        if (progress != null) {
            progress.setVisibility(visibility);
        }
    }

}
