package com.obnezo.app.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import unnamed.ControllerHandler;

/**
 * Playback controls over a video: play/pause, the position, a seek bar and the length. It drives
 * a MediaPlayerControl (VideoView). The controls hide by themselves after a timeout, and the
 * position is refreshed once a second while they show (ControllerHandler, messages 1 and 2).
 */
public class VideoControllerView extends FrameLayout {

    /**
     * The player the controls act on.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        int getBufferPercentage();
    }

    /** How long the controls stay after a touch on them */
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    private MediaPlayerControl player;
    private View anchor;
    private final LinearLayout controls;
    private final ImageButton pauseButton;
    private final SeekBar progress;
    private final TextView currentTime;
    private final TextView endTime;
    private boolean showing;
    private boolean dragging;
    private final ControllerHandler handler = new ControllerHandler(this);

    public VideoControllerView(Context context) {
        this(context, null);
    }

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        controls.setBackgroundColor(0x99000000);

        pauseButton = new ImageButton(context);
        pauseButton.setBackgroundColor(0);
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
                show(DEFAULT_TIMEOUT);
            }
        });
        controls.addView(pauseButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        currentTime = new TextView(context);
        currentTime.setTextColor(0xFFFFFFFF);
        controls.addView(currentTime, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        progress = new SeekBar(context);
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // The controls stay while the thumb is held, and the position is not refreshed
                // under it.
                show(3600000);
                dragging = true;
                handler.removeMessages(SHOW_PROGRESS);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (player == null || !fromUser) {
                    return;
                }
                long newPosition = (long) player.getDuration() * value / 1000L;
                player.seekTo((int) newPosition);
                currentTime.setText(formatTime((int) newPosition));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                setProgress(VideoControllerView.this);
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
                handler.sendEmptyMessage(SHOW_PROGRESS);
            }
        });
        controls.addView(progress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        endTime = new TextView(context);
        endTime.setTextColor(0xFFFFFFFF);
        controls.addView(endTime, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        controls.setVisibility(GONE);
    }

    public void setMediaPlayerControl(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
    }

    /**
     * The view the video plays in; touching it shows the controls again.
     */
    public void setAnchorView(View view) {
        anchor = view;
        anchor.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                show(DEFAULT_TIMEOUT);
            }
        });
    }

    /**
     * Shows the controls; they hide again after timeout ms, or stay with 0.
     */
    public void show(int timeout) {
        if (!showing) {
            setProgress(this);
            controls.setVisibility(VISIBLE);
            showing = true;
        }
        updatePausePlay();
        // The position is refreshed while the controls show.
        handler.sendEmptyMessage(SHOW_PROGRESS);
        handler.removeMessages(FADE_OUT);
        if (timeout != 0) {
            handler.sendMessageDelayed(handler.obtainMessage(FADE_OUT), timeout);
        }
    }

    public void hide() {
        if (showing) {
            handler.removeMessages(SHOW_PROGRESS);
            controls.setVisibility(GONE);
            showing = false;
        }
    }

    /**
     * The button shows pause while playing and play otherwise.
     */
    public void updatePausePlay() {
        if (player == null) {
            return;
        }
        pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void doPauseResume() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePausePlay();
    }

    private static String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        // 75000 ms shows "1:15"; an hour or more shows "1:02:03".
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%d:%02d", minutes, seconds);
    }

    public static MediaPlayerControl getPlayer(VideoControllerView view) {
        return view.player;
    }

    public static boolean isDragging(VideoControllerView view) {
        return view.dragging;
    }

    public static boolean isShowing(VideoControllerView view) {
        return view.showing;
    }

    /**
     * Moves the seek bar and the times to the player's position, and returns that position (0
     * while dragging or without a player).
     */
    public static int setProgress(VideoControllerView view) {
        if (view.player == null || view.dragging) {
            return 0;
        }
        int position = view.player.getCurrentPosition();
        int duration = view.player.getDuration();
        if (duration > 0) {
            view.progress.setProgress((int) (1000L * position / duration));
        }
        view.progress.setSecondaryProgress(view.player.getBufferPercentage() * 10);
        view.endTime.setText(formatTime(duration));
        view.currentTime.setText(formatTime(position));
        return position;
    }
}
