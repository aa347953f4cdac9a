// Stands in for Media for Mobile (org.m4m, no registry serves it): a time range of a file, start
// and end in microseconds.
package org.m4m.domain;

public class FileSegment extends Pair<Long, Long> {
    public FileSegment(long startUs, long endUs) {
        super(startUs, endUs);
    }
}
