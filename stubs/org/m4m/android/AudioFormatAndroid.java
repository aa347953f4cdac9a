// Stands in for Media for Mobile (org.m4m, no registry serves it): an AudioFormat kept in an
// android.media.MediaFormat.
package org.m4m.android;

import org.m4m.AudioFormat;

import java.nio.ByteBuffer;

public class AudioFormatAndroid extends AudioFormat {
    private final android.media.MediaFormat mFormat;

    public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
        this(android.media.MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount));
    }

    public AudioFormatAndroid(android.media.MediaFormat format) {
        mFormat = format;
    }

    @Override
    protected int getInteger(String name) {
        return mFormat.getInteger(name);
    }

    @Override
    public ByteBuffer getByteBuffer(String name) {
        return mFormat.getByteBuffer(name);
    }

    @Override
    protected String getString(String name) {
        return mFormat.getString(name);
    }

    @Override
    protected void setInteger(String key, int value) {
        mFormat.setInteger(key, value);
    }

    @Override
    protected long getLong(String name) {
        return mFormat.getLong(name);
    }
}
