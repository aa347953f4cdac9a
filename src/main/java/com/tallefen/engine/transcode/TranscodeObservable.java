/*
 * Runs one media transcode as an RxJava OnSubscribe. setRequest derives the orientation, the
 * target frame size and default AVC/AAC formats from a TranscodeRequest, and must run before
 * subscription. call then builds a MediaComposer, resolves the source to a file path, and picks
 * video and audio formats from the source, or uses the defaults when there is no source. It then
 * lets a subclass add work in prepare and starts composing. The inner listener sends composer
 * progress as onNext of the same request; when composing finishes it may inject spherical
 * metadata, has the media scanner index the output and completes with the scanned Uri.
 */
package com.tallefen.engine.transcode;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.util.Log;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.tallefen.engine.mp4format.SphericalDataWriter;
import com.tallefen.engine.mp4format.SphericalVideoV1;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.StitchingUtil;
import com.tallefen.engine.utils.VideoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.m4m.IProgressListener;
import org.m4m.MediaComposer;
import org.m4m.MediaFileInfo;
import org.m4m.Uri;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;

import rx.Observable;
import rx.Subscriber;

public abstract class TranscodeObservable implements Observable.OnSubscribe<TranscodeRequest> {

    public static final int DEFAULT_VIDEO_WIDTH = 1920;
    public static final int DEFAULT_VIDEO_HEIGHT = 1080;
    public static final int DEFAULT_SPHERICAL_VIDEO_WIDTH = 3840;
    public static final int DEFAULT_SPHERICAL_VIDEO_HEIGHT = 2160;

    private static final String TAG = TranscodeObservable.class.getName();

    protected AndroidMediaObjectFactory mMediaFactory;
    protected TranscodeRequest mRequest;
    protected long mTrimStartTime;
    protected Context mContext;

    /**
     * setRequest copies this value onto the request's response, so a subclass's response type
     * reaches the response only if it is assigned before setRequest runs.
     */
    protected TranscodeResponse.ResponseType mResponseType = TranscodeResponse.ResponseType.UNDEFINED;
    /**
     * Starts at 1920x1080, or 3840x2160 for spherical or stitchable requests, swapped for 90/270
     * degrees; getVideoFormat replaces it with the source frame size when the source is not
     * stitchable.
     */
    int mTargetWidth = DEFAULT_VIDEO_WIDTH;
    int mTargetHeight = DEFAULT_VIDEO_HEIGHT;
    /**
     * Java's % keeps the sign, so a negative sum stays negative (-90 stays -90), which is why
     * checks use Math.abs; e.g. rotation 270 plus origin 180 gives 450 % 360 = 90, a portrait
     * swap.
     */
    int mOrientation;
    protected AudioFormatAndroid mDefaultAudio;
    protected VideoFormatAndroid mDefaultVideo;
    /**
     * Computed once in setRequest; selects the spherical frame size, AVC output with an HEVC
     * decoder format, and yaw/pitch/roll in the injected metadata.
     */
    private boolean mIsStitchable;

    protected MediaComposer mMediaComposer;
    /**
     * Set only when a raw resource was copied to a temporary file, telling the listener to delete
     * that file afterwards.
     */
    protected boolean mSourceCorrected;

    public TranscodeObservable(Context appContext) {
        mMediaFactory = new AndroidMediaObjectFactory(appContext);
        mContext = appContext;
    }

    public TranscodeObservable setRequest(TranscodeRequest request) {
        mRequest = request;
        // The stitch check resolves the source path, so a raw resource is copied and a content Uri
        // rewritten in the request already here, before call.
        mIsStitchable = (mRequest.getSource() != null) && isStitchable();

        mOrientation = (request.getRotation() + request.getOriginRotation()) % 360;
        mTargetWidth = (mRequest.isSpherical() || mIsStitchable) ? DEFAULT_SPHERICAL_VIDEO_WIDTH : DEFAULT_VIDEO_WIDTH;
        mTargetHeight = (mRequest.isSpherical() || mIsStitchable) ? DEFAULT_SPHERICAL_VIDEO_HEIGHT : DEFAULT_VIDEO_HEIGHT;

        // Portrait orientations swap the defaults, e.g. 1920x1080 becomes 1080x1920.
        if (Math.abs(mOrientation) == 90 || Math.abs(mOrientation) == 270) {
            int temp = mTargetWidth;
            mTargetWidth = mTargetHeight;
            mTargetHeight = temp;
        }

        mDefaultVideo = new VideoFormatAndroid(MediaFormat.MIMETYPE_VIDEO_AVC, mTargetWidth, mTargetHeight);
        // These defaults are used as they are only when there is no source; with a source,
        // getVideoFormat falls back to this frame rate and bitrate only when the source's values
        // cannot be read.
        mDefaultVideo.setVideoBitRateInKBytes(40960);
        mDefaultVideo.setVideoFrameRate(30);
        mDefaultVideo.setVideoIFrameInterval(1);

        // Also returned unchanged when the source has no audio track, and supplies the fallback
        // bitrate and profile.
        mDefaultAudio = new AudioFormatAndroid(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        mDefaultAudio.setAudioBitrateInBytes(1024 * 128);
        mDefaultAudio.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLTP);
        mRequest.getResponse().setResponseType(mResponseType);
        return this;
    }

