/*
 * Joins several video files through the shared media composer: it first makes sure each one has an
 * audio track, then chooses one target video format and one target audio format for all of them.
 * prepare() walks the sources in order. A source with no sound track is rewritten in place with a
 * silent AAC track cut to its length, and only then is its path added to the composer. After all
 * sources are added, setupVideoFormat and setupAudioFormat read each source's format and set the
 * targets, creating a resampler when sample rates or channel counts differ.
 */
package com.tallefen.engine.transcode;

import android.content.Context;
import android.net.Uri;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.tallefen.engine.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;

public class MediaJoinObservable extends TranscodeObservable {

    private ArrayList<String> mSources = new ArrayList<>();

    public MediaJoinObservable(Context context) {
        super(context);
        mResponseType = TranscodeResponse.ResponseType.JOIN;
    }

    /**
     * Replaces the list rather than appending to it, and keeps a reference to the caller's list,
     * so later changes to that list are seen by prepare.
     */
    public MediaJoinObservable addDataSources(ArrayList<String> src) {
        mSources = src;
        return this;
    }

    @Override
    protected void prepare() throws IOException {
        // Each path is parsed as a URI for mp4parser but handed to the composer unchanged.
        for (String dataSource : mSources) {
            Movie movieSource = MovieCreator.build(Uri.parse(dataSource).getPath());
            // restoreAudio must finish before addSourceFile, since it rewrites the file on disk
            // that the composer will then read.
            if (!containsAudio(movieSource)) {
                // The silence resource is copied to the cache again for every source without
                // audio, overwriting the same file each time.
                String filePath = prepareDefaultAudio();
                restoreAudio(dataSource, filePath);
            }
            mMediaComposer.addSourceFile(dataSource);
        }
        
        setupVideoFormat();
        setupAudioFormat();
    }

    /**
     * Takes the largest width and the largest height over the non-title sources, which may come
     * from different files. If every source is a title, both stay 0 and mDefaultVideo is used
     * unchanged.
     */
    private void setupVideoFormat() throws IOException {
        int maxHeight = 0;
        int width = 0;
        VideoFormatAndroid videoFormatTarget = mDefaultVideo;
        VideoFormatAndroid videoFormat;

        for (String dataSource : mSources) {
            if (!isTitleVideo(dataSource)) {
                videoFormat = getVideoFormat(dataSource);
                if (videoFormat.getVideoFrameSize().height() > maxHeight) {
                    maxHeight = videoFormat.getVideoFrameSize().height();
                }
                if (videoFormat.getVideoFrameSize().width() > width) {
                    width = videoFormat.getVideoFrameSize().width();
                }
            }
        }

        if ((width != 0) && (maxHeight != 0)) {
            if (mRequest.isSpherical()) {
                videoFormatTarget = updateVideoFrameSize(mDefaultVideo, width, maxHeight);
            } else {
                // Non-spherical output keeps the default aspect ratio: the width follows from the
                // largest height, and if either side would exceed the default, the default size is
                // used. Were the defaults 1280 by 720, a largest height of 480 gives 480*1280/720
                // = 853 and an 853x480 target, while 1080 gives 1280x720.
                int newWidth = maxHeight * DEFAULT_VIDEO_WIDTH / DEFAULT_VIDEO_HEIGHT;
                int newHeight;
                if (newWidth > DEFAULT_VIDEO_WIDTH || maxHeight > DEFAULT_VIDEO_HEIGHT) {
                    newWidth = DEFAULT_VIDEO_WIDTH;
                    newHeight = DEFAULT_VIDEO_HEIGHT;
                } else {
                    newHeight = maxHeight;
                }

                videoFormatTarget = updateVideoFrameSize(mDefaultVideo, newWidth, newHeight);
            }
        }
        mMediaComposer.setTargetVideoFormat(videoFormatTarget);
    }

