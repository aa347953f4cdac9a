/*
 * Decides whether a video can be stitched: only HEVC video whose frame width is exactly twice its
 * height qualifies. For example, 3840x1920 passes, while 1920x1080 fails. The public overloads
 * take the format either from file info or from a media file's track 0, and cast it to the Android
 * format type.
 */
package com.tallefen.engine.utils;

import android.media.MediaFormat;

import org.m4m.MediaFile;
import org.m4m.MediaFileInfo;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.domain.Resolution;

public class StitchingUtil {
    private static final String TAG = StitchingUtil.class.getName();

    private static boolean canStitch(VideoFormatAndroid videoFormat) {
        boolean result = false;
        if (MediaFormat.MIMETYPE_VIDEO_HEVC.equals(videoFormat.getMimeType())) {
            final Resolution resolution = videoFormat.getVideoFrameSize();
            if ((resolution.height() * 2) == resolution.width()) {
                result = true;
            }
        }
        return result;
    }

    public static boolean canStitch(MediaFileInfo mediaFileInfo) {
        return canStitch((VideoFormatAndroid) mediaFileInfo.getVideoFormat());
    }

    public static boolean canStitch(MediaFile mediaFile) {
        return canStitch((VideoFormatAndroid) mediaFile.getVideoFormat(0));
    }
}
