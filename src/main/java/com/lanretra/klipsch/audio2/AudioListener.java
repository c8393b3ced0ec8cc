package com.lanretra.klipsch.audio2;

/**
 * Callbacks arrive on the capture thread, not the main thread.
 */
public interface AudioListener {

    /**
     * Called with the current sample window after each read once the window has been filled.
     */
    void onAudioBuffer(float[] buffer);
}
