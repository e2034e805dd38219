/*
 * TextView that shows initials as text and, once Picasso delivers a circular avatar bitmap,
 * replaces its background with that image. The view is its own Picasso Target, so load results
 * arrive through the callbacks here. A failed load or an empty URL leaves the text and background
 * untouched.
 */
package com.obnezo.app.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.lanrodex.bobsled.R;

import unnamed.CircleTransformation;

public class AvatarWithInitials extends TextView implements Target {

    public AvatarWithInitials(Context context) {
        super(context);
    }

    public AvatarWithInitials(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarWithInitials(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //callbacks for avatar loading
    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from){
        // On API 16 and above the bitmap becomes the background and the initials are cleared;
        // older versions set the background but keep the text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
            setText(null);
        } else{
            // The older BitmapDrawable constructor takes no Resources, so the bitmap is not scaled
            // to the display density.
            this.setBackgroundDrawable(new BitmapDrawable(bitmap));
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        //Do nothing
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        //Do nothing
    }


    /**
     * Null or empty URLs return without a request, so the current initials stay; noPlaceholder
     * keeps them visible while loading.
     */
    public void setAvatar(String url){
        if (!TextUtils.isEmpty(url)) {
            Picasso.with(getContext())
                    .load(url)
                    .noPlaceholder()
                    .resizeDimen(R.dimen.avatar_small_width, R.dimen.avatar_small_height)
                    .centerCrop()
                    .transform(new CircleTransformation())
                    .into(this);
        }

    }
}
