// Stands in for Media for Mobile (org.m4m, no registry serves it): a video stream format kept in an
// android.media.MediaFormat. Bit rate is in units of 1024 bits per second (as VideoHelper.getBitrate
// gives it); getters throw when the value is unset.
package org.m4m.android;

import org.m4m.domain.MediaFormat;
import org.m4m.domain.Resolution;

import java.nio.ByteBuffer;

public class VideoFormatAndroid extends MediaFormat {
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_FRAME_RATE = "frame-rate";
    private static final String KEY_BIT_RATE = "bitrate";
    private static final String KEY_I_FRAME_INTERVAL = "i-frame-interval";

    private final android.media.MediaFormat mFormat;

    public VideoFormatAndroid(String mimeType, int width, int height) {
        this(android.media.MediaFormat.createVideoFormat(mimeType, width, height));
    }

    public VideoFormatAndroid(android.media.MediaFormat format) {
        mFormat = format;
    }

    public Resolution getVideoFrameSize() {
        return new Resolution(getInteger(KEY_WIDTH), getInteger(KEY_HEIGHT));
    }

    public int getVideoFrameRate() {
        return getInteger(KEY_FRAME_RATE);
    }

    public void setVideoFrameRate(int frameRate) {
        setInteger(KEY_FRAME_RATE, frameRate);
    }

    public int getVideoBitRateInKBytes() {
        return getInteger(KEY_BIT_RATE) / 1024;
    }

    public void setVideoBitRateInKBytes(int bitRate) {
        setInteger(KEY_BIT_RATE, bitRate * 1024);
    }

    public int getVideoIFrameInterval() {
        return getInteger(KEY_I_FRAME_INTERVAL);
    }

    public void setVideoIFrameInterval(int seconds) {
        setInteger(KEY_I_FRAME_INTERVAL, seconds);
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
