// Stand-in for the phone's microphone (AudioRecord, 8000 Hz, 16-bit mono) in a room with the subwoofer stand-in.
package com.lanretra.klipsch.standin;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * Feeds AudioRecord.read(short[], ...) with what the room sounds like: quiet noise while
 * {@link StandInSubwoofer} is silent; while its generator 0 (near field) plays, every whole
 * frequency from 20 to 200 Hz at the same level with random phases; while generator 1 (far field)
 * plays, the same through a fixed room ({@link #roomGainDb}). Blocking reads take as long as the
 * samples last (8000 a second of wall time).
 * <p>
 * Use: {@code StandInMicrophone.install()} before the app records, {@code uninstall()} after (the
 * source otherwise stays for later tests).
 */
public class StandInMicrophone {

    public static final int SAMPLE_RATE = 8000;
    public static final int LOW_HZ = 20;
    public static final int HIGH_HZ = 200;
    /** Amplitude of each sine, in 16-bit units. */
    private static final double TONE_AMPLITUDE = 500;
    /** Standard deviation of the background noise, in 16-bit units. */
    private static final double NOISE = 20;

    // One second of each sound; whole frequencies repeat every second.
    private static short[] flat;
    private static short[] room;

    private StandInMicrophone() {
    }

    public static void install() {
        synchronized (StandInMicrophone.class) {
            if (flat == null) {
                flat = tone(false);
                room = tone(true);
            }
        }
        // Robolectric asks the provider on every read: keep one source for each recorder.
        final Map<AudioRecord, Source> sources = new WeakHashMap<>();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                synchronized (sources) {
                    Source source = sources.get(record);
                    if (source == null)
                        sources.put(record, source = new Source());
                    return source;
                }
            }
        });
    }

    public static void uninstall() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * The fixed room the far field is heard through, in dB at f Hz: a bump near 45 Hz, a dip
     * near 90 Hz, a smaller bump near 140 Hz.
     */
    public static double roomGainDb(double f) {
        return bump(f, 45, 6, 0.10) + bump(f, 90, -8, 0.08) + bump(f, 140, 4, 0.05);
    }

    private static double bump(double f, double centre, double db, double width) {
        double octaves = Math.log(f / centre) / Math.log(2);
        return db * Math.exp(-octaves * octaves / width);
    }

    private static short[] tone(boolean throughRoom) {
        Random random = new Random(20200);
        double[] sum = new double[SAMPLE_RATE];
        for (int f = LOW_HZ; f <= HIGH_HZ; f++) {
            double phase = random.nextDouble() * 2 * Math.PI;
            double amplitude = TONE_AMPLITUDE * (throughRoom ? Math.pow(10, roomGainDb(f) / 20) : 1);
            for (int i = 0; i < SAMPLE_RATE; i++)
                sum[i] += amplitude * Math.sin(2 * Math.PI * f * i / SAMPLE_RATE + phase);
        }
        short[] samples = new short[SAMPLE_RATE];
        for (int i = 0; i < SAMPLE_RATE; i++)
            samples[i] = clip(sum[i]);
        return samples;
    }

    private static short clip(double value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    private static class Source implements ShadowAudioRecord.AudioRecordSource {

        private final Random noise = new Random();
        private long position;
        private long startNanos = -1;

        /**
         * Always fills and returns the whole length, also for a non-blocking read, where a real
         * AudioRecord returns only the samples it has ready, possibly none.
         */
        @Override
        public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
            if (startNanos < 0)
                startNanos = System.nanoTime();
            StandInSubwoofer sub = StandInSubwoofer.current();
            int generator = sub == null ? -1 : sub.getPlayingGenerator();
            // Samples follow this fixed 8000 Hz sound whatever sample rate, channel setting and
            // format the AudioRecord was built with, which a real recorder would honour.
            short[] sound = generator == 0 ? flat : generator == 1 ? room : null;
            for (int i = 0; i < length; i++) {
                double sample = noise.nextGaussian() * NOISE;
                if (sound != null)
                    sample += sound[(int) ((position + i) % SAMPLE_RATE)];
                buffer[offset + i] = clip(sample);
            }
            position += length;
            if (blocking) {
                long due = startNanos + position * 1000000000L / SAMPLE_RATE;
                long wait = due - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return length;
        }
    }
}
