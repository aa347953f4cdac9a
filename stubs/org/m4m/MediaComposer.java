// Stands in for Media for Mobile (org.m4m, no registry serves it). There is no GPU transcoder here:
// start() copies the sources' first video and audio tracks into the target with mp4parser, on a
// thread of its own. A segment of a source is cut at sync samples (from the one at or before its
// start to the one at or after its end); segments and sources follow each other in the order
// added. Target formats, the resampler and effects are kept as given; only the last effect's angle
// is applied, as the target's display rotation.
package org.m4m;

import android.util.Log;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.WrappingTrack;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.util.Matrix;
import com.intel.inde.mp.android.ResamplerJava;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.domain.Pair;
import org.m4m.domain.Resampler;

public class MediaComposer {
    private static final String TAG = MediaComposer.class.getName();
    private static final List<Pair<Long, Long>> WHOLE_FILE = Collections.singletonList(new Pair<>(0L, Long.MAX_VALUE));

    private final AndroidMediaObjectFactory mFactory;
    private final IProgressListener mListener;
    private final List<MediaFile> mSourceFiles = new ArrayList<>();
    private final List<IVideoEffect> mVideoEffects = new ArrayList<>();
    private String mTargetFile;
    private VideoFormatAndroid mTargetVideoFormat;
    private VideoFormatAndroid mTargetDecoderFormat;
    private AudioFormat mTargetAudioFormat;
    private Resampler mResampler;
    private Thread mThread;
    private volatile boolean mStopped;

    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener listener) {
        mFactory = factory;
        mListener = listener;
    }

    public void addSourceFile(String fileName) throws IOException {
        MediaFileInfo info = new MediaFileInfo(mFactory);
        info.setUri(new Uri(fileName));
        mSourceFiles.add(new MediaFile(info));
    }

    public List<MediaFile> getSourceFiles() {
        return mSourceFiles;
    }

    public void setTargetFile(String fileName) {
        mTargetFile = fileName;
    }

    public void setTargetVideoFormat(VideoFormatAndroid format) {
        mTargetVideoFormat = format;
    }

    public void setTargetDecoderFormat(VideoFormatAndroid format) {
        mTargetDecoderFormat = format;
    }

    public void setTargetAudioFormat(AudioFormat format) {
        mTargetAudioFormat = format;
    }

    public void addVideoEffect(IVideoEffect effect) {
        mVideoEffects.add(effect);
    }

    public Resampler createResampler(AudioFormat targetFormat) {
        mResampler = new ResamplerJava(targetFormat);
        return mResampler;
    }

    /**
     * Writes the target on a new thread: onMediaStart, onMediaProgress with the written fraction
     * (0 to 1, rising by tenths, few enough for an Rx observeOn queue of 16), then onMediaDone;
     * onError on a failure.
     */
    public void start() {
        if (mThread != null) {
            throw new IllegalStateException("MediaComposer already started");
        }
        if (mTargetFile == null || mSourceFiles.isEmpty()) {
            throw new IllegalStateException("MediaComposer needs a target file and a source file");
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                compose();
            }
        }, TAG);
        mThread.start();
    }

    /**
     * Stops a running job: writing ends, the partial target is deleted and onMediaStop follows.
     * Once the job is done this changes nothing.
     */
    public void stop() {
        mStopped = true;
    }

    private void compose() {
        List<Movie> sources = new ArrayList<>();
        File target = new File(mTargetFile);
        Exception failure = null;
        try {
            mListener.onMediaStart();
            if (mStopped) {
                throw new InterruptedIOException("MediaComposer stopped");
            }
            // The tracks are copied as they are, so the output keeps the sources' codec, size and
            // bit rate, and sources of differing formats fail to join; Media for Mobile re-encodes
            // to the target formats.
            Container container = new DefaultMp4Builder().build(buildMovie(sources));
            long size = 0;
            for (Box box : container.getBoxes()) {
                size += box.getSize();
            }
            FileOutputStream out = new FileOutputStream(target);
            try {
                container.writeContainer(new ProgressChannel(out.getChannel(), size));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            failure = e;
        } finally {
            closeAll(sources);
        }
        if (failure == null) {
            mListener.onMediaDone();
        } else if (mStopped) {
            target.delete();
            mListener.onMediaStop();
        } else {
            Log.e(TAG, "Composing " + mTargetFile + " failed", failure);
            mListener.onError(failure);
        }
    }

    private Movie buildMovie(List<Movie> sources) throws IOException {
        List<Track> videoPieces = new ArrayList<>();
        List<Track> audioPieces = new ArrayList<>();
        for (MediaFile file : mSourceFiles) {
            Movie source = MovieCreator.build(file.getPath());
            sources.add(source);
            Track video = firstTrack(source, "vide");
            Track audio = firstTrack(source, "soun");
            if (video == null) {
                throw new IOException("No video track in " + file.getPath());
            }
            if (audio == null && mSourceFiles.size() > 1) {
                throw new IOException("No audio track in " + file.getPath() + " to join");
            }
            // Whole tracks are cropped too: a cropped track drops the source's edit list, which
            // mp4parser would write wrongly at another movie timescale.
            for (Pair<Long, Long> segment : file.getSegments().isEmpty() ? WHOLE_FILE : file.getSegments()) {
                long startUs = syncSampleTimeUs(video, segment.left, false);
                long endUs = syncSampleTimeUs(video, segment.right, true);
                videoPieces.add(crop(video, startUs, endUs));
                if (audio != null) {
                    audioPieces.add(crop(audio, startUs, endUs));
                }
            }
        }
        Movie movie = new Movie();
        Track video = join(videoPieces);
        if (!mVideoEffects.isEmpty()) {
            Matrix rotation = rotation(mVideoEffects.get(mVideoEffects.size() - 1).getAngle());
            if (rotation != null) {
                video.getTrackMetaData().setMatrix(rotation);
            }
        }
        movie.addTrack(video);
        if (!audioPieces.isEmpty()) {
            movie.addTrack(join(audioPieces));
        }
        return movie;
    }

    private static Track firstTrack(Movie movie, String handler) {
        for (Track track : movie.getTracks()) {
            if (handler.equals(track.getHandler())) {
                return track;
            }
        }
        return null;
    }

    /**
     * Appends the pieces in order. They must share one format (a sample entry of the same type and
     * frame size or sample rate and channels, and the same decoder configuration); the first
     * piece's description is used for all, as their bit rate boxes may differ.
     */
    private static Track join(List<Track> pieces) throws IOException {
        if (pieces.size() == 1) {
            return pieces.get(0);
        }
        final SampleDescriptionBox description = pieces.get(0).getSampleDescriptionBox();
        Track[] tracks = new Track[pieces.size()];
        for (int i = 0; i < tracks.length; i++) {
            Track piece = pieces.get(i);
            if (!sameFormat(description.getSampleEntry(), piece.getSampleDescriptionBox().getSampleEntry())) {
                throw new IOException("Cannot join " + piece.getHandler() + " tracks of different formats: "
                        + description.getSampleEntry() + " and " + piece.getSampleDescriptionBox().getSampleEntry());
            }
            tracks[i] = new WrappingTrack(piece) {
                @Override
                public SampleDescriptionBox getSampleDescriptionBox() {
                    return description;
                }
            };
        }
        return new AppendTrack(tracks);
    }

    private static boolean sameFormat(SampleEntry first, SampleEntry other) throws IOException {
        if (!first.getType().equals(other.getType())) {
            return false;
        }
        if (first instanceof AudioSampleEntry && other instanceof AudioSampleEntry) {
            AudioSampleEntry a = (AudioSampleEntry) first;
            AudioSampleEntry b = (AudioSampleEntry) other;
            return a.getSampleRate() == b.getSampleRate() && a.getChannelCount() == b.getChannelCount();
        }
        if (first instanceof VisualSampleEntry && other instanceof VisualSampleEntry) {
            VisualSampleEntry a = (VisualSampleEntry) first;
            VisualSampleEntry b = (VisualSampleEntry) other;
            return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight()
                    && Arrays.equals(decoderConfig(a), decoderConfig(b));
        }
        return false;
    }

    /**
     * The bytes of the entry's codec configuration box (avcC, hvcC or another "...C" box).
     */
    private static byte[] decoderConfig(VisualSampleEntry entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Box box : entry.getBoxes()) {
            if (box.getType().endsWith("C")) {
                box.getBox(Channels.newChannel(bytes));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * The samples that start in [startUs, endUs).
     */
    private static Track crop(Track track, long startUs, long endUs) throws IOException {
        long from = firstSampleAt(track, startUs);
        long to = firstSampleAt(track, endUs);
        if (from >= to) {
            throw new IOException("No " + track.getHandler() + " samples between " + startUs + " and " + endUs + " us");
        }
        return new CroppedTrack(track, from, to);
    }

    private static long firstSampleAt(Track track, long timeUs) {
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long ticks = 0;
        for (int i = 0; i < durations.length; i++) {
            if (ticks * 1000000L / timescale >= timeUs) {
                return i;
            }
            ticks += durations[i];
        }
        return durations.length;
    }

    /**
     * The start time of the last sync sample at or before timeUs or, with next, of the first one
     * at or after it (the track's end when there is none). timeUs itself when every sample is a
     * sync sample.
     */
    private static long syncSampleTimeUs(Track track, long timeUs, boolean next) {
        long[] syncSamples = track.getSyncSamples();
        if (syncSamples == null || syncSamples.length == 0) {
            return timeUs;
        }
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        long ticks = 0;
        long previous = 0;
        for (int i = 0; i < durations.length; i++) {
            long sampleUs = ticks * 1000000L / timescale;
            // Sync sample numbers start at 1.
            if (Arrays.binarySearch(syncSamples, i + 1) >= 0) {
                if (sampleUs >= timeUs && (next || sampleUs == timeUs)) {
                    return sampleUs;
                }
                if (sampleUs > timeUs) {
                    return previous;
                }
                previous = sampleUs;
            }
            ticks += durations[i];
        }
        return next ? ticks * 1000000L / timescale : previous;
    }

    private static Matrix rotation(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 0:
                return Matrix.ROTATE_0;
            case 90:
                return Matrix.ROTATE_90;
            case 180:
                return Matrix.ROTATE_180;
            case 270:
                return Matrix.ROTATE_270;
            default:
                return null;
        }
    }

    private static void closeAll(List<Movie> movies) {
        for (Movie movie : movies) {
            for (Track track : movie.getTracks()) {
                try {
                    track.close();
                } catch (IOException e) {
                    Log.w(TAG, "Closing a source track failed", e);
                }
            }
        }
        movies.clear();
    }

    /**
     * Counts what is written to report progress, and ends the writing once stop() is called.
     */
    private final class ProgressChannel implements WritableByteChannel {
        private final FileChannel mChannel;
        private final long mSize;
        private long mWritten;
        private int mPercent = -1;

        ProgressChannel(FileChannel channel, long size) {
            mChannel = channel;
            mSize = Math.max(size, 1);
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            if (mStopped) {
                throw new InterruptedIOException("MediaComposer stopped");
            }
            int written = 0;
            while (src.hasRemaining()) {
                written += mChannel.write(src);
            }
            mWritten += written;
            int percent = (int) Math.min(10, mWritten * 10 / mSize) * 10;
            if (percent > mPercent) {
                mPercent = percent;
                mListener.onMediaProgress(percent / 100f);
            }
            return written;
        }

        @Override
        public boolean isOpen() {
            return mChannel.isOpen();
        }

        @Override
        public void close() throws IOException {
            mChannel.close();
        }
    }
}
