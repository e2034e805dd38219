/*
 * Polls the shared AudioClipPlayer on each handler tick and copies playback progress into the
 * current clip's audioClip. While the player state is 2, progress is the position divided by the
 * duration. Once the state is 4, the clip is finished over two ticks and rescheduling stops.
 */
package unnamed;

import com.obnezo.app.audio.AudioClipItem;

/**
 * Runnable that periodically updates the progress of the current clip
 */
public final class ProgressUpdater implements Runnable {
	private AudioClipPlayer audioPlayer;

	public ProgressUpdater(final AudioClipPlayer player) {
		audioPlayer = player;
	}


	@Override
	public void run() {
		if (audioPlayer.currentClip != null) {
			final AudioClipItem clip = audioPlayer.currentClip.audioClip;
			switch (audioPlayer.state) {
				case 2:
					final int position = audioPlayer.mediaPlayer.getCurrentPosition();
					if (audioPlayer.lastPosition < position) {
						audioPlayer.lastPosition = position;

						// For example, position 1500 of a 6000 ms clip gives a progress of 0.25.
						clip.progress = ((float) position) / audioPlayer.mediaPlayer.getDuration();
						audioPlayer.notifyClip(audioPlayer.currentClip, true);

					} else {
						// Position has not advanced: keep polling without notifying
						audioPlayer.notifyClip(null, true);
					}
					break;

				case 4:
					switch (clip.state) {
						// On the first tick after completion, the clip is marked ended at full
						// progress and polling continues. The next tick reaches the inner case 4,
						// rewinds progress to 0 and, by passing false, ends the polling chain.
						case 3:
							clip.state = 4;
							clip.progress = 1;
							audioPlayer.notifyClip(audioPlayer.currentClip, true);
							break;

						case 4:
							clip.progress = 0;
							audioPlayer.notifyClip(audioPlayer.currentClip, false);
							break;
					}
					break;
			}
		}
	}
}
