package unnamed;

import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;

/**
 * The one recorder of audio notes. RecordStartTask sets outputUri and starts mediaRecorder;
 * hasOutputFile stops it and tells whether a note was recorded.
 */
public final class AudioRecorder {
    private static AudioRecorder instance;

    /** The file of the current note, set before recording starts */
    public Uri outputUri;
    /** The running recorder, null while none runs */
    public MediaRecorder mediaRecorder;

    private AudioRecorder() {
    }

    public static AudioRecorder getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AudioRecorder.class) {
            if (instance == null) {
                instance = new AudioRecorder();
            }
        }
        return instance;
    }

    /**
     * Stops a running recording first. MediaRecorder.stop throws when nothing usable was recorded
     * (the press was too short); the file is then deleted. True when outputUri holds a recorded,
     * non-empty file.
     */
    public final boolean hasOutputFile() {
        if (mediaRecorder != null) {
            boolean stopped;
            try {
                mediaRecorder.stop();
                stopped = true;
            } catch (RuntimeException e) {
                stopped = false;
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            if (!stopped && outputUri != null) {
                new File(outputUri.getPath()).delete();
            }
        }
        if (outputUri == null) {
            return false;
        }
        File file = new File(outputUri.getPath());
        return file.exists() && file.length() > 0;
    }
}
