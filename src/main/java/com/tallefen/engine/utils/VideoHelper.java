/*
 * Reads facts about a video: bitrate, rotation, duration, resolution, track count and a frame,
 * using MediaMetadataRetriever and MediaExtractor. It also uses mp4parser to search for a
 * spherical marker box. Most readers open the source through getMetadataRetriever, read one value
 * and release the retriever. On failure they return a default of defaultValue, 0, -1, null, false
 * or a zero size, and some report the error to the caller's ErrorHandler.
 */
package com.tallefen.engine.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserBox;
import com.googlecode.mp4parser.util.UUIDConverter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class VideoHelper {

    /**
     * isSpherical compares this with each UserBox type found in the movie box.
     */
    public static final UUID SPHERICAL_UUID = UUID.fromString("ffcc8263-f855-4a93-8814-587a02521fdd");

    /**
     * Returns the metadata bitrate divided by 1024, so 2,048,000 gives 2000. Returns defaultValue
     * when the source cannot be opened or has no bitrate, and reports nothing.
     */
    public static int getBitrate(String sourcePath, boolean isRemote, int defaultValue) {
        try {
            MediaMetadataRetriever metadataRetriever = getMetadataRetriever(sourcePath, isRemote);
            String bitrateStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

            metadataRetriever.release();

            if(!TextUtils.isEmpty(bitrateStr)) {
                int bitrate = Integer.parseInt(bitrateStr);
                bitrate /= 1024;
                return bitrate;
            }
        }
        catch(MetadataRetrieverException | IOException e) {
            //Ignore this.
        }

        return defaultValue;
    }

    /**
     * Returns the stored rotation in degrees, such as 90. Returns 0 when it is missing or on any
     * error, and errors go to errorHandler.
     */
    public static int getRotation(String sourcePath, ErrorHandler errorHandler) {
        try {
            MediaMetadataRetriever metadataRetriever = getMetadataRetriever(sourcePath, false);
            String rotationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

            metadataRetriever.release();

            if(!TextUtils.isEmpty(rotationStr)) {
                return Integer.parseInt(rotationStr);
            }
        }
        catch(Throwable e) {
            errorHandler.handle(e);
        }

        return 0;
    }

    /**
     * Returns the duration in milliseconds, parsed as an int and then widened. Returns -1 when it
     * is missing or on any error, keeping that case apart from a real zero.
     */
    public static long getDuration(String sourcePath, ErrorHandler errorHandler) {
        try {
            MediaMetadataRetriever metadataRetriever = getMetadataRetriever(sourcePath, false);
            String durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            metadataRetriever.release();

            if(!TextUtils.isEmpty(durationStr)) {
                return Integer.parseInt(durationStr);
            }
        }
        catch(Throwable e) {
            errorHandler.handle(e);
        }

        return -1;
    }

    /**
     * Parses the file as an ISO box tree and searches the movie box, nested boxes included, for a
     * UserBox whose type matches SPHERICAL_UUID. Every exit after a successful open closes the
     * file, and an open failure is reported and gives false.
     */
    public static boolean isSpherical(File video, ErrorHandler errorHandler) {
        IsoFile isoFile;
        try {
            isoFile = new IsoFile(video.getAbsolutePath());
        } catch(IOException e) {
            errorHandler.handle(e);
            return false;
        }
        MovieBox movieBox = isoFile.getMovieBox();
        if(movieBox == null) {
            closeIsoFile(isoFile);
            return false;
        }

        List<UserBox> userBoxes = movieBox.getBoxes(UserBox.class, true);
        if(userBoxes == null || userBoxes.isEmpty()) {
            closeIsoFile(isoFile);
            return false;
        }

        for(UserBox userBox: userBoxes) {
            if(UUIDConverter.convert(userBox.getUserType()).equals(SPHERICAL_UUID)) {
                closeIsoFile(isoFile);
                return true;
            }
        }

        closeIsoFile(isoFile);
        return false;
    }

    /**
     * Close errors are only printed, so the caller still gets its result.
     */
    private static void closeIsoFile(IsoFile isoFile) {
        if(isoFile != null) {
            try {
                isoFile.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isSpherical(Context context, Uri videoUri, ErrorHandler errorHandler) {
        // Checks the file at the path of the URI that FileHelper.getFileUri returns.
        videoUri = FileHelper.getFileUri(context, videoUri);

        File file = new File(videoUri.getPath());
        return isSpherical(file, errorHandler);
    }

    public static Point getResolution(String sourcePath) {
        // Unlike the other readers, this calls setDataSource directly, so a source it cannot open
        // throws instead of falling back. Width and height are swapped at 90 or 270 degrees,
        // giving the displayed size: a 1920x1080 stream rotated 90 becomes 1080x1920.
        Point resolution = new Point();

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(sourcePath);

        String height, width;
        String rotate = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

        if ("90".equals(rotate) || "270".equals(rotate)) {
            height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        } else {
            height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        }

        try { metaRetriever.release(); } catch (IOException e) { e.printStackTrace(); }

        // A source without a video track has no size and gives 0x0.
        if (width != null && height != null) {
            resolution.set(Integer.valueOf(width), Integer.valueOf(height));
        }
        return resolution;
    }

    public static int getTrackCount(String path) {
        // Stays 0 when the path cannot be opened, because every exception is caught.
        int trackCount = 0;
        try {
            MediaExtractor mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(path);
            trackCount = mediaExtractor.getTrackCount();
            mediaExtractor.release();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return trackCount;
    }

    /**
     * Returns the retriever's default frame, or null with the error reported when the source
     * cannot be opened.
     */
    public static Bitmap getThumbnail(String sourcePath, ErrorHandler errorHandler) {
        try {
            MediaMetadataRetriever metadataRetriever = getMetadataRetriever(sourcePath, false);
            Bitmap bitmap = metadataRetriever.getFrameAtTime();

            metadataRetriever.release();

            return bitmap;
        }
        catch(MetadataRetrieverException | IOException e) {
            errorHandler.handle(e);
        }

        return null;
    }

    protected static MediaMetadataRetriever getMetadataRetriever(String sourcePath, boolean isRemote)
            throws MetadataRetrieverException {
        // Remote sources use the overload that takes a headers map, passed here empty.
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            if (isRemote) {
                metadataRetriever.setDataSource(sourcePath, new HashMap<String, String>());
            } else {
                metadataRetriever.setDataSource(sourcePath);
            }
        } catch(RuntimeException e) {
            // Any RuntimeException from setDataSource is turned into a checked exception, once the
            // retriever is released.
            try { metadataRetriever.release(); } catch (IOException ioe) { ioe.printStackTrace(); }
            throw new MetadataRetrieverException();
        }
        return metadataRetriever;
    }

    /**
     * Checked, so every caller of getMetadataRetriever has to handle a source that cannot be
     * opened.
     */
    public static class MetadataRetrieverException extends Exception {}
}