    public TranscodeRequest getRequest() {
        return mRequest;
    }

    @Override
    public void call(Subscriber<? super TranscodeRequest> subscriber) {
        try {
            mTrimStartTime = System.currentTimeMillis();


            // The listener is bound to this subscriber, so each subscription gets its own composer
            // and callbacks.
            mMediaComposer = new MediaComposer(mMediaFactory,
                    new MediaComposerListener(subscriber));


            if (mRequest.getSource() != null) {
                String sourcePath = correctSourcePathIfRequired();
                mMediaComposer.addSourceFile(sourcePath);

                // A stitchable source is encoded as AVC while HEVC is set as the decoder format;
                // otherwise the source's own mime type is kept.
                mMediaComposer.setTargetVideoFormat(getVideoFormat(sourcePath, mIsStitchable ? MediaFormat.MIMETYPE_VIDEO_AVC : null));
                if (mIsStitchable)
                    mMediaComposer.setTargetDecoderFormat(getVideoFormat(sourcePath, MediaFormat.MIMETYPE_VIDEO_HEVC));
                mMediaComposer.setTargetAudioFormat(getAudioFormat(sourcePath));


            } else {
                mMediaComposer.setTargetVideoFormat(mDefaultVideo);
                mMediaComposer.setTargetAudioFormat(mDefaultAudio);

            }

            // The target is set before prepare so a subclass sees a fully configured composer.
            mMediaComposer.setTargetFile(mRequest.getTarget().getAbsolutePath());

            prepare();

            mMediaComposer.start();

        } catch (IOException e) {
            // Only IOExceptions from setup arrive here; the partly written target is removed
            // before the error is reported.
            File target = mRequest.getTarget();
            if (target.exists()) {
                target.delete();
            }
            subscriber.onError(e);
        }

    }

    /**
     * Any IOException while reading the source format is logged and treated as not stitchable.
     */
    protected boolean isStitchable() {
        boolean stitchable = false;
        try {
            stitchable = StitchingUtil.canStitch(getMediaFileInfo(correctSourcePathIfRequired()));
        } catch (IOException e) {
            Log.e(TAG, "Can't get format", e);
        }
        return stitchable;
    }

    protected abstract void prepare() throws IOException;

    protected VideoFormatAndroid getVideoFormat(String sourcePath) throws IOException {
        return getVideoFormat(sourcePath, null);
    }