    /**
     * Builds a new format of the given size and copies the frame rate, bit rate and I-frame
     * interval over from the template.
     */
    private VideoFormatAndroid updateVideoFrameSize(VideoFormatAndroid videoFormat, int width, int height) {
        VideoFormatAndroid resizedVideoFormat = new VideoFormatAndroid(
                videoFormat.getMimeType(),
                width,
                height);
        resizedVideoFormat.setVideoFrameRate(videoFormat.getVideoFrameRate());
        resizedVideoFormat.setVideoBitRateInKBytes(videoFormat.getVideoBitRateInKBytes());
        resizedVideoFormat.setVideoIFrameInterval(videoFormat.getVideoIFrameInterval());

        return resizedVideoFormat;
    }

    /**
     * The target format is the non-title source with the highest sample rate, and the channel
     * count is the highest across all sources, titles included. Resampling is switched on when two
     * consecutive sources differ in sample rate, or when any source has more than one channel. For
     * example, sources at 44100 Hz mono and 48000 Hz stereo give the 48000 Hz format, set to 2
     * channels, with a resampler.
     */
    private void setupAudioFormat() throws IOException {
        int rate = 0;
        int audioChannelCount = 1; //MONO
        int prevAudioSampleRate = 0;
        boolean needResample = false;

        AudioFormatAndroid audioFormatTarget = mDefaultAudio;
        AudioFormatAndroid audioFormat;
        for (String dataSource : mSources) {
            audioFormat = getAudioFormat(dataSource);

            final int currentAudioSampleRate = audioFormat.getAudioSampleRateInHz();
            // prevAudioSampleRate starts at 0, so the first source never sets needResample here;
            // only neighbours in list order are compared.
            if (prevAudioSampleRate != 0 && currentAudioSampleRate != prevAudioSampleRate) {
                needResample = true;
            }
            prevAudioSampleRate = currentAudioSampleRate;

            if (!isTitleVideo(dataSource)) {
                if (audioFormat.getAudioSampleRateInHz() > rate) {
                    rate = audioFormat.getAudioSampleRateInHz();
                    audioFormatTarget = audioFormat;
                }
            }

            if (audioFormat.getAudioChannelCount() > audioChannelCount) {
                audioChannelCount = audioFormat.getAudioChannelCount();
                needResample = true;
            }

        }

        if (needResample) {
            // The channel count is written onto the chosen format object itself, which is
            // mDefaultAudio when every source is a title.
            audioFormatTarget.setAudioChannelCount(audioChannelCount);
            mMediaComposer.createResampler(audioFormatTarget);
        }

        mMediaComposer.setTargetAudioFormat(audioFormatTarget);
    }
    
    private boolean isTitleVideo(String videoPath) {
        // Title clips are recognised by path alone; a null path, or one without "/Title/", counts
        // as ordinary footage.
        return (videoPath != null && videoPath.contains("/Title/"));
    }

