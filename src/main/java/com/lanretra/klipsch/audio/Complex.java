/*
 * Immutable complex number holding real and imaginary parts as doubles; every arithmetic method
 * returns a new Complex and leaves both operands unchanged.
 */
package com.lanretra.klipsch.audio;

import java.util.Objects;

public class Complex {
    private final double real;
    private final double imag;

    public Complex(double real, double imag) {
        this.real = real;
        this.imag = imag;
    }

    public String toString() {
        // A -0.0 imaginary part also counts as zero here, so it prints as a plain real number.
        if (imag == 0) return real + "";
        if (real == 0) return imag + "i";
        if (imag < 0) return real + " - " + (-imag) + "i";
        return real + " + " + imag + "i";
    }

    // return abs/modulus/magnitude
    public double abs() { return Math.hypot(real, imag); }  // Math.sqrt(real*real + imag*imag)

    public Complex add(Complex b) {
        double re = this.real + b.real;
        double im = this.imag + b.imag;
        return new Complex(re, im);
    }

    public Complex multiply(Complex b) {
        double re = this.real * b.real - this.imag * b.imag;
        double im = this.real * b.imag + this.imag * b.real;
        return new Complex(re, im);
    }

    /**
     * Uses 1/(a+bi) = (a-bi)/(a²+b²); for 3+4i the scale is 25, giving 0.12 - 0.16i, while zero
     * gives NaN parts from 0/0.
     */
    public Complex reciprocal() {
        double scale = real*real + imag*imag;
        return new Complex(real / scale, -imag / scale);
    }

    public Complex divide(Complex b) {
        return multiply(b.reciprocal());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Complex c = (Complex) o;
        // Compares with ==, so 0.0 and -0.0 match while a NaN part never matches, even against the
        // same object.
        return real == c.real && imag == c.imag;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same value.
        return Objects.hash(real + 0.0, imag + 0.0);
    }
}