    /**
     * Non-stitchable sources take their target size from the source frame, swapped for 90/270
     * degrees; stitchable ones keep the spherical size from setRequest. Frame rate and bitrate
     * come from the source when readable, else from fallbacks.
     */
    protected VideoFormatAndroid getVideoFormat(String sourcePath, String forceMimeType) throws IOException {
        int originWidth;
        int originHeight;
        MediaFileInfo origin = getMediaFileInfo(sourcePath);
        VideoFormatAndroid videoOrigin = ((VideoFormatAndroid) origin.getVideoFormat());
        originWidth = videoOrigin.getVideoFrameSize().width();
        originHeight = videoOrigin.getVideoFrameSize().height();
        // This overwrites the shared target size fields, so later calls build their formats on the
        // source-derived size.
        if (!mIsStitchable) {
            if (Math.abs(mOrientation) == 90 || Math.abs(mOrientation) == 270) {
                mTargetWidth = originHeight;
                mTargetHeight = originWidth;
            } else {
                mTargetWidth = originWidth;
                mTargetHeight = originHeight;
            }
        }
        VideoFormatAndroid video = new VideoFormatAndroid(forceMimeType == null ? videoOrigin.getMimeType() : forceMimeType, mTargetWidth, mTargetHeight);
        // Reading the frame rate can throw a RuntimeException when the source does not report it;
        // the rate is then measured from the MP4 samples, with the default as last resort.
        int frameRate = mDefaultVideo.getVideoFrameRate();
        try {
            frameRate = videoOrigin.getVideoFrameRate();
        } catch (RuntimeException e) {
            frameRate = calcFrameRate(sourcePath, frameRate);
        }
        video.setVideoFrameRate(frameRate);
        int bitrate = mDefaultVideo.getVideoBitRateInKBytes();
        try {
            bitrate = videoOrigin.getVideoBitRateInKBytes();
        } catch (RuntimeException e) {
            // The same pattern applies to bitrate, with VideoHelper estimating it from the file
            // and falling back to the default.
            bitrate = VideoHelper.getBitrate(sourcePath, false, bitrate);
        }
        video.setVideoBitRateInKBytes(bitrate);
        video.setVideoIFrameInterval(1);

        return video;
    }

    /**
     * Returns the shared mDefaultAudio instance itself, not a copy, when the source has no audio
     * track.
     */
    protected AudioFormatAndroid getAudioFormat(String sourcePath) throws IOException {
        AudioFormatAndroid audio = mDefaultAudio;
        MediaFileInfo origin = getMediaFileInfo(sourcePath);
        AudioFormatAndroid audioOrigin = ((AudioFormatAndroid) origin.getAudioFormat());

        if (audioOrigin != null) {
            audio = new AudioFormatAndroid(audioOrigin.getMimeType(), audioOrigin.getAudioSampleRateInHz(), audioOrigin.getAudioChannelCount());
            try {
                audio.setAudioBitrateInBytes(audioOrigin.getAudioBitrateInBytes());
            } catch (RuntimeException e) {
                audio.setAudioBitrateInBytes(mDefaultAudio.getAudioBitrateInBytes());
            }
            try {
                audio.setAudioProfile(audioOrigin.getAudioProfile());
            } catch (RuntimeException e) {
                audio.setAudioProfile(mDefaultAudio.getAudioProfile());
            }
        }
        return audio;
    }

    /**
     * A new MediaFileInfo is created on each call; none is cached.
     */
    private MediaFileInfo getMediaFileInfo(String sourcePath) throws IOException {
        MediaFileInfo origin = new MediaFileInfo(mMediaFactory);
        origin.setUri(new Uri(sourcePath));
        return origin;
    }

