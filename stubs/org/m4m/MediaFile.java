// Stands in for Media for Mobile (org.m4m, no registry serves it): a source file of a MediaComposer
// and the segments of it to use (none: the whole file).
package org.m4m;

import java.util.ArrayList;
import java.util.List;

import org.m4m.domain.MediaFormat;
import org.m4m.domain.Pair;

public class MediaFile {
    private final MediaFileInfo mInfo;
    private final List<Pair<Long, Long>> mSegments = new ArrayList<>();

    MediaFile(MediaFileInfo info) {
        mInfo = info;
    }

    /**
     * The format of the file's video track at the index; the file's first video track is read.
     */
    public MediaFormat getVideoFormat(int index) {
        if (index != 0 || mInfo.getVideoFormat() == null) {
            throw new IndexOutOfBoundsException("No video track " + index + " in " + mInfo.getPath());
        }
        return mInfo.getVideoFormat();
    }

    /**
     * Adds a segment to use, start and end in microseconds.
     */
    public void addSegment(Pair<Long, Long> segment) {
        if (segment.left < 0 || segment.right <= segment.left) {
            throw new IllegalArgumentException("Bad segment " + segment.left + ".." + segment.right);
        }
        mSegments.add(segment);
    }

    String getPath() {
        return mInfo.getPath();
    }

    List<Pair<Long, Long>> getSegments() {
        return mSegments;
    }
}
