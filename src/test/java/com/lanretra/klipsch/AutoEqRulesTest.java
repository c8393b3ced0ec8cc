/*
 * Checks the numeric rules the auto EQ screens rely on, without running the screens: the Fft on a
 * pure cosine, AudioCapture reading a two-tone source that ShadowAudioRecord supplies, and the two
 * screens' frequency-to-index mappings. tearDown clears the shadow source so later tests do not
 * read the synthetic tone.
 */
package com.lanretra.klipsch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretra.klipsch.audio2.AudioCapture;
import com.lanretra.klipsch.audio2.Fft;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rules the auto EQ screens rest on: the FFT, the microphone capture and the chart's
 * frequency scale.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoEqRulesTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void fftPutsAToneInItsOwnBin() {
        // A cosine with exactly 100 cycles in 1024 samples lands in bin 100. The transform is not
        // normalized, so a unit cosine gives magnitude 1024/2 = 512 there, and the 0.5 rad phase
        // comes back at that bin. Only bins 0 to 511 are checked, so the mirror bin 924 is not.
        Fft fft = new Fft(1024);
        double[] re = new double[1024];
        double[] im = new double[1024];
        for (int i = 0; i < re.length; i++)
            re[i] = Math.cos(2 * Math.PI * 100 * i / 1024 + 0.5);
        fft.transform(re, im);
        for (int k = 0; k < 512; k++)
            assertEquals("bin " + k, k == 100 ? 512 : 0, Math.hypot(re[k], im[k]), 1e-6);
        assertEquals(0.5, Math.atan2(im[100], re[100]), 1e-9);
    }

    @Test
    public void captureDeliversOnceItsWindowIsFullAndPassesOnlyLowFrequencies() throws Exception {
        AtomicInteger samplesRead = new AtomicInteger();
        // The counter runs across every read call, so the total shows how many samples the capture
        // took in before its first delivery.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                for (int i = 0; i < length; i++) {
                    int n = samplesRead.getAndIncrement();
                    // 100 Hz plus 2000 Hz, both of amplitude 1000, at 8000 Hz
                    buffer[offset + i] = (short) Math.round(1000 * Math.sin(2 * Math.PI * 100 * n / 8000)
                            + 1000 * Math.sin(2 * Math.PI * 2000 * n / 8000));
                }
                return length;
            }
        });
        CountDownLatch delivered = new CountDownLatch(1);
        int[] readBeforeFirst = new int[1];
        float[][] window = new float[1][];
        AudioCapture capture = new AudioCapture(buffer -> {
            // Only the first delivery is recorded; once the latch reaches zero, later calls change
            // nothing.
            if (delivered.getCount() > 0) {
                readBeforeFirst[0] = samplesRead.get();
                // Cloned so the check does not depend on whether the capture reuses the array.
                window[0] = buffer.clone();
                delivered.countDown();
            }
        });
        capture.start();
        assertTrue(delivered.await(10, TimeUnit.SECONDS));
        capture.stop();

        // 21 reads of 400 samples make 8400, which is 400 more than the 8000-sample window
        // delivered.
        assertEquals(21 * 400, readBeforeFirst[0]);
        assertEquals(8000, window[0].length);
        // Past the filter's start the 100 Hz tone passes whole, the 2000 Hz one falls below a tenth
        assertEquals(1000, amplitude(window[0], 100), 20);
        assertTrue(amplitude(window[0], 2000) < 100);
    }

    /** The amplitude of f Hz over the second half of an 8000 Hz window. */
    private static double amplitude(float[] window, int f) {
        // Correlates samples 4000 to 7999 with a sine and a cosine at f. For a tone of amplitude
        // A, each sum of squares over 4000 samples is about 2000·A, so hypot/2000 gives A. For
        // example, 100 Hz at amplitude 1000 gives about 1000. Both test tones fit whole cycles
        // into the 4000 samples (100 Hz makes 50), so the other tone cancels out.
        double sin = 0;
        double cos = 0;
        for (int i = 4000; i < 8000; i++) {
            sin += window[i] * Math.sin(2 * Math.PI * f * i / 8000);
            cos += window[i] * Math.cos(2 * Math.PI * f * i / 8000);
        }
        return Math.hypot(sin, cos) / 2000;
    }

    @Test
    public void bothScreensPlaceFrequenciesOnTheSameLogarithmicScale() {
        AutoEqActivity autoEq = Robolectric.buildActivity(AutoEqActivity.class).get();
        AutoEqDemoActivity demo = Robolectric.buildActivity(AutoEqDemoActivity.class).get();
        // Each pair matches ceil(999·log10(f/20)). For 40 Hz that is 999·0.30103 = 300.7, which
        // rounds up to 301; for 100 Hz, 698.3 rounds up to 699; 200 Hz gives exactly 999.
        int[][] cases = {{20, 0}, {40, 301}, {100, 699}, {160, 903}, {200, 999}};
        for (int[] c : cases) {
            assertEquals(c[1], autoEq.frequencyToBin(c[0]));
            assertEquals(c[1], demo.freqToCurveIndex(c[0]));
        }
    }
}
