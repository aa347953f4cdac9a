/*
 * Finds camera video files on mounted SD cards and USB drives. getSDCardRoots reads mount points
 * from a mounts table. getGoproDataDir picks one folder whose name ends in GOPRO under each root's
 * DCIM, and getVideos lists the MP4 files in that folder as VideoEntry objects without durations.
 * VideoRetriever plugs this into GetAllVideosTask and computes any missing duration from the file
 * itself.
 */
package com.tallefen.gopro.util;

import android.content.Context;
import android.util.Log;

import com.tallefen.engine.utils.LoggingErrorHandler;
import com.tallefen.gopro.model.VideoEntry;
import com.tallefen.utils.VideoHelperExt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GoproDiskUtil {
    public static final String TAG = GoproDiskUtil.class.getName();

    public static class VideoRetriever implements GetAllVideosTask.VideoRetriever {
        private final Context context;

        public VideoRetriever(Context context) {
            this.context = context;
        }

        @Override
        public Set<VideoEntry> getAllVideos() {
            return GoproDiskUtil.getAllVideos();
        }

        @Override
        public void setDuration(VideoEntry video) {
            // Reads the duration from the file on disk, with errors passed to a
            // LoggingErrorHandler.
            video.setDuration(VideoHelperExt.getDuration(video.getAbsolutePath(), new LoggingErrorHandler(context)));
        }
    }

    // mount points of SD cards and USB drives, read from /proc/mounts
    public static Set<File> getSDCardRoots() {
        Set<File> roots = new HashSet<File>();
        // The gopro.mounts system property can replace the path. If reading fails, the error is
        // logged and the roots found up to that point are returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("gopro.mounts", "/proc/mounts")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Field 1 of a mount line is the mount point, so "/mnt/media_rw/A /storage/A
                // sdcardfs rw 0 0" yields /storage/A.
                if ((line.startsWith("/mnt") && line.contains("sdcardfs")) || line.contains("/storage/UsbDrive")) {
                    roots.add(new File(line.split(" ")[1]));
                }
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Couldn't list SD card roots", ioe);
        }
        return roots;
    }

    private static FileFilter videoFileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            String name = file.getName().toUpperCase();
            // Hidden names are rejected before the extension check. The ending is everything after
            // the last dot, so "clip.mp4" gives "MP4" and passes. A name with no dot is compared
            // as a whole.
            if (name.startsWith(".")) return false;
            String ending = name.substring(name.lastIndexOf('.') + 1);

            return ending.equals("MP4");
        }
    };

    public static List<VideoEntry> getVideos(File dir) {
        List<VideoEntry> videos = new ArrayList<VideoEntry>();
        for (File file: dir.listFiles(videoFileFilter)) {
            VideoEntry video = new VideoEntry(
                    file.getName(),
                    Arrays.asList(file.getParentFile().getAbsolutePath().split(File.separator)),
                    Math.round(((double) file.length() / 1000)),
                    file.lastModified(),
                    null /* duration is set later */
            );
            videos.add(video);
        }
        Collections.sort(videos, VideoEntry.reverseTimestampComparator);
        return videos;
    }

    public static Set<VideoEntry> getAllVideos() {
        Set<VideoEntry> videos = new HashSet<>();
        for (File root: getStorageRoots()) {
            videos.addAll(getVideos(root));
        }
        return videos;
    }

    private static File getGoproDataDir(File root) {
        File dcim = new File(root, "DCIM");
        if (dcim.exists()) {
            for (File child: dcim.listFiles()) {
                // The first match in listFiles order wins, and that order is unspecified, so at
                // most one folder per root is used.
                if (child.getName().endsWith("GOPRO")) {
                    return child;
                }
            }
        }
        return null;
    }

    public static List<File> getStorageRoots() {
        List<File> roots = new ArrayList<File>();
        for (File root: GoproDiskUtil.getSDCardRoots()) {
            File gopro = getGoproDataDir(root);
            if (gopro != null) {
                roots.add(gopro);
            }
        }

        return roots;
    }

    public static boolean hasStorageRoots() {
        return GoproDiskUtil.getStorageRoots().size() > 0;
    }
}
