// Stands in for Media for Mobile (org.m4m, no registry serves it): reads a file's first video and
// first audio track format with mp4parser (mime type, frame size, frame rate, bit rate, sample
// rate, channel count, duration).
package org.m4m;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.SampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.domain.MediaFormat;

public class MediaFileInfo {
    private static final String FILE_SCHEME = "file://";

    private String mPath;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;

    /**
     * The factory argument is ignored in this stub, unlike Media for Mobile, whose MediaFileInfo
     * keeps it and opens the media source through it.
     */
    public MediaFileInfo(AndroidMediaObjectFactory factory) {
    }

    public void setUri(Uri uri) throws IOException {
        String path = uri.getString();
        mPath = path.startsWith(FILE_SCHEME) ? path.substring(FILE_SCHEME.length()) : path;
        mVideoFormat = null;
        mAudioFormat = null;
        // Only a local file path is read here; Media for Mobile opens the Uri through the
        // platform's MediaExtractor, so other locations it can open, such as content URIs, fail in
        // this stub with FileNotFoundException.
        if (!new File(mPath).isFile()) {
            throw new FileNotFoundException(mPath);
        }
        IsoFile isoFile = new IsoFile(mPath);
        try {
            // Only MP4 containers are read in this stub, whereas MediaExtractor also reads other
            // containers such as WebM.
            if (isoFile.getMovieBox() == null) {
                throw new IOException("Not an MP4 file: " + mPath);
            }
            for (TrackBox track : isoFile.getMovieBox().getBoxes(TrackBox.class)) {
                String handler = track.getMediaBox().getHandlerBox().getHandlerType();
                SampleEntry entry = track.getSampleTableBox().getSampleDescriptionBox().getSampleEntry();
                if (mVideoFormat == null && "vide".equals(handler) && entry instanceof VisualSampleEntry) {
                    VisualSampleEntry visual = (VisualSampleEntry) entry;
                    android.media.MediaFormat format = android.media.MediaFormat.createVideoFormat(
                            mimeType("video/", entry.getType()), visual.getWidth(), visual.getHeight());
                    setRates(format, track, true);
                    mVideoFormat = new VideoFormatAndroid(format);
                } else if (mAudioFormat == null && "soun".equals(handler) && entry instanceof AudioSampleEntry) {
                    AudioSampleEntry audio = (AudioSampleEntry) entry;
                    android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat(
                            mimeType("audio/", entry.getType()), (int) audio.getSampleRate(), audio.getChannelCount());
                    setRates(format, track, false);
                    mAudioFormat = new AudioFormatAndroid(format);
                }
            }
        } finally {
            isoFile.close();
        }
    }

    /**
     * The first video track's format (a VideoFormatAndroid), or null when the file has none.
     */
    public MediaFormat getVideoFormat() {
        return mVideoFormat;
    }

    /**
     * The first audio track's format (an AudioFormatAndroid), or null when the file has none.
     */
    public MediaFormat getAudioFormat() {
        return mAudioFormat;
    }

    String getPath() {
        return mPath;
    }

    /**
     * Duration, bit rate (bits per second) and, for video, the frame rate, from the track's sample
     * table. An empty track gets only its duration.
     */
    private static void setRates(android.media.MediaFormat format, TrackBox track, boolean video) {
        MediaHeaderBox header = track.getMediaBox().getMediaHeaderBox();
        long timescale = header.getTimescale();
        long duration = header.getDuration();
        format.setLong(android.media.MediaFormat.KEY_DURATION, duration * 1000000L / timescale);

        SampleSizeBox sizes = track.getSampleTableBox().getSampleSizeBox();
        if (duration <= 0 || sizes == null || sizes.getSampleCount() == 0) {
            return;
        }
        long bytes = 0;
        if (sizes.getSampleSize() > 0) {
            bytes = sizes.getSampleSize() * sizes.getSampleCount();
        } else {
            for (long size : sizes.getSampleSizes()) {
                bytes += size;
            }
        }
        format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, (int) (bytes * 8 * timescale / duration));
        if (video) {
            format.setInteger(android.media.MediaFormat.KEY_FRAME_RATE,
                    Math.round((float) sizes.getSampleCount() * timescale / duration));
        }
    }

    private static String mimeType(String kind, String fourcc) {
        switch (fourcc) {
            case "avc1":
            case "avc3":
                return android.media.MediaFormat.MIMETYPE_VIDEO_AVC;
            case "hvc1":
            case "hev1":
                return android.media.MediaFormat.MIMETYPE_VIDEO_HEVC;
            case "mp4v":
                return android.media.MediaFormat.MIMETYPE_VIDEO_MPEG4;
            case "mp4a":
                return android.media.MediaFormat.MIMETYPE_AUDIO_AAC;
            case "samr":
                return android.media.MediaFormat.MIMETYPE_AUDIO_AMR_NB;
            case "sawb":
                return android.media.MediaFormat.MIMETYPE_AUDIO_AMR_WB;
            default:
                return kind + fourcc;
        }
    }
}
