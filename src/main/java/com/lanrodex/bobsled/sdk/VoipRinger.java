/*
 * Plays the raw ringer resource through one MediaPlayer at a time, and restarts it each time it
 * completes so that it loops. Starting always replaces the previous player, and stopping releases
 * the player and clears it. Playback errors are logged and never thrown to the caller.
 */
package com.lanrodex.bobsled.sdk;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.util.Log;

/**
 * simple helper for managing the ringing state
 */
public class VoipRinger implements MediaPlayer.OnCompletionListener {
    public static final String TAG = "VoIPRinger";
    /**
     * The context that startRinging passes to MediaPlayer.create.
     */
    Context       ctx              = null;

    MediaPlayer   mMediaplPlayer   = null;

    public VoipRinger(Context context) {
        this.ctx = context;
    }

    /**
     * Start ringer (stopping any currently running ringer first)
     */
    public void startRinging() {
        Log.i(TAG, "start ringing");

        if (mMediaplPlayer != null) {
            try {
                if (mMediaplPlayer.isPlaying()) {
                    mMediaplPlayer.stop();
                }
                mMediaplPlayer.reset();
                mMediaplPlayer.release();
                mMediaplPlayer = null;
            }
            catch (IllegalStateException e) {
                Log.e(TAG, "Error shutting down old ringer", e);
                e.printStackTrace();
            }
        }

        try {
            // create returns an already prepared player, so start can follow directly, or null on
            // failure, which only gets logged.
            mMediaplPlayer = MediaPlayer.create(ctx, R.raw.ringer);
            if (mMediaplPlayer == null) {
                // failed to create new ringer
                Log.e(TAG, "Unable to create new ringer instance");
            }
            else {
                mMediaplPlayer.start();
                // Completion calls onCompletion, which restarts this same player and keeps the
                // ringer looping.
                mMediaplPlayer.setOnCompletionListener(this);
            }
        }
        catch (IllegalStateException e) {
            Log.e(TAG, "Error starting new ringer", e);
            e.printStackTrace();
            mMediaplPlayer = null;
        }
        catch (Exception e) {
            Log.e(TAG, "Error creating new ringer", e);
            e.printStackTrace();
            mMediaplPlayer = null;
        }
    }

    /**
     * stop current ringer, if any
     */
    public void stopRinging() {
        Log.i(TAG, "Stopping ringer");

        if (mMediaplPlayer == null) {
            // Calling stop with no active ringer only logs a warning.
            Log.w(TAG, "No current ringer to stop");
        }
        else {
            try {
                if (mMediaplPlayer.isPlaying()) {
                    mMediaplPlayer.stop();
                }
                mMediaplPlayer.release();
                mMediaplPlayer = null;
            }
            catch (IllegalStateException e) {
                Log.e(TAG, "Error stopping ringer", e);
                e.printStackTrace();
            }
        }
    }

    // OnCompletionListener implementation: loop the ringer
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == null) {
            Log.w(TAG, "No media player ringer to start");
        }
        else {
            try {
                // mp is the player that has just finished; calling start from the completed state
                // replays it from the beginning.
                mp.start();
            }
            catch (IllegalStateException e) {
                Log.e(TAG, "Error onCompletion starting media player ringer", e);
                e.printStackTrace();
            }
        }
    }
}
