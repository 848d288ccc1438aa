/*
 * Turns 16-bit samples into one row of 26 log energies per frame. The signal is pre-emphasised
 * into a zero-padded buffer, and each frame's power spectrum is taken by a direct DFT over
 * precomputed cosine and sine tables. melFilters then weights that spectrum into bands, and the
 * frame count and feature rows are returned together in a LogFBankRet.
 */
package com.norrilor.lp1.dom;

/**
 * Log mel filter-bank features of 16 kHz speech: 25 ms frames every 10 ms (the last one padded
 * with zeros), pre-emphasis 0.97, 512-point FFT power spectrum, 26 mel filters from 0 to 8 kHz,
 * natural log.
 */
public class LogFBank {
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_LENGTH = 400;
    private static final int FRAME_STEP = 160;
    private static final int NFFT = 512;
    private static final int FILTERS = 26;
    private static final double PRE_EMPHASIS = 0.97;

    public static LogFBankRet logFBank(short[] signal) {
        // Example: 1000 samples give 1 + ceil(600 / 160) = 5 frames; anything up to 400 samples,
        // none included, gives 1.
        int frames = signal.length <= FRAME_LENGTH ? 1
                : 1 + (int) Math.ceil((signal.length - FRAME_LENGTH) / (double) FRAME_STEP);
        // Sized so the last frame is whole: for 1000 samples 4 * 160 + 400 = 1040, the last 40
        // staying zero.
        double[] emphasized = new double[(frames - 1) * FRAME_STEP + FRAME_LENGTH];
        for (int i = 0; i < signal.length; i++) {
            emphasized[i] = signal[i] - (i > 0 ? PRE_EMPHASIS * signal[i - 1] : 0);
        }
        double[] cos = new double[NFFT];
        double[] sin = new double[NFFT];
        for (int n = 0; n < NFFT; n++) {
            cos[n] = Math.cos(2 * Math.PI * n / NFFT);
            sin[n] = Math.sin(2 * Math.PI * n / NFFT);
        }
        double[][] filters = melFilters();
        double[] power = new double[NFFT / 2 + 1];
        float[][] features = new float[frames][FILTERS];
        for (int f = 0; f < frames; f++) {
            for (int k = 0; k < power.length; k++) {
                double re = 0;
                double im = 0;
                // Only 400 of the 512 points carry samples, the rest count as zeros; k * n is at
                // most 256 * 399, so it cannot overflow, and the modulo keeps the table index in
                // range.
                for (int n = 0; n < FRAME_LENGTH; n++) {
                    double x = emphasized[f * FRAME_STEP + n];
                    re += x * cos[k * n % NFFT];
                    im -= x * sin[k * n % NFFT];
                }
                power[k] = (re * re + im * im) / NFFT;
            }
            for (int m = 0; m < FILTERS; m++) {
                double energy = 0;
                for (int k = 0; k < power.length; k++) {
                    energy += power[k] * filters[m][k];
                }
                // An empty band gets the smallest double step instead of log(0).
                features[f][m] = (float) Math.log(energy == 0 ? Math.ulp(1.0) : energy);
            }
        }
        return new LogFBankRet(frames, features);
    }

    /**
     * Triangular filters over the FFT bins, their edges evenly spaced on the mel scale.
     */
    private static double[][] melFilters() {
        // About 2840 mel for 8 kHz, the top edge.
        double highMel = 2595 * Math.log10(1 + (SAMPLE_RATE / 2) / 700.0);
        int[] bins = new int[FILTERS + 2];
        for (int i = 0; i < bins.length; i++) {
            double hz = 700 * (Math.pow(10, highMel * i / (FILTERS + 1) / 2595) - 1);
            // Example: the last edge, 8000 Hz, gives floor(513 * 8000 / 16000) = 256, the highest
            // of the 257 bins.
            bins[i] = (int) Math.floor((NFFT + 1) * hz / SAMPLE_RATE);
        }
        double[][] filters = new double[FILTERS][NFFT / 2 + 1];
        for (int m = 0; m < FILTERS; m++) {
            // Each filter rises from 0 at bins[m] to 1 at bins[m + 1] and falls back toward 0
            // before bins[m + 2]; when two edges coincide the matching loop runs zero times, so
            // there is no division by zero.
            for (int k = bins[m]; k < bins[m + 1]; k++) {
                filters[m][k] = (k - bins[m]) / (double) (bins[m + 1] - bins[m]);
            }
            for (int k = bins[m + 1]; k < bins[m + 2]; k++) {
                filters[m][k] = (bins[m + 2] - k) / (double) (bins[m + 2] - bins[m + 1]);
            }
        }
        return filters;
    }
}
