/*
 * Adds video metadata queries to VideoHelper that never throw: each catches any Throwable, passes
 * it to the given ErrorHandler and returns a default. isSpherical first looks up a VideoModel in
 * the default Realm by the URI string. Otherwise it falls back to the file-based check for local
 * files.
 */
package com.tallefen.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import com.tallefen.engine.utils.ErrorHandler;
import com.tallefen.engine.utils.FileHelper;
import com.tallefen.engine.utils.VideoHelper;
import com.tallefen.gopro.util.GoproHttpUtil;
import com.tallefen.lambda.models.VideoModel;

import io.realm.Realm;

import java.io.File;

public class VideoHelperExt extends VideoHelper
{
    public static int getRotation(String path, ErrorHandler errorHandler)
    {
        int result = 0;
        try
        {
            // Any path starting with "http", including https, is read as remote.
            boolean isRemote = path.startsWith("http");
            MediaMetadataRetriever mediaMetadataRetriever = getMetadataRetriever(path, isRemote);
            String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            mediaMetadataRetriever.release();

            // Missing rotation metadata leaves 0; a non-numeric value throws and is reported, and
            // 0 is returned.
            if (!TextUtils.isEmpty(rotation))
                result = Integer.parseInt(rotation);
        }
        catch (Throwable ex)
        {
            errorHandler.handle(ex);
        }
        return result;
    }
    public static long getDuration(String path, ErrorHandler errorHandler)
    {
        // -1 means the duration is unknown or reading it failed; otherwise the value is the
        // metadata duration in milliseconds.
        long result = -1;
        try
        {
            boolean isRemote = path.startsWith("http");
            MediaMetadataRetriever mediaMetadataRetriever = getMetadataRetriever(path, isRemote);
            String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mediaMetadataRetriever.release();

            if (!TextUtils.isEmpty(time))
                result = Integer.parseInt(time);
        }
        catch (Throwable ex)
        {
            errorHandler.handle(ex);
        }
        return result;
    }
    public static boolean isSpherical(Context context, Uri uri, ErrorHandler errorHandler)
    {
        boolean result = false;
        if (uri == null) return false;

        try {
            // Remote URIs on GoproHttpUtil.HOST are reported as not spherical without any lookup.
            if (FileHelper.isRemoteUri(uri) && uri.toString().startsWith("http://" + GoproHttpUtil.HOST)) return false;

            Realm db = Realm.getDefaultInstance();
            VideoModel videoModel = db.where(VideoModel.class)
                    .equalTo("remote", uri.toString()).findFirst();
            // is360 returns a Boolean that may be null; null is treated as false.
            boolean is360 = videoModel != null && videoModel.is360() != null && videoModel.is360();
            db.close();

            // The result is true when the database flag is set. Otherwise only a URI that is local
            // after getFileUri is inspected by the file-based check, so a remote URI without the
            // flag gives false.
            uri = FileHelper.getFileUri(context, uri);
            result = is360 || (!FileHelper.isRemoteUri(uri) && isSpherical(new File(uri.getPath()), errorHandler));
        } catch (Throwable ex) {
            errorHandler.handle(ex);
        }
        return result;
    }
}