    private String correctSourcePathIfRequired() throws IOException {
        android.net.Uri source = mRequest.getSource();
        String scheme = source.getScheme();
        if (FileHelper.isRemoteUri(source)) {
            return FileHelper.getPath(mContext, source);
        } else if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            // Raw resources are copied to a temporary file next to the target
            Integer resourceId = Integer.valueOf(source.getLastPathSegment());
            // The resource id is parsed from the Uri's last path segment, which must be numeric.
            InputStream inputStream = mContext.getResources().openRawResource(resourceId);
            String tempPath = mRequest.getTarget().getPath() + "_temp";
            FileOutputStream copy = new FileOutputStream(tempPath);
            byte[] buff = new byte[1024];
            int read = 0;
            // read returns -1 at end of stream, ending the loop; data is copied in 1 KB chunks.
            while ((read = inputStream.read(buff)) > 0) {
                copy.write(buff, 0, read);
            }
            copy.close();
            inputStream.close();
            mRequest.setSource(android.net.Uri.parse(tempPath));
            mSourceCorrected = true;
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            mRequest.setSource(android.net.Uri.parse(FileHelper.getPath(mContext, source)));
        }
        return "file://" + mRequest.getSource().getPath();
    }

    /**
     * Uses the first track whose handler is "vide"; the frame rate is timescale divided by the
     * mean sample duration. E.g. timescale 30000 and 300 samples totalling 300300 give 1001 per
     * sample and round(29.97) = 30. Returns defaultValue when there is no video track or on
     * IOException.
     */
    private int calcFrameRate(String source, int defaultValue) {
        try {
            Movie m = MovieCreator.build(source.replaceFirst("^file://", ""));
            Track video = null;
            for (Track track : m.getTracks()) {
                if ("vide".equals(track.getHandler())) {
                    video = track;
                    break;
                }
            }
            if (video == null) {
                return defaultValue;
            }
            long duration = 0;
            for (long delta : video.getSampleDurations()) {
                duration += delta;
            }
            // Integer division truncates the mean duration before the rate is computed.
            long framePerSample = duration / video.getSamples().size();
            defaultValue = Math.round((float) video.getTrackMetaData().getTimescale() / framePerSample);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Clearing the field makes repeated calls from several callbacks stop the composer at most
     * once.
     */
    private void stopComposer() {
        if (mMediaComposer != null) {
            mMediaComposer.stop();
            mMediaComposer = null;
        }
    }

    /**
     * Passes composer callbacks on to the subscriber and also acts as the media scanner client for
     * the finished file.
     */
    private final class MediaComposerListener implements IProgressListener, MediaScannerConnection.MediaScannerConnectionClient {

        private Subscriber<? super TranscodeRequest> mSubscriber;
        private MediaScannerConnection mConnection;

        public MediaComposerListener(Subscriber<? super TranscodeRequest> subscriber) {
            mSubscriber = subscriber;
        }

        @Override
        public void onMediaStart() {
            // Checking for unsubscription at start and on each progress tick is how cancellation
            // reaches the composer.
            if (mSubscriber.isUnsubscribed()) {
                stopComposer();
            } else {
                mSubscriber.onStart();
            }
        }

        @Override
        public void onMediaProgress(float progress) {
            if (mSubscriber.isUnsubscribed()) {
                stopComposer();
            } else {
                mRequest.getResponse().setProgress(progress);
                mSubscriber.onNext(mRequest);
            }
        }

        @Override
        public void onMediaPause() {

        }

        @Override
        public void onMediaStop() {

        }

        @Override
        public void onMediaDone() {
            // Stops the composer and deletes any temporary source copy. It then works only while
            // someone is still subscribed, so a cancelled job gets neither metadata nor a scan.
            stopComposer();
            if (mSourceCorrected) {
                File temp = new File(mRequest.getSource().getPath());
                temp.delete();
            }
            if (!mSubscriber.isUnsubscribed()) {
                if (mRequest.isSpherical() || mIsStitchable) {
                    SphericalDataWriter injector = new SphericalDataWriter();
                    // Stitchable output uses the request's view angles; plain spherical output
                    // starts at heading, pitch and roll zero.
                    int heading = mIsStitchable ? mRequest.getYaw() : 0;
                    int pitch = mIsStitchable ? mRequest.getPitch() : 0;
                    int roll = mIsStitchable ? mRequest.getRoll() : 0;
                    SphericalVideoV1 metadata = new SphericalVideoV1()
                            .setInitialViewHeadingDegrees(heading)
                            .setInitialPitchDegrees(pitch)
                            .setInitialViewRollDegrees(roll);
                    try {
                        injector.write(mRequest.getTarget().getAbsolutePath(), metadata);
                    } catch (Exception e) {
                        onError(e);
                    }

                }
                // Any earlier scanner connection is closed before a new one is opened.
                if(mConnection != null && mConnection.isConnected()) {
                    mConnection.disconnect();
                }
                // Completion is deferred until the scanner reports back in onScanCompleted.
                mConnection = new MediaScannerConnection(mContext, this);
                mConnection.connect();

            }

        }

        @Override
        public void onError(Exception exception) {
            // Removes both the temporary source copy and the partial target before passing the
            // error to the subscriber.
            stopComposer();
            if (mSourceCorrected) {
                File temp = new File(mRequest.getSource().getPath());
                if (temp.exists()) {
                    temp.delete();
                }
            }
            File target = mRequest.getTarget();
            if (target.exists()) {
                target.delete();
            }
            mSubscriber.onError(exception);

        }

        @Override
        public void onMediaScannerConnected() {
            // A null mime type lets the scanner infer the file type.
            mConnection.scanFile(mRequest.getTarget().getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, android.net.Uri uri) {
            // The scanned media Uri becomes the response result; onCompleted is sent only if still
            // subscribed.
            mConnection.disconnect();
            if (!mSubscriber.isUnsubscribed()) {
                mRequest.getResponse().setResult(uri);
                mSubscriber.onCompleted();
            }
        }
    }


}
