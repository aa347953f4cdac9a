package com.intel.inde.mp.android;

/**
 * Resamples 16-bit PCM samples of one channel from one sample rate to another by linear
 * interpolation between the two nearest source samples.
 */
public class LinearInterpolation {

    /**
     * The output holds samples.length * dstRate / srcRate samples (rounded down); output sample i
     * lies at source position i * srcRate / dstRate.
     */
    public short[] interpolate(int srcRate, int dstRate, short[] samples) {
        if (srcRate == dstRate) {
            return samples.clone();
        }
        // Multiplied in long so samples.length * dstRate cannot overflow int. Example: 44100
        // samples from 44100 Hz to 48000 Hz give 48000.
        int length = (int) ((long) samples.length * dstRate / srcRate);
        short[] result = new short[length];
        for (int i = 0; i < length; i++) {
            double position = (double) i * srcRate / dstRate;
            int index = (int) position;
            // The last position stays below samples.length, so index is always in range; next is
            // clamped for the final sample, which has no successor.
            int next = Math.min(index + 1, samples.length - 1);
            double fraction = position - index;
            result[i] = (short) Math.round(samples[index] + (samples[next] - samples[index]) * fraction);
        }
        return result;
    }
}
