package com.tallefen.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Plays the decoded 16-bit PCM audio of a movie through a streaming AudioTrack.
 */
public class AudioPlayback {
    private static final String TAG = AudioPlayback.class.getSimpleName();
    private static final int BYTES_PER_SAMPLE = 2;
    /**
     * A buffer whose time differs from where the written audio ends by more than this follows a
     * seek, so the audio still queued from before it is dropped.
     */
    private static final long MAX_DRIFT_US = 100000L;

    private AudioTrack mAudioTrack;
    private int mSampleRate;
    private int mFrameSize;
    private long mNextPtsUs = -1;

    /**
     * Sets up playback for the sample rate and channel count of the format. Called again when the
     * decoder's output format changes, it replaces the previous track.
     */
    public void init(MediaFormat format) {
        stopAndRelease();

        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        int channelMask = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Any channel count other than 1 is played as stereo. A frame is 2 bytes for mono and 4
        // for stereo.
        mFrameSize = BYTES_PER_SAMPLE * (channelCount == 1 ? 1 : 2);

        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        // A size of zero or less means the device cannot play this rate and channel mask.
        // mAudioTrack then stays null, and write() drops everything.
        if (minBufferSize <= 0) {
            Log.e(TAG, "Unsupported audio format " + format);
            return;
        }
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2, AudioTrack.MODE_STREAM);
        if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            Log.e(TAG, "Audio track not initialized for " + format);
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    public boolean isInitialized() {
        return mAudioTrack != null;
    }

    public void play() {
        if (mAudioTrack != null && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.play();
        }
    }

    public void pause() {
        if (mAudioTrack != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            mAudioTrack.pause();
        }
    }

    /**
     * Drops the audio written but not yet played. The track only flushes while paused or
     * stopped.
     */
    public void flush() {
        if (mAudioTrack != null) {
            mAudioTrack.flush();
            mNextPtsUs = -1;
        }
    }

    /**
     * Writes the buffer's remaining bytes, blocking while the track's buffer is full.
     *
     * @param ptsUs the presentation time of the buffer's first sample, in microseconds
     */
    public void write(ByteBuffer buffer, long ptsUs) {
        if (mAudioTrack == null) {
            return;
        }
        // -1 means nothing has been written since init or a flush, so the first buffer is never
        // taken for a seek.
        if (mNextPtsUs >= 0 && Math.abs(ptsUs - mNextPtsUs) > MAX_DRIFT_US) {
            boolean playing = mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
            // The track only flushes while paused, so it is paused first and set playing again
            // only if it was playing.
            pause();
            flush();
            if (playing) {
                play();
            }
        }
        int size = buffer.remaining();
        mAudioTrack.write(buffer, size, AudioTrack.WRITE_BLOCKING);
        // Example: 4096 bytes of stereo at 44100 Hz are 1024 frames, so the next buffer is
        // expected 23219 µs later.
        mNextPtsUs = ptsUs + (size / mFrameSize) * 1000000L / mSampleRate;
    }

    public void stopAndRelease() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
            mNextPtsUs = -1;
        }
    }
}
