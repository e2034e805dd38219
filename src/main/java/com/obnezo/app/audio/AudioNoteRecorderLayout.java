/*
 * Container for the audio-note recorder controls, inflating a fixed layout and exposing its
 * buttons and background for outside code to wire up. animateButtons plays a 300 ms expansion that
 * slides the send and cancel buttons and enlarges the background. Two listeners keep the shared
 * animating flag and slideOffset counter in step with animations: the expand one raises the offset
 * and the public collapse one lowers it. Callers can read animating to avoid starting overlapping
 * animations.
 */
package com.obnezo.app.audio;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanrodex.bobsled.R;

import unnamed.AppUtils;
import unnamed.RecorderMode;

public class AudioNoteRecorderLayout extends RelativeLayout{

    public FrameLayout recordButton;
    public FrameLayout playButton;
    public FrameLayout pauseButton;
    public FrameLayout cancelButton;
    public FrameLayout sendButton;
    public ImageView cancelButtonBg;
    public ImageView sendButtonBg;

    public ImageView recorderBgView;
    public boolean animating;
    /**
     * Changed by 10 at the end of each expand or collapse animation, so it starts at 10 and reads
     * 20 after one expansion.
     */
    public int slideOffset = 10;
    public int mode = RecorderMode.DEFAULT;

    public AudioNoteRecorderLayout(Context context) {
        super(context);
        initViews();
    }

    public AudioNoteRecorderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.audio_recorder_layout, this, true);

        recordButton = (FrameLayout) findViewById(R.id.record_button);
        playButton = (FrameLayout) findViewById(R.id.play_button);
        pauseButton = (FrameLayout) findViewById(R.id.pause_button);
        cancelButton = (FrameLayout) findViewById(R.id.cancel_button);
        sendButton = (FrameLayout) findViewById(R.id.send_button);
        cancelButtonBg = (ImageView) findViewById(R.id.cancel_button_bg);
        sendButtonBg = (ImageView) findViewById(R.id.send_button_bg);
        recorderBgView = (ImageView) findViewById(R.id.audio_recorder_bg_view);
    }

    public final void animateButtons() {
        // With one value, the animator runs from the view's current scale to 1.1.
        ObjectAnimator recorderBgViewScaleXAnim = ObjectAnimator.ofFloat(recorderBgView, "scaleX", 1.1f);
        ObjectAnimator recorderBgViewScaleYAnim = ObjectAnimator.ofFloat(recorderBgView, "scaleY", 1.1f);

        // Both slides start from the current translation and end 10 dp up or left, converted to
        // pixels for the screen density.
        ObjectAnimator sendButtonTransYAnim = ObjectAnimator.ofFloat(sendButton, "translationY",
                sendButton.getTranslationY(), -AppUtils.dpToPx(getContext(), 10.0f));
        ObjectAnimator cancelButtonTransXAnim = ObjectAnimator.ofFloat(cancelButton, "translationX",
                cancelButton.getTranslationX(), -AppUtils.dpToPx(getContext(), 10.0f));

        AnimatorSet expandSet = new AnimatorSet();
        // Runs all four animators together so the buttons and background move as one.
        expandSet.play(sendButtonTransYAnim).with(cancelButtonTransXAnim)
                .with(recorderBgViewScaleXAnim)
                .with(recorderBgViewScaleYAnim);
        expandSet.setDuration(300);
        expandSet.setInterpolator(new AccelerateDecelerateInterpolator());
        expandSet.addListener(expandListener);
        expandSet.start();
    }

    /**
     * Public so outside code can attach it to its own collapse animation and keep the flag and
     * offset in step.
     */
    public Animator.AnimatorListener collapseListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Animator calls onAnimationEnd after a cancel too, so the flag clears even though the
            // cancel callback is empty.
            animating = false;
            slideOffset -= 10;
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    private Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            animating = false;
            slideOffset += 10;
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };
}
