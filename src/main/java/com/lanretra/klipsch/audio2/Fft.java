package com.lanretra.klipsch.audio2;

/**
 * In-place radix-2 FFT over separate real and imaginary double arrays.
 */
public class Fft {

    int size, levels;
    double[] cosTable;
    double[] sinTable;
    double[] window;

    /**
     * Construct Fast Fourier Transform object
     */
    public Fft(int size) {
        this.size = size;
        // levels is log2(size), so 1024 gives 10. For any other size 1 << levels differs from
        // size, and the check below rejects it.
        this.levels = (int) (Math.log(size) / Math.log(2.0));
        if (size != (1 << levels)) {
            throw new RuntimeException("FFT length must be power of 2");
        }

        // Generate twiddle factors look-up table
        cosTable = new double[size / 2];
        // Twiddle factors e^(-2πik/size) for k < size/2. The negative angle makes this a forward
        // transform.
        sinTable = new double[size / 2];
        for (int i = 0; i < size / 2; ++i) {
            cosTable[i] = Math.cos(-2 * Math.PI * i / size);
            sinTable[i] = Math.sin(-2 * Math.PI * i / size);
        }
        computeHammingWindow();
    }

    protected void computeHammingWindow() {
        // 0.42, 0.5 and 0.08 give 0 at both ends and 1 at the centre. The window is only stored;
        // transform does not apply it.
        window = new double[size];
        for (int i = 0; i < window.length; i++) {
            window[i] = 0.42 - (0.5 * Math.cos(2 * Math.PI * i / (size - 1))) + (0.08 * Math.cos(4 * Math.PI * i / (size - 1)));
        }
    }

    public double[] getWindow() {
        // Returns the stored array itself, so changes made by a caller are seen by every later
        // caller.
        return window;
    }

    /**
     * Computes the discrete Fourier transform (DFT) of the given complex vector, storing the result back into the vector.
     * Both arrays must have the length given to the constructor.
     */
    public void transform(double[] real, double[] imag) {
        int i, j, k, n1, n2;
        double c, s, t1, t2;

        // Bit-reversed addressing permutation
        j = 0;
        // j walks i in bit-reversed order. Swapping only when i < j swaps each pair once. For size
        // 8, index 1 (001) trades places with 4 (100).
        n2 = size / 2;
        for (i = 1; i < size - 1; i++) {
            n1 = n2;
            while (j >= n1) {
                j = j - n1;
                n1 = n1 / 2;
            }
            j = j + n1;

            if (i < j) {
                t1 = real[i];
                real[i] = real[j];
                real[j] = t1;
                t1 = imag[i];
                imag[i] = imag[j];
                imag[j] = t1;
            }
        }

        // FFT
        n2 = 1;

        for (i = 0; i < levels; i++) {
            n1 = n2;
            n2 = n2 + n2;
            j = 0;

            for (k = 0; k < n1; k++) {
                c = cosTable[j];
                s = sinTable[j];
                // The table stride halves each level, so a stage of span n2 steps by size / n2.
                j += 1 << (levels - i - 1);

                // Butterfly on l and l + n1: the twiddled lower value is subtracted into the lower
                // slot and added into the upper one.
                for (int l = k; l < size; l += n2) {
                    t1 = c * real[l + n1] - s * imag[l + n1];
                    t2 = s * real[l + n1] + c * imag[l + n1];
                    real[l + n1] = real[l] - t1;
                    imag[l + n1] = imag[l] - t2;
                    real[l] = real[l] + t1;
                    imag[l] = imag[l] + t2;
                }
            }
        }
    }
}