    private boolean containsAudio(Movie movie) {
        for (Track track : movie.getTracks()) {
            // "soun" is the ISO base media handler type for sound tracks, so a file holding only
            // other track types counts as silent.
            if ("soun".equals(track.getHandler())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Copies the raw silence resource in 1024-byte chunks to silence.aac in the cache directory
     * and returns that path; restoreAudio then parses the file as raw AAC.
     */
    private String prepareDefaultAudio() throws IOException {
        InputStream inputStream = mContext.getResources().openRawResource(R.raw.silence);
        String filePath = mContext.getCacheDir() + "/silence.aac";
        FileOutputStream fileOutputStream = new FileOutputStream(filePath);
        byte[] buff = new byte[1024];
        int read;

        while ((read = inputStream.read(buff)) > 0) {
            fileOutputStream.write(buff, 0, read);
        }

        fileOutputStream.close();
        inputStream.close();

        return filePath;
    }
    
    /**
     * Rewrites the video file so that it holds its first track plus the given AAC audio, cut to
     * the video's length. The file is first copied to a temp file, because writing the new MP4
     * opens the original for output and truncates it, while the track data is still read from the
     * copy.
     */
    public void restoreAudio(String inputVideoPath, String inputAudioPath) throws IOException {
        File origin = new File(inputVideoPath);

        File inputVideo = File.createTempFile("temp", "");
        copyFileUsingStream(origin, inputVideo);

        String videoPath = inputVideo.getAbsolutePath();

        Movie videoMovie = MovieCreator.build(videoPath);
        // Assumes the first track in the file is the video track.
        Track videoTrack = videoMovie.getTracks().get(0);
        videoTrack.getEdits().clear(); // its edit list is in the source's timescale, which the rewrite does not keep

        Track audioTrack = new AACTrackImpl(new FileDataSourceImpl(inputAudioPath));
        IsoFile isoFile = new IsoFile(videoPath);
        // The length comes from the movie header as duration divided by timescale; for example,
        // 300000 at a timescale of 30000 gives 10.0 seconds.
        double lengthInSeconds = (double)
                isoFile.getMovieBox().getMovieHeaderBox().getDuration() /
                isoFile.getMovieBox().getMovieHeaderBox().getTimescale();
        isoFile.close();

        double startTime = 0;
        double endTime = lengthInSeconds;

        boolean timeCorrected = false;
        if (audioTrack.getSyncSamples() != null && audioTrack.getSyncSamples().length > 0) {
            if (timeCorrected) {
                throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
            }
            // When the audio has sync samples, the cut start moves back to the sync sample at or
            // before 0, and the end moves forward to the first sync sample after the video's
            // length.
            startTime = correctTimeToSyncSample(audioTrack, startTime, false);
            endTime = correctTimeToSyncSample(audioTrack, endTime, true);
        }

        long currentSample = 0;
        double currentTime = 0;
        double lastTime = -1;
        long startSample = -1;
        long endSample = -1;

        // Walks the audio samples while keeping a running start time for each. startSample ends as
        // the last sample starting at or before startTime, and endSample as the last starting at
        // or before endTime. For AAC at 44100 Hz with 1024-sample frames, each frame lasts about
        // 0.0232 s, so for a 10 s video frame 430 (starting at 9.985 s) is the last in range. If
        // the audio is shorter than the video, endSample is its last sample.
        for (int j = 0; j < audioTrack.getSampleDurations().length; j++) {
            long delta = audioTrack.getSampleDurations()[j];
            if (currentTime > lastTime && currentTime <= startTime) {
                startSample = currentSample;
            }
            if (currentTime > lastTime && currentTime <= endTime) {
                endSample = currentSample;
            }
            lastTime = currentTime;
            currentTime += (double) delta / (double) audioTrack.getTrackMetaData().getTimescale();
            currentSample++;

        }

        CroppedTrack croppedAacTrack = new CroppedTrack(audioTrack, startSample, endSample);

        Movie movie = new Movie();
        movie.addTrack(videoTrack);
        movie.addTrack(croppedAacTrack);

        Container mp4file = new DefaultMp4Builder().build(movie);

        FileOutputStream fos = new FileOutputStream(origin);
        FileChannel fc = fos.getChannel();

        try {
            mp4file.writeContainer(fc);
        } catch (IOException e) {
            // The origin is already truncated, so it gets its content back from the copy.
            fc.close();
            copyFileUsingStream(inputVideo, origin);
            throw e;
        } finally {
            // On success and on failure alike, the channel is closed and the temp copy deleted.
            fc.close();
            inputVideo.delete();
        }
    }

    private void copyFileUsingStream(File source, File dest) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            if (is != null) {
                is.close();
            }

            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Records the start time of every sync sample, using currentSample + 1 because sync sample
     * numbers count from 1. It then returns the first of those times later than cutHere when next
     * is true, or the one before it when next is false. If the very first sync sample is already
     * later, false gives 0; if none is later, the last sync sample's time is returned. For
     * example, sync times 0, 2 and 4 with cutHere 3 give 4 or 2.
     */
    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        double previous = 0;

        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int j = 0; j < track.getSampleDurations().length; j++) {
            long delta = track.getSampleDurations()[j];

            if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
            }
            currentTime += (double) delta / (double) track.getTrackMetaData().getTimescale();
            currentSample++;

        }
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                if (next) {
                    return timeOfSyncSample;
                } else {
                    return previous;
                }
            }
            previous = timeOfSyncSample;
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

}
