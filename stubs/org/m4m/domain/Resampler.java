// Stands in for Media for Mobile (org.m4m, no registry serves it): converts raw audio frames to a
// target sample rate and channel count. Subclasses (ResamplerJava) do the conversion.
package org.m4m.domain;

import org.m4m.AudioFormat;

public class Resampler {
    protected int inputSampleRate;
    protected int inputChannelCount;
    protected int targetSampleRate;
    protected int targetChannelCount;

    public Resampler(AudioFormat targetAudioFormat) {
        targetSampleRate = targetAudioFormat.getAudioSampleRateInHz();
        targetChannelCount = targetAudioFormat.getAudioChannelCount();
        setup();
    }

    /**
     * Checks the target: a positive sample rate, one or two channels.
     */
    protected void setup() {
        if (targetSampleRate <= 0 || targetChannelCount < 1 || targetChannelCount > 2) {
            throw new IllegalArgumentException("Unsupported target audio: " + targetSampleRate + " Hz, "
                    + targetChannelCount + " channels");
        }
    }

    public void setInputParameters(AudioFormat inputAudioFormat) {
        inputSampleRate = inputAudioFormat.getAudioSampleRateInHz();
        inputChannelCount = inputAudioFormat.getAudioChannelCount();
    }

    /**
     * Checks that the input is known; a frame that needs no resampling stays as it is.
     */
    public void resampleFrame(Frame frame) {
        if (inputSampleRate <= 0 || inputChannelCount <= 0) {
            throw new IllegalStateException("setInputParameters must be called before resampleFrame");
        }
    }

    public boolean resamplingRequired() {
        return inputSampleRate != targetSampleRate || inputChannelCount != targetChannelCount;
    }
}
