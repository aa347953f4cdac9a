/*
 * Plays a video source onto a Surface on its own background thread, with optional audio, at
 * variable speed: speeds from 0 to 2 decode every frame, faster speeds jump between keyframes, and
 * negative speeds step backwards through keyframes. load stops any running playback, resets the
 * shared state and starts a thread whose run reads the size and duration in initialize, then
 * builds decoders in execute and loops in doExtract. Caller-thread methods such as play, seekTo
 * and setIsMuted only write volatile fields that the decode loop polls on each pass. stop sets
 * mIsInterrupted and waits on mStopLock until run's finally marks the thread stopped. Listener
 * events are dispatched from the decode thread.
 */
package com.tallefen.engine;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.tallefen.engine.clip.ui.SpeedControlCallback;
import com.tallefen.engine.utils.FileHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

public class MoviePlayer implements Runnable {
    /**
     * Registered through setListener and notified by the private on* dispatch methods; because it
     * is a HashSet, adding the same listener twice registers it once.
     */
    private Set<Listener> listeners = new HashSet<Listener>();

    private final String TAG = MoviePlayer.class.getSimpleName();
    private static final boolean VERBOSE = false;
    /**
     * Speeds in the range 0 to 2 feed every sample to the decoder; above 2 only keyframes are fed.
     */
    private final int MAX_MULTIPLIER_ALL_FRAMES_DISPLAYED = 2;
    /**
     * Minimum jump of 100 ms (100000 us) between keyframes when skipping forwards or backwards.
     */
    private final long KEYFRAMES_MIN_DIFFERENCE_US = 100000;

    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Stored in milliseconds, converted from the track's microsecond duration.
     */
    private int mVideoDuration;
    /**
     * Only assigned on API 23 and above; on older versions it keeps its previous value.
     */
    private int mMaxCodecInstance;
    /**
     * Milliseconds; written by seekTo on the caller thread and by extractVideo on the decode
     * thread.
     */
    private volatile int mCurrentPosition;
    /**
     * Target in milliseconds that performSeek converts to microseconds.
     */
    private volatile int mSeekPosition;

    /**
     * True from a seek until outputVideo releases a buffer with data; while true, local seeks are
     * deferred and the loop keeps decoding even at speed 0.
     */
    private boolean mFirstFrameRenderIsPending;
    private volatile boolean mIsInterrupted;
    private volatile boolean mShouldSeekToNewPosition;
    private volatile boolean mIsMuted;
    /**
     * Guards the handoff between run, which sets mStopped and clears mThread, and stop, which
     * waits for it.
     */
    private final Object mStopLock = new Object();

    private boolean mStopped;
    private boolean mPrepared;
    /**
     * Starts true for remote sources and is then recomputed on every loop pass from the
     * extractor's cached duration.
     */
    private boolean mBuffering;
    private boolean mIsRemote;

    private String mSourcePath;
    private Surface mOutputSurface;
    /**
     * Last multiplier seen by the decode loop; a mismatch with mPlaybackSpeedMultiplier triggers
     * the speed-change handling.
     */
    private double mPreviousPlaybackSpeedMultiplier;
    /**
     * 0 means paused, exactly 1 also plays audio, and values above 2 or below 0 switch to
     * keyframe-only playback.
     */
    private volatile double mPlaybackSpeedMultiplier;

    private AudioPlayback mAudioPlayback;
    /**
     * Stays -1 until execute finds an audio track; doExtract only selects it once an audio decoder
     * exists.
     */
    private int mAudioTrackIndex;

    /**
     * Shared by the audio and video dequeue calls; only the decode thread uses it.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec videoCodec = null;
    private MediaCodec audioCodec = null;
    private Thread mThread;

    /**
     * Listener implementation that ignores every callback.
     */
    public static class DefaultListener implements Listener {
        @Override
        public void onError(Throwable e) {
        }

        @Override
        public void onCompletion() {
        }

        @Override
        public void onPrepared(int width, int height) {
        }

        @Override
        public void onBufferUpdate(int bufferEnd) {
        }

        @Override
        public void onBufferedSeekStart() {
        }

        @Override
        public void onBufferedSeekStop() {
        }
    }


    /**
     * All events except errors raised from load's uncaught exception handler come from the decode
     * thread; onBufferUpdate receives a position in milliseconds.
     */
    public interface Listener {
        void onError(Throwable e);

        void onCompletion();

