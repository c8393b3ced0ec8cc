/*
 * Records mono 16-bit microphone audio on its own thread, low-pass filters each sample and keeps a
 * sliding one-second window of filtered floats at the default 8000 Hz. start spawns the thread
 * that executes run, and stop clears the running flag and waits for that thread. run reads chunks,
 * filters them through applyBiquad and shifts them into the window. Once more than a window's
 * worth of samples has been read, run hands the window to the AudioListener after every read. The
 * filter's past inputs and outputs live in fields, so they carry over between chunks and across
 * restarts.
 */
package com.lanretra.klipsch.audio2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioCapture implements Runnable {
    private Thread thread;
    private volatile boolean running;

    // audio data
    AudioRecord audioRecord;
    /**
     * Default rate in Hz; the buffer lengths below derive from it, e.g. 8000 samples for the
     * one-second window.
     */
    int sampleRate = 8000;

    int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    int sampleCount = 0;
    int pendingCount = 0;
    boolean ready = false;

    short[] sampleBuffer = new short[sampleRate];
    float[] floatSamples = new float[sampleRate];
    short[] shortHistory = new short[sampleRate];
    float[] floatHistory = new float[sampleRate];

    /**
     * Chunk read per loop pass: 8000 / 20 = 400 samples, which is 50 ms at the default rate.
     */
    short[] readBuffer = new short[sampleRate / 20];
    int readCount;
    float[] filteredChunk = new float[readBuffer.length];
    short[] shortWindow = new short[sampleBuffer.length];
    /**
     * Receives the shifted window; after the first pass floatSamples points at this same array,
     * and System.arraycopy copies overlapping ranges as if through a temporary copy.
     */
    float[] outputBuffer = new float[sampleBuffer.length];

    // computed once from the initial sample rate
    int bufferSize = computeBufferSize(sampleRate, channelConfig, audioFormat);

    final double cutoffHz = 500.0;
    final double sampleRateHz = (double) sampleRate;
    /**
     * Normalized cutoff in radians per sample: 2π·500/8000 = π/8 ≈ 0.393 at the default rate.
     */
    final double omega = 2 * Math.PI * (cutoffHz / sampleRateHz);
    final double qFactor = 1 / Math.sqrt(2);
    /**
     * With omega ≈ 0.393, alpha ≈ 0.383 / 1.414 ≈ 0.271, and Q = 1/√2 gives a maximally flat
     * passband.
     */
    final double alpha = Math.sin(omega)/(2.0 * qFactor);
    // Raw coefficients
    final double b0Raw = (1 - Math.cos(omega)) / 2;
    final double b1Raw = 1 - Math.cos(omega);
    final double b2Raw = (1 - Math.cos(omega)) / 2;
    final double a0Raw = 1 + alpha;
    final double a1Raw = -2 * Math.cos(omega);
    final double a2Raw = 1 - alpha;

    // Normalized coefficients (divide by a0)
    final float[] filterScratch = new float[sampleBuffer.length];
    final float b0Norm = (float) (b0Raw / a0Raw);
    final float b1Norm = (float) (b1Raw / a0Raw);
    final float b2Norm = (float) (b2Raw / a0Raw);
    final float a1Norm = (float) (a1Raw / a0Raw);
    final float a2Norm = (float) (a2Raw / a0Raw);
    short prevSample1 = 0;
    short prevSample2 = 0;
    float prevOutput1 = 0;
    float prevOutput2 = 0;

    private final AudioListener listener;

    public AudioCapture(AudioListener listener) {
        this.listener = listener;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }


    public void setAudioSource(int source) {
        this.audioSource = source;
    }

    public void start() {
        if (running) return;
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * join blocks until run finishes and releases the recorder; an interrupt while waiting is only
     * logged, so the thread may still be running when stop returns.
     */
    public void stop() {
        try {
            if (running) {
                running = false;
                thread.join();
            }
        } catch (InterruptedException e) {
            Log.v("MicrophoneInput", "InterruptedException.", e);
        }
    }

    public void run() {
        try {
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
            audioRecord.startRecording();

            while (running) {
                readCount = audioRecord.read(readBuffer, 0, readBuffer.length);

                for (int i = 0; i < readBuffer.length; i++) {
                    filteredChunk[i] = applyBiquad(readBuffer[i]);
                }

                // shift the window left by one chunk, then append the new chunk at the end
                System.arraycopy(floatSamples, filteredChunk.length, outputBuffer, 0, floatSamples.length - filteredChunk.length);
                System.arraycopy(filteredChunk, 0, outputBuffer, outputBuffer.length - filteredChunk.length, filteredChunk.length);

                // Use pointers to exchange buffers.
                floatSamples = outputBuffer;

                sampleCount += readCount;
                // once a full window has been captured, deliver it after every read
                if (sampleCount > sampleBuffer.length) {
                    // sampleCount must exceed the window length, so at 400 samples per read the
                    // first delivery comes on the 21st read (8400 > 8000); each delivery passes
                    // the same array, which the next read overwrites.
                    listener.onAudioBuffer(floatSamples);
                }
            }
            audioRecord.stop();
        } catch (Throwable x) {
            Log.v("MicrophoneInput", "Error reading audio", x);
        } finally {
            // The recorder is released whether capture ended or failed.
            if (audioRecord != null) audioRecord.release();
        }
    }


    /**
     * Apply low-pass biquad filter to one sample and return the filtered value.
     */
    public float applyBiquad(short y0) {
        // Weights the current input and the two past inputs by b, then subtracts the two past
        // outputs weighted by a; the input is the raw 16-bit value, so the output stays on that
        // scale.
        float y1 = (b0Norm * y0) +
                (b1Norm * prevSample1) +
                (b2Norm * prevSample2) -
                (a1Norm * prevOutput1) -
                (a2Norm * prevOutput2);

        // Time-shift previous output
        prevSample2 = prevSample1;
        // Shifts history so the next call sees this sample and output as its one-step-back values.
        prevSample1 = y0;
        prevOutput2 = prevOutput1;
        prevOutput1 = y1;
        return y1;
    }


    /**
     * Compute buffer size
     */
    private int computeBufferSize(int sampleRate, int channelConfig, int audioFormat) {
        // Result is in bytes; a negative error code from getMinBufferSize also falls below
        // sampleRate, so sampleRate is used in that case.
        int baseBufferSize = AudioRecord.getMinBufferSize(
                sampleRate, channelConfig, audioFormat);
        // Use at least sampleRate bytes.
        if (baseBufferSize < sampleRate)
            return sampleRate;
        else
            return baseBufferSize;
    }
}
