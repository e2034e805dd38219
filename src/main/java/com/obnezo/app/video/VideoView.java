/*
 * Plays one video path inside a compound layout. setPath shows a preview image and a play button,
 * and the first tap prepares the MediaPlayer asynchronously, then fades the surface in and hands
 * playback to the controller. As the controller's MediaPlayerControl, this view lets the
 * controller drive start, pause, seekTo and the queries, all backed by the same player. The player
 * exists only between onAttachedToWindow and onDetachedFromWindow, so playback needs the view
 * attached. A global layout listener on the parent resizes the surface to fit the video's aspect
 * ratio.
 */
package com.obnezo.app.video;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnezo.app.MainActivity;
import com.lanrodex.bobsled.R;

import java.io.IOException;

import unnamed.ImageUtils;
import unnamed.OrientationListener;

public class VideoView extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener, VideoControllerView.MediaPlayerControl, OrientationListener {
    static final String TAG = VideoView.class.getSimpleName();

    ImageView previewImage;
    SurfaceView surfaceView;
    VideoControllerView controller;
    MediaPlayer mediaPlayer;
    View playButton;

    /**
     * The parent, whose size drives the surface fit and which anchors the controller.
     */
    ViewGroup anchorView;

    /**
     * Last parent size the surface was fitted to, not the video's own size; (0,0) forces a refit
     * on the next layout.
     */
    private Point videoSize = new Point(0, 0);
    /**
     * Set by start and cleared only by resetPlayer, so a paused player still counts as playing.
     */
    private boolean playing;
    private String path;

    public VideoView(Context context) {
        super(context);
        initViews();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.video_view, this);

        previewImage = (ImageView) findViewById(R.id.video_preview_image);
        surfaceView = (SurfaceView) findViewById(R.id.video_surface_view);
        playButton = findViewById(R.id.video_play_button);
        controller = (VideoControllerView) findViewById(R.id.video_controller);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        mediaPlayer = new MediaPlayer();

        // The parent must be a ViewGroup. The listener is removed before it is added, so repeated
        // attaches never register it twice on the same observer.
        anchorView = (ViewGroup) this.getParent();
        ViewTreeObserver vto = anchorView.getViewTreeObserver();

        if (vto.isAlive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                vto.removeOnGlobalLayoutListener(this);
            } else {
                vto.removeGlobalOnLayoutListener(this);
            }

            vto.addOnGlobalLayoutListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The player is reset while it still exists, then released and cleared, so a later
        // resetPlayer takes the null-checked branch.
        resetPlayer();
        mediaPlayer.release();
        mediaPlayer = null;