        void onPrepared(int width, int height);

        void onBufferUpdate(int bufferEnd);

        void onBufferedSeekStart();

        void onBufferedSeekStop();
    }

    /**
     * Load a movie for playback. Will stop an existing source and immediately start the
     * new source.
     */
    public void load(Uri sourceUri, Surface outputSurface) {
        // load clears mIsInterrupted, so this stops the previous source unless stop was already
        // called; with no thread running, stop does nothing.
        if (!mIsInterrupted) {
            stop();
        }

        mOutputSurface = outputSurface;
        mCurrentPosition = mSeekPosition = 0;
        // Starting at speed 0 leaves the new source paused; the loop still decodes because
        // mPrepared is false, which brings up the first frame.
        mPreviousPlaybackSpeedMultiplier = mPlaybackSpeedMultiplier = 0;

        mPrepared = mStopped = mIsInterrupted = mFirstFrameRenderIsPending = mIsMuted = false;
        // The seek loop needs mPrepared, so this request runs only after the first frame, seeking
        // to 0 or to any position set by seekTo in the meantime.
        mShouldSeekToNewPosition = true;
        mAudioTrackIndex = -1;
        mIsRemote = FileHelper.isRemoteUri(sourceUri);
        // Remote sources begin in the buffering state until the first cache check.
        mBuffering = mIsRemote;
        // Remote sources pass the whole URI string to setDataSource, while local files pass only
        // the path.
        mSourcePath = mIsRemote ? sourceUri.toString() : sourceUri.getPath();

        mThread = new Thread(this, "Movie Player");
        // Runtime errors on the decode thread, such as the unexpected-status exception in
        // outputVideo, are passed to the listeners through onError.
        mThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                onError(e);
            }
        });
        mThread.start();
    }

    void initialize() throws UnplayableSourceException {
        MediaExtractor extractor = null;
        try {
            // Extract metadata about the movie from the source. For now we grab
            // video w, h, and duration
            extractor = new MediaExtractor();

            try {
                // An unreadable source is wrapped so that run reports it through onError.
                extractor.setDataSource(mSourcePath, null);
            } catch (IOException e) {
                throw new UnplayableSourceException(e);
            }

            boolean videoTrackFound = false;
            // Iterate across every track in the source to find a video track
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);

                String mime = format.getString(MediaFormat.KEY_MIME);
                // If a source has several video tracks, the size and duration come from the last
                // one.
                if (mime.startsWith("video/")) {
                    videoTrackFound = true;
                    // Set private class variables from format
                    mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    // Microseconds to milliseconds, for example 12,345,678 us gives 12345 ms.
                    mVideoDuration = (int) (format.getLong(MediaFormat.KEY_DURATION) / 1000L);
                }
            }

            if (!videoTrackFound) {
                throw new UnplayableSourceException("No video track found in " + mSourcePath);
            }
        } finally {
            // Release all infra with the lifecycle of the extractor
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * Removes every listener and drops the set itself.
     */
    void destroy() {
        if (listeners != null) {
            listeners.clear();
            listeners = null;
        }
    }

    public double getPlaybackSpeedMultiplier() {
        return mPlaybackSpeedMultiplier;
    }

    @Override
    public void run() {
        try {
            // initialize must run first, because execute and extractVideo rely on mVideoDuration,
            // and onPrepared reports the width and height.
            initialize();
            execute();
        } catch (UnplayableSourceException e) {
            // Runtime exceptions are not caught here; they pass through the finally block and
            // reach the thread's uncaught exception handler.
            onError(e);
        } finally {
            // Set under the lock and notified so that stop, which waits on mStopLock, wakes after
            // decoding has ended, whether it ended normally or with an error. mThread is cleared
            // under the lock too, so it cannot clear the thread of a load that follows that stop.
            synchronized (mStopLock) {
                mThread = null;
                mStopped = true;
                mStopLock.notifyAll();
            }
        }
    }

    public void play(double playbackSpeedMultiplier) {
        // Takes effect on the decode loop's next pass; an idle loop may first finish its
        // one-second sleep.
        mPlaybackSpeedMultiplier = playbackSpeedMultiplier;
    }

    public void pause() {
        Log.d(TAG, "pause");
        // Once the first frame is shown and no seek frame is pending, speed 0 sends doExtract into
        // its idle branch.
        mPlaybackSpeedMultiplier = 0;

        if (mAudioPlayback != null && mAudioPlayback.isInitialized()) {
            // Audio is paused and flushed here on the caller's thread instead of waiting for the
            // decode loop.
            mAudioPlayback.pause();
            mAudioPlayback.flush();
        }
    }

    public void stop() {
        // A null mThread means no decode thread is running, or run has already cleared it.
        if (mThread != null) {
            mIsInterrupted = true;

            // Block until execute finishes running.
            synchronized (mStopLock) {
                // Loops until run's finally sets mStopped, so this call returns only after
                // decoding has ended.
                while (!mStopped) {
                    try {
                        mStopLock.wait();
                    } catch (InterruptedException e) {
                        // Do nothing
                    } finally {
                        // Runs after every return from wait; execute's finally usually releases
                        // and nulls the codecs and playback first, so these branches are normally
                        // skipped.
                        mThread = null;

                        if (videoCodec != null) {
                            videoCodec.stop();
                            videoCodec.release();
                            videoCodec = null;
                        }

                        if (audioCodec != null) {
                            audioCodec.stop();
                            audioCodec.release();
                            audioCodec = null;
                        }

                        if (mAudioPlayback != null) {
                            mAudioPlayback.stopAndRelease();
                            mAudioPlayback = null;
                        }
                    }
                }
            }
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getVideoDuration() {
        return mVideoDuration;
    }

    public boolean isPlaying() {
        // False until the first frame has been output, even if a non-zero speed was set.
        return mPrepared && mPlaybackSpeedMultiplier != 0;
    }

    public boolean isBuffering() {
        return mBuffering;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public int getMaxCodecInstance() {
        return mMaxCodecInstance;
    }

    public void seekTo(int position) {
        // The target is kept apart from mCurrentPosition, which decoding moves on.
        mCurrentPosition = mSeekPosition = position;
        // If seekTo is called several times before the decode loop handles the request, only the
        // last position is used.
        mShouldSeekToNewPosition = true;
    }

    public void setIsMuted(boolean isMuted) {
        mIsMuted = isMuted;
    }

    //
    // Private methods
    //

    private void execute() throws UnplayableSourceException {
        MediaExtractor extractor = null;

        try {
            extractor = new MediaExtractor();

            // An IOException here is caught below and rethrown as UnplayableSourceException.
            extractor.setDataSource(mSourcePath, null);

            // Iterate across every track in the source and set up a decoder for each video and audio track
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);

                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    // Size the input buffer from the video dimensions when they are known
                    if (format.containsKey(MediaFormat.KEY_WIDTH)
                            && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        // Sets the maximum input size to width times height times two bytes, for
                        // example 1920 x 1080 gives 4,147,200 bytes.
                        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, format.getInteger(MediaFormat.KEY_WIDTH) * 2 * format.getInteger(MediaFormat.KEY_HEIGHT));
                        format.setInteger(MediaFormat.KEY_ROTATION, 0);
                    }
                    // Only the video track is selected here; the audio track is selected later in
                    // doExtract while playing at speed 1.
                    extractor.selectTrack(i);

                    videoCodec = MediaCodec.createDecoderByType(mime);
                    // Decoded frames go straight to the output surface, so video output is never
                    // read as bytes.
                    videoCodec.configure(format, mOutputSurface, null, 0);
                    videoCodec.start();

                    // getMaxSupportedInstances needs API 23, so on older devices this step is
                    // skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        MediaCodecInfo codec = videoCodec.getCodecInfo();
                        MediaCodecInfo.CodecCapabilities capabilities = codec.getCapabilitiesForType(mime);
                        mMaxCodecInstance = capabilities.getMaxSupportedInstances();
                    }
                } else if (mime.startsWith("audio/")) {
                    mAudioTrackIndex = i;

                    audioCodec = MediaCodec.createDecoderByType(mime);
                    // No surface is given, so decoded audio comes back in ByteBuffers that
                    // doExtract writes to AudioPlayback.
                    audioCodec.configure(format, null, null, 0);
                    audioCodec.start();

                    mAudioPlayback = new AudioPlayback();
                    mAudioPlayback.init(format);
                }
            }

            doExtract(extractor, videoCodec, audioCodec);
        } catch (IllegalStateException e) {
            // Codec setup or decoding problems that surface as IllegalStateException are rethrown
            // as an unplayable source.
            e.printStackTrace();
            throw new UnplayableSourceException(e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new UnplayableSourceException(e);
        } finally {
            // Each release failure is logged rather than thrown, so the later resources and the
            // extractor are still released.
            if (videoCodec != null) {
                try {
                    videoCodec.stop();
                    videoCodec.release();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Problem stopping video codec", e);
                }
                videoCodec = null;
            }
            if (audioCodec != null) {
                try {
                    audioCodec.stop();
                    audioCodec.release();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Problem stopping audio codec", e);
                }
                audioCodec = null;
            }
            if (mAudioPlayback != null) {
                try {
                    mAudioPlayback.stopAndRelease();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Problem stopping audio playback", e);
                }
                mAudioPlayback = null;
            }

            // Release all infra with the lifecycle of the extractor
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    private void doExtract(MediaExtractor extractor, MediaCodec videoDecoder, MediaCodec audioDecoder) {
        // Uses the array-based buffer API, so these arrays are indexed by the indices that dequeue
        // returns.
        ByteBuffer[] videoDecoderInputBuffers = videoDecoder.getInputBuffers();

        // Records whether the audio track is currently selected, so selection changes happen only
        // when this value flips.
        boolean playAudio = false;
        ByteBuffer[] audioDecoderInputBuffers = null;
        ByteBuffer[] audioDecoderOutputBuffers = null;
        if (audioDecoder != null) {
            audioDecoderInputBuffers = audioDecoder.getInputBuffers();
            audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
        }

        boolean inputDone = false;
        // Frame pacing state; a new instance is made after every seek and every speed change.
        SpeedControlCallback frameCallback = new SpeedControlCallback();

        // Runs until stop sets mIsInterrupted; end of stream only triggers onCompletion and sets
        // the speed to 0, so the loop keeps running.
        while (!mIsInterrupted) {
            // Track how many seeks were handled in this pass so buffering
            // start/stop events are dispatched once around them.
            int numTimesSeeked = 0;
            // For remote sources the loop repeats while seekTo keeps requesting new positions, so
            // the buffering start and stop events wrap all of those seeks once.
            while (mPrepared && mShouldSeekToNewPosition && (mIsRemote || !mFirstFrameRenderIsPending)) {
                ++numTimesSeeked;

                // Before seeking let the UI know player is now in a buffering state
                if (numTimesSeeked == 1 && mBuffering) {
                    onBufferedSeekStart();
                }

                // Clearing inputDone lets input resume after an earlier end of stream.
                inputDone = false;
                // Cleared before the seek, so a seekTo that arrives during performSeek sets it
                // again and is not lost.
                mShouldSeekToNewPosition = false;

                // A local file seeks at once only if the frame of the previous seek has already
                // been rendered; otherwise the loop is not entered, mShouldSeekToNewPosition stays
                // set and the new position waits until that frame is out. Remote sources always
                // seek straight away.
                if (mIsRemote || !mFirstFrameRenderIsPending) {
                    // Remote files and files that have already rendered their first seek position
                    // are seeked immediately
                    performSeek(extractor, videoDecoder, audioDecoder);
                    frameCallback = new SpeedControlCallback();
                }

                // Marks the next rendered frame as the seek result; local seeks and the speed-0
                // idle branch wait on it.
                mFirstFrameRenderIsPending = true;

                if (!mIsRemote) {
                    // Local files only need a single seek pass
                    break;
                }
            }

            if (numTimesSeeked > 0 && mBuffering) {
                onBufferedSeekStop();
            }

            // Report how far ahead the source has been cached
            long cachedDuration = extractor.getCachedDuration();
            // getCachedDuration returns -1 when nothing can be reported, so buffering holds only
            // while a cache amount is known.
            mBuffering = -1L < cachedDuration;
            if (mBuffering) {
                // Buffer end is the position plus the cached microseconds in milliseconds, capped
                // at the duration; at position 5000 with 3,000,000 us cached and duration 6000, it
                // reports 6000.
                onBufferUpdate(Math.min(getVideoDuration(), (int) (mCurrentPosition + (cachedDuration / 1000))));
            }

            if (mPreviousPlaybackSpeedMultiplier != mPlaybackSpeedMultiplier) {
                // Codecs only need to be flushed when switching between multiplier categories
                boolean needsCodecFlush = false;
                // A change inside the range 0 to 2, such as 1 to 2, keeps the codec state; 1 to 4
                // or 4 to 1 needs a flush.
                if (0 <= mPreviousPlaybackSpeedMultiplier &&
                        mPreviousPlaybackSpeedMultiplier <= MAX_MULTIPLIER_ALL_FRAMES_DISPLAYED &&
                        0 <= mPlaybackSpeedMultiplier &&
                        mPlaybackSpeedMultiplier <= MAX_MULTIPLIER_ALL_FRAMES_DISPLAYED) {
                    // no flush necessary if both ranges are between 0 <-> MAX_MULTIPLIER_ALL_FRAMES_DISPLAYED
                } else {
                    needsCodecFlush = true;
                }

                mPreviousPlaybackSpeedMultiplier =
                        mPlaybackSpeedMultiplier;

                // Configure extractor for keyframe-only speeds. Extractor may move between
                // keyframe seeking and normal non-keyframe seeking mode.
                if (mPlaybackSpeedMultiplier > MAX_MULTIPLIER_ALL_FRAMES_DISPLAYED) {
                    // Keyframe seek mode
                    extractor.seekTo(mCurrentPosition * 1000L, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    needsCodecFlush = true;
                } else if (mPlaybackSpeedMultiplier < 0) {
                    // Entering reverse moves the extractor to the keyframe at or before the
                    // current position.
                    extractor.seekTo(mCurrentPosition * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    needsCodecFlush = true;
                }

                if (needsCodecFlush) {
                    videoDecoder.flush();
                    if (audioDecoder != null) {
                        audioDecoder.flush();
                    }
                }

                // Restart frame timing for the new multiplier
                frameCallback = new SpeedControlCallback();
            }

            // Decodes while the first frame is not out yet, while playing, or while a seek frame
            // is pending; otherwise the loop idles.
            if (!mPrepared || mPlaybackSpeedMultiplier != 0 || mFirstFrameRenderIsPending) {
                boolean prevPlayAudioStatus = playAudio;
                // Audio plays only at exactly speed 1 and only if an audio track was set up.
                playAudio = mPlaybackSpeedMultiplier == 1 && null != mAudioPlayback;

                if (!prevPlayAudioStatus && playAudio) {
                    extractor.selectTrack(mAudioTrackIndex);
                    // Re-seeking after selecting audio repositions both selected tracks, so audio
                    // and video resume together at the current position.
                    extractor.seekTo(mCurrentPosition * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                } else if (prevPlayAudioStatus && !playAudio) {
                    extractor.unselectTrack(mAudioTrackIndex);
                }

                // A negative index means the extractor has no more samples in the selected tracks.
                int trackIndex = extractor.getSampleTrackIndex();
                if (-1 >= trackIndex) {
                    // End of stream
                    Log.d(TAG, "No more valid tracks to play");
                    // onCompletion sets the speed to 0, so later passes idle until play or seekTo
                    // is called.
                    onCompletion();
                } else {
                    // After input end of stream was queued, no more samples are fed, but
                    // outputVideo below still drains the decoder.
                    if (!inputDone) {
                        MediaFormat format = extractor.getTrackFormat(trackIndex);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime.startsWith("video/")) {
                            inputDone = extractVideo(extractor, videoDecoder, videoDecoderInputBuffers);
                        } else if (mime.startsWith("audio/") && playAudio) {
                            // When the sample is not end of stream, one decoded audio buffer is
                            // polled without waiting and the extractor then moves to the next
                            // sample.
                            if (!extractAudio(extractor, audioDecoder, audioDecoderInputBuffers)) {
                                int decoderStatus =
                                        audioDecoder.dequeueOutputBuffer(mBufferInfo, 0);

                                if (decoderStatus >= 0) {
                                    // Playback is resumed before writing because the pause and
                                    // idle paths may have paused it.
                                    mAudioPlayback.play();

                                    ByteBuffer buf = audioDecoderOutputBuffers[decoderStatus];
                                    // Buffers with size 0 keep their position and limit unchanged.
                                    if (mBufferInfo.size != 0) {
                                        // adjust the ByteBuffer values to match BufferInfo
                                        buf.position(mBufferInfo.offset);
                                        buf.limit(mBufferInfo.offset + mBufferInfo.size);
                                    }
                                    // While muted, decoded audio is dropped but the buffer is
                                    // still released below, so the decoder keeps going.
                                    if (!mIsMuted && playAudio) {
                                        mAudioPlayback.write(buf, mBufferInfo.presentationTimeUs);
                                    }

                                    audioDecoder.releaseOutputBuffer(decoderStatus, false);

                                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                                    // With the array-based API, indices refer to a new array after
                                    // this status.
                                    audioDecoderOutputBuffers = audioDecoder.getOutputBuffers();
                                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                    MediaFormat newFormat = audioDecoder.getOutputFormat();
                                    Log.d(TAG, "Output format has changed to " + newFormat);

                                    // Reconfigure audio playback for the new format
                                    mAudioPlayback.init(newFormat);
                                }
                                extractor.advance();
                            }
                        }
                    }
                    // Video output is polled on every decoding pass, whichever track the current
                    // sample came from.
                    if (outputVideo(videoDecoder, frameCallback, extractor)) {
                        onCompletion();
                    }
                }
            } else {
                if (mAudioPlayback != null && mAudioPlayback.isInitialized()) {
                    // While idle, audio is paused for the sleep and resumed after it, so a change
                    // of speed or position can take up to a second to be noticed.
                    mAudioPlayback.pause();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Do nothing!
                }

                if (mAudioPlayback != null) {
                    mAudioPlayback.play();
                }
            }
        }
    }

    private void performSeek(MediaExtractor extractor, MediaCodec videoDecoder,
                             MediaCodec audioDecoder) {
        // Milliseconds to microseconds; the extractor lands on the nearest keyframe, so the first
        // shown frame may differ from the requested position.
        extractor.seekTo(mSeekPosition * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        // Flushing drops buffers queued before the seek so that older frames are not shown after
        // it.
        videoDecoder.flush();

        if (audioDecoder != null) {
            audioDecoder.flush();
        }
    }

    /**
     * Extract from source and feed input buffers to MediaCodec audio decoder.
     * Returns true when the extractor has already supplied all input data.
     */
    private boolean extractAudio(MediaExtractor extractor, MediaCodec audioDecoder, ByteBuffer[] audioDecoderInputBuffers) {
        boolean audioInputDone = false;
        final int TIMEOUT_USEC = 0;
        // A zero timeout returns at once; with no free input buffer nothing is queued and false is
        // returned.
        int inputBufIndex = audioDecoder.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = audioDecoderInputBuffers[inputBufIndex];
            int chunkSize = extractor.readSampleData(inputBuf, 0);
            long presentationTimeUs = 0;

            // A negative size means no more samples; an empty buffer flagged as end of stream is
            // queued instead.
            if (chunkSize < 0) {
                audioInputDone = true;
                chunkSize = 0;
            } else {
                presentationTimeUs = extractor.getSampleTime();
            }

            int sampleFlags = audioInputDone ?
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;

            audioDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, sampleFlags);
        }
        return (audioInputDone);
    }

    private boolean outputVideo(MediaCodec videoDecoder, SpeedControlCallback frameCallback, MediaExtractor extractor) {
        boolean outputDone = false;
        final int TIMEOUT_USEC = 0;
        // Does not block; INFO_TRY_AGAIN_LATER means no frame is ready on this pass.
        int decoderStatus = videoDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);

        if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // not important for us, since we're using Surface
            videoDecoder.getOutputFormat();
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
        } else if (decoderStatus < 0) {
            // Any other negative status is unexpected; on the decode thread it reaches the
            // uncaught exception handler set in load.
            throw new RuntimeException(
                    "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
        } else { // decoderStatus >= 0
            // Output ends at the decoder's end-of-stream flag, or when reverse playback reaches a
            // frame with timestamp 0.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                    || // Either an end of stream type flag
                    (mBufferInfo.presentationTimeUs == 0 && mPlaybackSpeedMultiplier < 0)) { // or playing backwards and there are no more frames
                Log.i(TAG, "END OF STREAM");
                outputDone = true;
            }

            // Empty buffers are released without drawing anything to the surface.
            boolean doRender = (mBufferInfo.size != 0);
            // Read the volatile multiplier once
            double speedMultiplier = mPlaybackSpeedMultiplier;

            if (doRender && frameCallback != null && speedMultiplier != 0) {
                // In reverse, pacing uses the extractor's current sample time instead of the
                // decoded frame's timestamp.
                long timestamp = speedMultiplier < 0 ? extractor.getSampleTime() : mBufferInfo.presentationTimeUs;

                frameCallback.preRender(timestamp, speedMultiplier);
            }

            // Rendering a frame clears the pending flag, which lets a deferred local seek proceed
            // and lets the paused loop idle.
            mFirstFrameRenderIsPending = !doRender;
            videoDecoder.releaseOutputBuffer(decoderStatus, doRender);

            // The first dequeued output buffer marks the player as prepared, which in turn enables
            // the seek loop in doExtract.
            if (!mPrepared) {
                onPrepared();
            }
        }

        return outputDone;
    }


    /**
     * Returns true when the extractor has already supplied all input data.
     */
    private boolean extractVideo(MediaExtractor extractor, MediaCodec videoDecoder, ByteBuffer[] videoDecoderInputBuffers) {
        boolean inputDone = false;
        final int TIMEOUT_USEC = 0;

        // Read a buffer and pump into codec, if an input buffer is available right now.
        int inputBufIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufIndex >= 0) {
            ByteBuffer inputBuf = videoDecoderInputBuffers[inputBufIndex];
            // Read the sample data into the ByteBuffer. This neither respects nor
            // updates inputBuf's position, limit, etc.
            int chunkSize = extractor.readSampleData(inputBuf, 0);
            if (chunkSize < 0) {
                inputDone = true;
                chunkSize = 0;
                // The end-of-stream buffer carries no data and timestamp 0.
                videoDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Log.d(TAG, "sent input EOS");
            } else {
                long presentationTimeUs = extractor.getSampleTime();
                // Position follows the input side, so it can run ahead of the frame on screen by
                // however many samples the decoder holds.
                mCurrentPosition = (int) (presentationTimeUs / 1000);
                // A sample at or past the duration is sent as the last one and the position wraps
                // to 0; with a 10000 ms duration, a sample at 10000 ms ends the stream.
                if (mCurrentPosition < mVideoDuration) {
                    videoDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0);
                } else {
                    videoDecoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    mCurrentPosition = 0;
                    inputDone = true;
                }

                // At speed 0 none of these branches runs, so the extractor stays on this sample
                // and it is read again on the next pass.
                if (0 < mPlaybackSpeedMultiplier
                        && mPlaybackSpeedMultiplier <= MAX_MULTIPLIER_ALL_FRAMES_DISPLAYED) {
                    extractor.advance();
                } else if (mPlaybackSpeedMultiplier > MAX_MULTIPLIER_ALL_FRAMES_DISPLAYED) {
                    // Skips at least 100 ms forward, then to the next keyframe; a sample at
                    // 2,000,000 us moves to the first keyframe at or after 2,100,000 us.
                    extractor.seekTo(presentationTimeUs + KEYFRAMES_MIN_DIFFERENCE_US, MediaExtractor.SEEK_TO_NEXT_SYNC);
                } else if (mPlaybackSpeedMultiplier < 0) {
                    // Moves at least 100 ms back, then to the previous keyframe; a sample at
                    // 2,000,000 us moves to the keyframe at or before 1,900,000 us.
                    extractor.seekTo(presentationTimeUs - KEYFRAMES_MIN_DIFFERENCE_US, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
            }
        }

        return inputDone;
    }

    private void onPrepared() {
        // Set before notifying, so the listeners already see isPlaying and seeking working in the
        // prepared state.
        mPrepared = true;
        for (Listener l : listeners) {
            l.onPrepared(getVideoWidth(), getVideoHeight());
        }
    }

    private void onError(Throwable e) {
        // Rethrow if no listeners are present to handle the error
        if (listeners.isEmpty()) {
            // With no listener, the error is rethrown wrapped in a RuntimeException instead of
            // being ignored.
            throw new RuntimeException(e);
        }

        for (Listener l : listeners) {
            l.onError(e);
        }
    }


    private void onCompletion() {
        // Resetting the speed makes isPlaying false and sends the decode loop into its idle
        // branch.
        mPlaybackSpeedMultiplier = 0;
        for (Listener l : listeners) {
            l.onCompletion();
        }
    }

    private void onBufferUpdate(int bufferEnd) {
        for (Listener l : listeners) {
            l.onBufferUpdate(bufferEnd);
        }
    }

    private void onBufferedSeekStop() {
        for (Listener l : listeners) {
            l.onBufferedSeekStop();
        }
    }

    private void onBufferedSeekStart() {
        for (Listener l : listeners) {
            l.onBufferedSeekStart();
        }
    }

    public void setListener(Listener listener) {
        // Can be called before load; listeners added later only receive events raised after they
        // were added.
        listeners.add(listener);
    }
}
