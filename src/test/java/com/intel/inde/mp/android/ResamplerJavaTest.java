/*
 * Feeds ResamplerJava one Frame of interleaved 16-bit PCM and reads the resampled samples back out
 * of the same buffer, checking channel duplication on upmix and channel separation across a rate
 * change.
 */
package com.intel.inde.mp.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.domain.Frame;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ResamplerJavaTest {

    /** Resamples one frame of interleaved 16-bit PCM as a decoder hands it over. */
    private static short[] resample(int inRate, int inChannels, int outRate, int outChannels, short[] samples) {
        // The output format goes to the constructor, and the input format is set afterwards.
        ResamplerJava resampler = new ResamplerJava(new AudioFormatAndroid("audio/mp4a-latm", outRate, outChannels));
        resampler.setInputParameters(new AudioFormatAndroid("audio/mp4a-latm", inRate, inChannels));
        // The capacity is eight times the input bytes, because the result is read from this same
        // buffer, and it is longer when the rate or channel count rises.
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2 * 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        // The short view keeps its own position, so the byte position is moved to the end of the
        // data by hand.
        buffer.position(samples.length * 2);
        Frame frame = new Frame(buffer, samples.length * 2);

        resampler.resampleFrame(frame);

        // The frame length is in bytes after resampling, so halving it gives the sample count.
        short[] result = new short[frame.getLength() / 2];
        ((ByteBuffer) buffer.position(0)).asShortBuffer().get(result);
        return result;
    }

    @Test
    public void monoRampBecomesTheSameRampInBothStereoChannels() {
        short[] ramp = new short[8];
        for (int i = 0; i < ramp.length; i++) {
            ramp[i] = (short) (i * 1000);
        }

        // Doubling both rate and channels turns 8 samples into 16 frames, which is 32 shorts.
        short[] stereo = resample(24000, 1, 48000, 2, ramp);

        assertEquals(16 * 2, stereo.length);
        // Interpolated frames fall halfway between input samples, giving 0, 500, 1000 and so on;
        // the sixteenth frame has no following input sample, so it is not checked.
        for (int i = 0; i < 15; i++) {
            assertEquals(i * 500, stereo[2 * i]);
            assertEquals(i * 500, stereo[2 * i + 1]);
        }
    }

    @Test
    public void stereoChannelsStayApartWhenTheRateChanges() {
        short[] input = new short[441 * 2];
        for (int i = 0; i < input.length; i += 2) {
            input[i] = 1000;
            input[i + 1] = -2000;
        }

        // 441 frames at 44100 Hz is 10 ms, which is 480 frames at 48000 Hz.
        short[] output = resample(44100, 2, 48000, 2, input);

        assertEquals(480 * 2, output.length);
        // The channels hold different constants, so any mixing between them would show up as
        // values other than 1000 and -2000.
        for (int i = 0; i < output.length; i += 2) {
            assertEquals(1000, output[i]);
            assertEquals(-2000, output[i + 1]);
        }
    }
}
