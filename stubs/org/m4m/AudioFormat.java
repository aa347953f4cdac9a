// Stands in for Media for Mobile (org.m4m, no registry serves it): an audio stream format. Bit rate
// is kept as given (the callers pass bits per second); getters throw when the value is unset.
package org.m4m;

import org.m4m.domain.MediaFormat;

public abstract class AudioFormat extends MediaFormat {
    protected static final String KEY_SAMPLE_RATE = "sample-rate";
    protected static final String KEY_CHANNEL_COUNT = "channel-count";
    protected static final String KEY_BIT_RATE = "bitrate";
    protected static final String KEY_AAC_PROFILE = "aac-profile";

    public int getAudioSampleRateInHz() {
        return getInteger(KEY_SAMPLE_RATE);
    }

    public int getAudioChannelCount() {
        return getInteger(KEY_CHANNEL_COUNT);
    }

    public void setAudioChannelCount(int channelCount) {
        setInteger(KEY_CHANNEL_COUNT, channelCount);
    }

    public int getAudioBitrateInBytes() {
        return getInteger(KEY_BIT_RATE);
    }

    public void setAudioBitrateInBytes(int bitRate) {
        setInteger(KEY_BIT_RATE, bitRate);
    }

    public int getAudioProfile() {
        return getInteger(KEY_AAC_PROFILE);
    }

    public void setAudioProfile(int profile) {
        setInteger(KEY_AAC_PROFILE, profile);
    }
}
