package com.lanretra.klipsch.data.local.filter;

import com.lanretra.klipsch.audio.Complex;

import java.util.UUID;

/**
 * One filter band, keyed by uid and owned by deviceId. Every change to frequency, quality or gain
 * calls recalculate, so the cached coefficients never go stale.
 */
public class Filter {

    private final String uid;

    private final String deviceId;

    private int index;

    private int type;

    private int frequency;

    private double quality; // q

    private double gain;

    Complex zB0, zB1, zB2, zA0, zA1, zA2;

    public Filter(int index, int type, int frequency, double quality, double gain, String deviceId) {
        // A random UUID gives each new filter a distinct uid. Loading from storage uses the
        // seven-argument constructor instead, so the stored uid is kept.
        this(index, type, frequency, quality, gain, deviceId, UUID.randomUUID().toString());
    }

    public Filter(int index, int type, int frequency, double quality, double gain, String deviceId, String uid) {
        this.index = index;
        this.type = type;
        this.frequency = frequency;
        this.quality = quality;
        this.gain = gain;

        this.deviceId = deviceId;
        this.uid = uid;

        // This must come after all fields are assigned, because recalculate reads gain and
        // quality.
        recalculate();
    }

    // Copies frequency, quality and gain only; uid, deviceId, index and type stay unchanged
    public Filter copyFrom(Filter f) {
        this.frequency = f.getFrequency();
        this.quality = f.getQuality();
        this.gain = f.getGain();
        recalculate();
        return this;
    }

    public String getUid() {
        return uid;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
        recalculate();
    }

    public double getQuality() {
        return quality;
    }

    public void setQuality(double q) {
        this.quality = q;
        recalculate();
    }

    public double getGain() {
        return gain;
    }

    public void setGain(double gain) {
        this.gain = gain;
        recalculate();
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    double a0, a1, a2, b0, b1, b2, amplitude, scale;

    public void recalculate() {
        // Converts dB to a linear factor: 6 dB gives 10^(6/20) ≈ 1.995, and 0 dB gives 1.
        amplitude = Math.pow(10, gain / 20);
        // For a cut, quality is multiplied by amplitude. For example, quality 2 at -6 dB gives a
        // scale of about 1.0.
        if (gain >= 0)
            scale = quality;
        else
            scale = quality * amplitude;

        // Coefficients used by magnitudeAt for the frequency response:
        b0 = 1;
        // A quality of 0 makes scale 0, so b1 and a1 become infinite.
        b1 = amplitude / scale;
        b2 = 1;
        a0 = 1;
        a1 = 1 / scale;
        a2 = 1;

        zB0 = new Complex(b0, 0.0);
        zB1 = new Complex(b1, 0.0);
        zB2 = new Complex(b2, 0.0);
        zA0 = new Complex(a0, 0.0);
        zA1 = new Complex(a1, 0.0);
        zA2 = new Complex(a2, 0.0);
    }

    /**
     * Calculates the frequency response H(f) of the filter
     * at the frequency `hz`, which can be a fractional part
     * of `frequency`.
     * @return the frequency response in linear scale
     */
    public double responseAt(int hz){
        return magnitudeAt(hz);
    }

    /**
     * Calculate the magnitude of the response of the filter at the
     * given frequency.
     *
     * @param f the frequency to find the magnitude at
     * @return the magnitude of the filter at f
     */
    public float magnitudeAt(int f) {
        // z is j·f/frequency, which normalises f to the filter's own frequency. If frequency is 0,
        // the ratio is infinite, or NaN when f is also 0.
        Complex z = new Complex(0, f / (double)frequency);

        // this is the complex frequency response of the filter at frequency `f`
        Complex result = z.multiply(z)
                .multiply(zB0)
                .add(z.multiply(zB1))
                .add(zB2)
                .divide(
                    z.multiply(z)
                    .multiply(zA0)
                    .add(z.multiply(zA1))
                    .add(zA2)
                );

        // At f == frequency, z = j and the result reduces to b1/a1 = amplitude. For example, a 6
        // dB filter returns about 1.995 there.
        return (float)(result.abs());
    }

    @Override
    public String toString() {
        return "Filter{" +
                "uid='" + uid + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", index=" + index +
                ", type=" + type +
                ", fc=" + frequency +
                ", q=" + quality +
                ", g=" + gain +
                '}';
    }
}
