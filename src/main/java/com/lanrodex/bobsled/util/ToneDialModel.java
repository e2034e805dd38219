package com.lanrodex.bobsled.util;

import android.media.ToneGenerator;

/**
 *         This Model Class contains the tone codes and time duration
 *         information for playing the DTMF sound.
 * 
 */
public class ToneDialModel {

	/**
	 * Duration of one tone
	 */
	static final int TONE_DURATION = 100;

	/**
	 * Array to hold tone codes
	 */
	static final int toneCodes[] = { ToneGenerator.TONE_DTMF_1,
			ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
			ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5,
			ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
			ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9,
			ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0,
			ToneGenerator.TONE_DTMF_P };

	/**
	 * Dial out the tone
	 * 
	 * @param code index into the tone codes
	 * @throws InterruptedException
	 */
	public synchronized void dial(int code, ToneGenerator toneGenerator)
			throws InterruptedException {
		// call tone start
		toneGenerator.startTone(toneCodes[code]);

		// Wait for duration of one tone.
		try {
			// wait releases this object's monitor for up to 100 ms, so another dial call can enter
			// while a tone plays. An interrupt is swallowed here, so stopTone always runs.
			wait(TONE_DURATION);
		} catch (InterruptedException e) {
		}

		// stop tone play
		toneGenerator.stopTone();
	}
}
