/*
 * Plain holder pairing a playback state code with a progress fraction.
 */
package com.obnezo.app.audio;

public class AudioClipItem {
    public int state;
    public float progress = 0f;
}
