/*
 * Converts decoded PCM audio frames to a target sample rate and channel layout, rewriting each
 * frame's buffer in place. resampleFrame lets the Resampler base class run first. When
 * resamplingRequired() reports a difference, it copies the frame's bytes out and passes them
 * through reSample. It then writes the result back into the same ByteBuffer, duplicating each
 * sample into left and right when mono must become stereo. reSample decodes little-endian samples
 * into shorts and has LinearInterpolation work on one channel at a time before re-encoding.
 */
package com.intel.inde.mp.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.m4m.AudioFormat;
import org.m4m.domain.Frame;
import org.m4m.domain.Resampler;

public class ResamplerJava extends Resampler {
    /**
     * Sample width passed to reSample; it stays 8 until setInputParameters switches it to 16.
     */
    private int bitsPerSample = 8;

    public ResamplerJava(AudioFormat targetAudioFormat) {
        super(targetAudioFormat);
    }

    @Override
    protected void setup() {
        super.setup();
    }

    @Override
    public void setInputParameters(AudioFormat inputAudioFormat) {
        super.setInputParameters(inputAudioFormat);

        // Decoders hand over 16-bit samples, mono or stereo.
        bitsPerSample = 16;
    }

    @Override
    public void resampleFrame(Frame frame) {
        super.resampleFrame(frame);

        if (resamplingRequired()) {
            byte[] bytes = new byte[frame.getLength()];
            ((ByteBuffer) ((Buffer) frame.getByteBuffer()).flip()).get(bytes);

            byte[] resampledData = reSample(bytes, bitsPerSample, inputSampleRate, targetSampleRate);
            ((Buffer) frame.getByteBuffer()).position(0);

            if (inputChannelCount == 1 && targetChannelCount == 2) { // MONO  -> Stereo
                // Mono to stereo doubles the byte count, so 1024 resampled bytes become 2048; the
                // limit set below cannot exceed the buffer's capacity.
                int length = resampledData.length * 2;

                frame.setLength(length);
                ((Buffer) frame.getByteBuffer()).limit(length);

                byte[] sample =  new byte[4];
                // i indexes the high byte of each 16-bit sample, so bytes i-1 and i form one
                // sample written twice; for an odd length such as 5, bytes 0 to 3 are copied and
                // byte 4 is dropped.
                for (int i = 1; i < resampledData.length; i = i + 2) {
                    sample[0] = resampledData[i - 1];
                    sample[1] = resampledData[i];
                    sample[2] = resampledData[i - 1];
                    sample[3] = resampledData[i];

                    frame.getByteBuffer().put(sample, 0, sample.length);
                }
            } else {
                // Any other channel combination writes the resampled bytes as they are.
                int length = resampledData.length;
                frame.setLength(length);
                ((Buffer) frame.getByteBuffer()).limit(length);
                frame.getByteBuffer().put(resampledData, 0, length);
            }
        }
    }

    public byte[] reSample(byte[] sourceData, int bitsPerSample, int sourceRate, int targetRate) {
        int bytePerSample = bitsPerSample / 8;
        // A trailing partial sample is left out by the integer division, so 5 bytes at 2 bytes per
        // sample give 2 samples.
        int numSamples = sourceData.length / bytePerSample;
        short[] amplitudes = new short[numSamples];
        int pointer = 0;

        int i;
        for (i = 0; i < numSamples; ++i) {
            short amplitude = 0;

            for (int byteNumber = 0; byteNumber < bytePerSample; ++byteNumber) {
                // Little-endian: byte k is shifted left by 8*k and ORed in, so 0x34, 0x12 yields
                // 0x1234; the 0xFF mask stops sign extension.
                amplitude = (short) ((short) ((sourceData[pointer++] & 0xFF) << (byteNumber * 8)) | amplitude);
            }

            amplitudes[i] = amplitude;
        }


        LinearInterpolation interpolation = new LinearInterpolation();

        // Each channel of the interleaved samples is interpolated on its own and interleaved again.
        short[] channelSamples = new short[numSamples / inputChannelCount];
        // Sized from the first channel's interpolated length; every channel gets the same input
        // length and rates.
        short[] targetSample = null;
        for (int channel = 0; channel < inputChannelCount; channel++) {
            for (i = 0; i < channelSamples.length; i++) {
                // Deinterleaves: for L0 R0 L1 R1, channel 0 reads indexes 0 and 2, channel 1 reads
                // 1 and 3.
                channelSamples[i] = amplitudes[i * inputChannelCount + channel];
            }
            short[] channelTarget = interpolation.interpolate(sourceRate, targetRate, channelSamples);
            if (targetSample == null) {
                targetSample = new short[channelTarget.length * inputChannelCount];
            }
            for (i = 0; i < channelTarget.length; i++) {
                targetSample[i * inputChannelCount + channel] = channelTarget[i];
            }
        }
        int targetLength = targetSample.length;

        byte[] bytes;
        if (bytePerSample == 1) {

            bytes = new byte[targetLength];
            for (i = 0; i < targetLength; ++i) {
                // 8-bit output keeps only the low byte of each short.
                bytes[i] = (byte) targetSample[i];
            }

        } else {
            bytes = new byte[targetLength * 2];

            for (i = 0; i < targetSample.length; i++) {
                // Written low byte first, mirroring the decoding above.
                bytes[i * 2] = (byte) (targetSample[i] & 0xFF);
                bytes[i * 2 + 1] = (byte) ((targetSample[i] >> 8) & 0xFF);
            }
        }

        return bytes;
    }
}
