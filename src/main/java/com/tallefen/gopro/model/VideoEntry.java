/*
 * Describes one video file on the camera or the device by name, directory segments, size in
 * kilobytes, timestamp and optional host and port, and turns these into file or HTTP URIs for the
 * video and its same-named thumbnail and low-resolution siblings. Entries pass between Android
 * components as Parcels, compare equal on every field but duration, and sort newest first with
 * reverseTimestampComparator. Duration starts at -1 and is set after construction, the only
 * mutable field.
 */
package com.tallefen.gopro.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class VideoEntry implements Parcelable {
    /**
     * Port value used when none is given; the five-argument constructor passes it.
     */
    public static final int DEFAULT_PORT = -1;
    public static final String EXT_THUMBNAIL = "THM";
    public static final String EXT_LOW_RES_VIDEO = "LRV";
    public static final String EXT_MP4 = "MP4";

    /**
     * Compares rhs to lhs, reversing the natural order, so sorting puts the largest timestamp, the
     * newest entry, first.
     */
    public static final Comparator<VideoEntry> reverseTimestampComparator = new Comparator<VideoEntry> () {
        @Override
        public int compare(VideoEntry lhs, VideoEntry rhs) {
            return Long.valueOf(rhs.getTimestamp()).compareTo(lhs.getTimestamp());
        }
    };

    private final String host;
    private final int port;
    private final String name;
    private final List<String> path;
    private final long kilobytes;
    private final long timestamp;

    /**
     * Stays -1 until setDuration is called; it is parcelled and printed but left out of equals and
     * hashCode.
     */
    private long duration = -1;

    public VideoEntry(String name, List<String> path, long kilobytes, long timestamp, String host, int port) {
        this.name = name;
        this.path = path;
        this.kilobytes = kilobytes;
        this.timestamp = timestamp;
        this.host = host;
        this.port = port;
    }

    public VideoEntry(String name, List<String> path, long kilobytes, long timestamp, String host) {
        this(name, path, kilobytes, timestamp, host, DEFAULT_PORT);
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    /**
     * Swaps the extension of name: for GOPR0001.MP4 and THM this gives GOPR0001.THM in the same
     * directory.
     */
    private String getPath(String extension) {
        String filename = this.getBaseName() + "." + extension;
        return this.getSiblingPath(filename);
    }

    private String getThumbnailPath() {
        return this.getPath(VideoEntry.EXT_THUMBNAIL);
    }

    private Uri uriForPath(String absolutePath) {
        Uri uri;

        if (this.host == null) {
            uri = Uri.parse("file://" + absolutePath);
        } else {
            // The default port leaves the port out, so the scheme's own port is used.
            uri = Uri.parse("http://" + this.host + (this.port == DEFAULT_PORT ? "" : ":" + this.port) + absolutePath);
        }

        return uri;
    }

    public Uri getUri() {
        return this.uriForPath(this.getAbsolutePath());
    }

    public Uri getThumbnailUri() {
        return this.uriForPath(this.getThumbnailPath());
    }

    public Uri getLowQualityUri() {
        return this.uriForPath(this.getPath(EXT_LOW_RES_VIDEO));
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Returns a copy, so callers cannot change this entry's segments through it.
     */
    public List<String> getPath() {
        return new ArrayList<>(path);
    }

    public long getSizeKilobytes() {
        return kilobytes;
    }

    public String getSiblingPath(String name) {
        String root = "/";
        // With path [DCIM, 100GOPRO] and name X.MP4 this gives /DCIM/100GOPRO/X.MP4; an empty path
        // gives //X.MP4.
        String directory = TextUtils.join("/", this.getPath());
        return root + directory + "/" + name;
    }

    public String getAbsolutePath() {
        return getSiblingPath(getName());
    }

    public String getBaseName() {
        // Cuts at the last dot, so a.b.MP4 gives a.b; a name with no dot gives null.
        int index = this.name.lastIndexOf(".");
        String basename = null;

        if (-1 < index) {
            basename = this.name.substring(0, index);
        }
        return basename;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Mixes exactly the fields equals compares, a null host counting as 0, so equal entries
        // hash alike.
        int result = 31 + (this.host == null ? 0 : this.host.hashCode());
        result = 31 * result + Integer.valueOf(this.port).hashCode();
        result = 31 * result + this.path.hashCode();
        result = 31 * result + this.name.hashCode();
        result = 31 * result + Long.valueOf(this.kilobytes).hashCode();
        result = 31 * result + Long.valueOf(this.timestamp).hashCode();
        return result;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = true;

        if (this == object) {
        } else if (!(object instanceof VideoEntry)) {
            equal = false;
        } else {
            VideoEntry video = (VideoEntry) object;
            String otherHost = video.getHost();

            boolean areHostsEqual = this.host == null ? otherHost == null : this.host.equals(video.getHost());

            // Hosts match when both are null or equal; then port, path segments, name, size and
            // timestamp must all match.
            equal = areHostsEqual
                    && this.port == video.getPort()
                    && this.path.equals(video.getPath())
                    && this.name.equals(video.getName())
                    && this.kilobytes == video.getSizeKilobytes()
                    && this.timestamp == video.getTimestamp();
        }

        return equal;
    }

    @Override
    public String toString() {
        String pathString = "";
        // Each segment gets a leading slash, so [DCIM, 100GOPRO] prints as /DCIM/100GOPRO.
        for (String segment : path) {
            pathString += "/" + segment;
        }

        return "<VideoEntry " + host + ":" + port + ", " + pathString + ", " + name + ", " + kilobytes + ", " + duration + ">";
    }

    public static final Parcelable.Creator<VideoEntry> CREATOR = new Parcelable.Creator<VideoEntry>() {
        @Override
        public VideoEntry createFromParcel(Parcel in) {
            return new VideoEntry(in);
        }

        @Override
        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    private VideoEntry(Parcel in) {
        this.name = in.readString();
        this.path = in.readArrayList(String.class.getClassLoader());
        this.kilobytes = in.readLong();
        this.timestamp = in.readLong();
        this.host = in.readString();
        this.port = in.readInt();
        this.duration = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.name);
        out.writeList(this.path);
        out.writeLong(this.kilobytes);
        out.writeLong(this.timestamp);
        out.writeString(this.host);
        out.writeInt(this.port);
        out.writeLong(this.duration);
    }
}
