/*
 * Plays a video from the host's URL in a VideoView with media controls and shows a progress bar
 * until the player is prepared. onActivityCreated sets up the player and a prepared listener,
 * while onPause and onResume toggle paused. If preparation completes while paused, pendingStart
 * records it and onResume replays the start.
 */
package unnamed;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.lanrodex.bobsled.R;

/**
 * Plays the video at the URL supplied by the hosting activity, which must implement UrlProvider or
 * onAttach throws ClassCastException.
 */
public final class VideoFragment extends Fragment {
  VideoView videoView;
  MediaController mediaController;
  private UrlProvider videoSource;
  /**
   * Kept as a field so onResume can call it again to run a start that a pause deferred.
   */
  private MediaPlayer.OnPreparedListener preparedListener;
  boolean paused;
  private boolean pendingStart;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.video_fragment, container, false);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    videoSource = (UrlProvider) activity;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    View view = getView();
    videoView = (VideoView) view.findViewById(R.id.videoview);

    try {
      mediaController = new MediaController(getActivity());
      mediaController.setAnchorView(videoView);

      Uri video = Uri.parse(videoSource.getUrl());
      videoView.setMediaController(mediaController);
      videoView.setVideoURI(video);

      // Playback starts once preparation finishes. If the fragment is paused by then, playback
      // starts when the fragment resumes.
      preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          // Records whether the start was skipped; a later call while not paused clears the flag,
          // so the deferred start runs only once.
          pendingStart = paused;
          if (!paused) {
            setLoading(false);
            videoView.requestFocus();
            videoView.start();
            mediaController.show();
          }
        }
      };

      videoView.setOnPreparedListener(preparedListener);
    } catch (Exception e) {
    }

    // This runs after the try block, so the progress bar shows even if setup threw.
    setLoading(true);
  }

  @Override
  public void onPause() {
    super.onPause();

    paused = true;
  }

  @Override
  public void onResume() {
    super.onResume();

    paused = false;
    if (pendingStart) {
      // The listener never reads its MediaPlayer argument, so null is passed.
      preparedListener.onPrepared(null);
    }
  }

  final void setLoading(boolean wait) {
    View view = getView();
    // When wait is false the bar is hidden with GONE; a layout without the bar is tolerated by the
    // null check.
    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressbar);
    if (progressBar != null) {
      progressBar.setVisibility(wait ? View.VISIBLE : View.GONE);
    }
  }
}