        ViewTreeObserver vto = anchorView.getViewTreeObserver();
        if (vto.isAlive()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                vto.removeOnGlobalLayoutListener(this);
            } else {
                vto.removeGlobalOnLayoutListener(this);
            }
        }

        super.onDetachedFromWindow();
    }

    public void setPath(String path) {
        // Setting the same path again does nothing. A different path resets the player first, and
        // clearing a set path only resets it.
        if (this.path == null || !this.path.equals(path)) {

            if (this.path != null && path == null) {
                resetPlayer();
                return;
            } else if (this.path != null && !this.path.equals(path)) {
                resetPlayer();
            }

            this.path = path;
            // Forces onGlobalLayout to refit the surface for the new path.
            videoSize = new Point(0, 0);

            previewImage.setVisibility(VISIBLE);

            playButton.setVisibility(VISIBLE);
            playButton.bringToFront();

            playButton.setOnClickListener((v) -> {
                // A visible surface is taken to mean the player is already prepared, so the tap
                // only resumes it.
                if (surfaceView.getVisibility() == VISIBLE) {
                    start();
                } else {
                    playButton.setVisibility(INVISIBLE);

                    try {
                        // A failure here resets the view, which hides the preview and play button
                        // and clears the path.
                        mediaPlayer.setDataSource(getContext(), Uri.parse(path));
                        mediaPlayer.prepareAsync();
                    } catch (IOException | IllegalArgumentException | SecurityException | IllegalStateException e) {
                        resetPlayer();
                        return;
                    }

                    // The player's display is attached once the surface exists, and destroying the
                    // surface resets the player.
                    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                        @Override
                        public void surfaceCreated(SurfaceHolder holder) {
                            mediaPlayer.setDisplay(holder);
                        }

                        @Override
                        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                        }

                        @Override
                        public void surfaceDestroyed(SurfaceHolder holder) {
                            resetPlayer();
                        }
                    });

                    // Runs after prepareAsync completes; only then is the controller wired to this
                    // view and playback started. After that, touching the surface pauses and
                    // consumes the touch.
                    mediaPlayer.setOnPreparedListener((mp) -> {
                        MainActivity.fadeIn(surfaceView, getResources().getInteger(android.R.integer.config_shortAnimTime));
                        MainActivity.fadeOut(previewImage, getResources().getInteger(android.R.integer.config_shortAnimTime));

                        controller.setMediaPlayerControl(VideoView.this);
                        controller.setAnchorView(anchorView);
                        controller.setVisibility(VISIBLE);

                        controller.show(0);

                        surfaceView.setOnTouchListener((view, event) -> {
                            pause();
                            return true;
                        });

                        start();
                    });

                    // The surface stays visible after completion, so the next tap on the play
                    // button goes through start and plays the prepared player again.
                    mediaPlayer.setOnCompletionListener((mp) -> {
                        controller.hide();
                        controller.setVisibility(INVISIBLE);

                        MainActivity.fadeIn(previewImage, getResources().getInteger(android.R.integer.config_shortAnimTime));
                        MainActivity.fadeIn(playButton, getResources().getInteger(android.R.integer.config_shortAnimTime));
                    });

                }
            });

            // The instance is obtained with the preview's context before the preview is loaded
            // from the same path.
            ImageUtils.getInstance(previewImage.getContext());
            ImageUtils.loadImage(previewImage, path);
        }
    }

    /**
     * Stops the player only if start ran since the last reset; otherwise it is just reset. Path is always cleared
     * and all children hidden.
     */
    public final synchronized void resetPlayer() {
        // A player that was started, or started and then paused, is stopped and detached from its
        // display before reset. Otherwise a plain reset is enough, and the null check covers calls
        // after the player was released.
        if(playing){
            playing = false;
            mediaPlayer.stop();
            mediaPlayer.setDisplay(null);
            mediaPlayer.reset();
        } else if (mediaPlayer != null) {
            mediaPlayer.reset();
        }

        // Clearing path makes the next setPath with any non-null value count as a new video.
        this.path = null;
        controller.hide();
        controller.setVisibility(INVISIBLE);

        surfaceView.setVisibility(View.INVISIBLE);
        previewImage.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public final void start() {
        // Sets playing first so that resetPlayer will later stop the player. A tap also resumes
        // through here after a pause or a completion.
        playing = true;
        mediaPlayer.start();
        controller.show(0);
        controller.setVisibility(VISIBLE);
        playButton.setVisibility(INVISIBLE);
    }

    @Override
    public final void pause() {
        // Pause leaves playing set. It refreshes the controller's play/pause state and brings the
        // play button back above the surface.
        if (playing) {
            mediaPlayer.pause();
            controller.updatePausePlay();
            controller.setVisibility(INVISIBLE);

            playButton.setVisibility(VISIBLE);
            playButton.bringToFront();
        }
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public final void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public final boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Buffering progress is not tracked; 0 is always reported.
        return 0;
    }

    @Override
    public void onGlobalLayout() {
        // The surface is fitted only while a path is set and the parent is known.
        if (path != null && anchorView != null && surfaceView != null) {

            int width = anchorView.getWidth();
            int height = anchorView.getHeight();

            // Refits only when the parent size differs from the last fitted size.
            if (videoSize.x != width || videoSize.y != height) {
                Point srcSize = MainActivity.getVideoSize(path);

                // When the source size is unknown, videoSize is left unchanged, so the next layout
                // pass tries again.
                if (srcSize != null) {
                    videoSize = new Point(width, height);

                    // Scales by the smaller factor so the video fits without cropping. A 1280x720
                    // source in a 1080x1920 parent gives factors 0.84375 and 2.667, so the surface
                    // becomes 1080x607 after truncation.
                    float xscale = (float) width / srcSize.x;
                    float yscale = (float) height / srcSize.y;
                    float scale = Math.min(xscale, yscale);

                    int fitWidth = (int) (srcSize.x * scale);
                    int fitHeight = (int) (srcSize.y * scale);

                    surfaceView.getHolder().setFixedSize(fitWidth, fitHeight);
                }

            }
        }
    }

    @Override
    public final void onOrientationChanged(int degrees) {
        // Only the preview image and the play button are rotated; the surface and controller keep
        // their orientation.
        previewImage.setRotation(degrees);
        playButton.setRotation(degrees);
    }
}
