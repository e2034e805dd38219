package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lanrodex.bobsled.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * The round avatar at the top of a profile or settings screen (the views avatar and, when the
 * screen has one, progressbar, under the given root). It loads a picture by URL or content URI,
 * with the progress shown while it loads.
 */
public final class AvatarHelper {
    private final View root;
    private final ImageView avatarView;
    private final View progressView;

    public AvatarHelper(View root) {
        this.root = root;
        this.avatarView = (ImageView) root.findViewById(R.id.avatar);
        this.progressView = root.findViewById(R.id.progressbar);
    }

    public AvatarHelper(Activity activity) {
        this(activity.getWindow().getDecorView());
    }

    /**
     * Loads the picture (a URL or a content URI) into the avatar, cut to a circle; an empty
     * address clears the avatar. The progress hides when the load ends either way.
     */
    public final void showAvatar(Context context, String url) {
        Picasso picasso = Picasso.with(context);
        picasso.cancelRequest(avatarView);
        if (TextUtils.isEmpty(url)) {
            avatarView.setImageDrawable(null);
            showProgress(false);
            return;
        }
        picasso.load(url)
                .noPlaceholder()
                .fit()
                .centerCrop()
                .transform(new CircleTransformation())
                .into(avatarView, new Callback() {
                    @Override
                    public void onSuccess() {
                        showProgress(false);
                    }

                    @Override
                    public void onError() {
                        showProgress(false);
                    }
                });
    }

    public final void showProgress(boolean visible) {
        if (progressView != null) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the avatar, for example while a screen has not loaded what it shows.
     */
    public final void setVisible(boolean visible) {
        avatarView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Whether the avatar can be tapped to change it.
     */
    public final void setEnabled(boolean enabled) {
        avatarView.setEnabled(enabled);
        View layout = root.findViewById(R.id.top_avatar_layout);
        if (layout != null) {
            layout.setEnabled(enabled);
        }
    }
}
