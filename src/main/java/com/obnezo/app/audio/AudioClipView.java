/*
 * Compound view for one chat audio clip, built from an inflated layout holding an avatar, play and
 * pause icons, a loading spinner and an AudioClipProgressArch. Attributes can swap the layout,
 * error image and avatar size resources before inflation, and the child lookups that follow depend
 * on that layout defining the expected ids. Callers push an AudioClipItem, whose state code picks
 * which icons show and whose progress drives the arc. Avatars load through Picasso as circular
 * crops.
 */
package com.obnezo.app.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.lanrodex.bobsled.R;

import unnamed.CircleTransformation;
import unnamed.Styleables;

public class AudioClipView extends RelativeLayout {

    private ImageView avatarView;
    private ImageView playIcon;
    private ImageView pauseIcon;
    private ProgressBar loadingBar;
    private AudioClipProgressArch progressArc;

    private int layoutId;
    private int errorPlaceholderId;
    /**
     * Holds dimension resource ids rather than pixel sizes; resizeDimen resolves them.
     */
    private int avatarWidth;
    private int avatarHeight;

    public AudioClipView(Context context) {
        super(context);
        initViews(context, null);
    }

    public AudioClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
    }

    public void setClickListener(View.OnClickListener onClickListener) {
        // Only the avatar is clickable through this method, not the icons.
        avatarView.setOnClickListener(onClickListener);
    }

    public void setAudioClipItem(AudioClipItem audioClipItem) {
        setState(audioClipItem.state);
        float progress = audioClipItem.progress;
        // Keeps exactly 1 as a full circle but wraps larger values, e.g. 1.25 becomes 0.25 and 2.0
        // becomes 0.
        progressArc.progress = progress == 1 ? 1 : progress % 1;
        // invalidate is needed because the arc's progress field is written directly and triggers
        // no redraw itself.
        progressArc.invalidate();
        progressArc.requestLayout();
    }

    public void setAvatar(String imageUrl) {
        Picasso.with(getContext())
                .load(imageUrl)
                .error(errorPlaceholderId)
                .resizeDimen(avatarWidth, avatarHeight)
                .centerCrop()
                .transform(new CircleTransformation())
                .into(avatarView);
    }

    private void setState(int state) {
        switch (state) {
            // State 1 shows play with the spinner over it; 2 and any unrecognised code show play
            // alone; 3 shows pause alone.
            case 1:
                pauseIcon.setVisibility(GONE);
                playIcon.setVisibility(VISIBLE);
                loadingBar.setVisibility(VISIBLE);
                break;
            case 2:
                pauseIcon.setVisibility(GONE);
                playIcon.setVisibility(VISIBLE);
                loadingBar.setVisibility(GONE);
                break;
            case 3:
                pauseIcon.setVisibility(VISIBLE);
                playIcon.setVisibility(GONE);
                loadingBar.setVisibility(GONE);
                break;
            default:
                pauseIcon.setVisibility(GONE);
                playIcon.setVisibility(VISIBLE);
                loadingBar.setVisibility(GONE);
                break;
        }
    }

    public float getProgressRatio() {
        return progressArc.getProgress();
    }

    private void initViews(Context context, AttributeSet attrs) {
        // Built-in defaults are set first so each attribute lookup falls back to them when absent.
        layoutId = R.layout.singlechat_audioclip;
        errorPlaceholderId = R.drawable.singlechat_attachment_audioclip;
        avatarWidth = R.dimen.singlechat_audioclip_avatar_width;
        avatarHeight = R.dimen.singlechat_audioclip_avatar_height;

        if (attrs != null) {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, Styleables.AudioClipView,
                    0, 0);
            try {
                layoutId = attributes.getResourceId(0, layoutId);
                errorPlaceholderId = attributes.getResourceId(1, errorPlaceholderId);
                avatarWidth = attributes.getResourceId(2, avatarWidth);
                avatarHeight = attributes.getResourceId(3, avatarHeight);
            } finally {
                attributes.recycle();
            }
        }

        // Inflating with attachToRoot true adds the layout's views as children, which the
        // following findViewById calls rely on.
        LayoutInflater.from(getContext()).inflate(layoutId, this, true);

        progressArc = (AudioClipProgressArch) findViewById(R.id.progress_arc);
        avatarView = (ImageView) findViewById(R.id.avatar);
        playIcon = (ImageView) findViewById(R.id.play);
        pauseIcon = (ImageView) findViewById(R.id.pause);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
    }
}
