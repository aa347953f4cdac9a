// Stands in for Media for Mobile (org.m4m, no registry serves it): a buffer of media data and the
// number of bytes of it in use.
package org.m4m.domain;

import java.nio.ByteBuffer;

public class Frame {
    private final ByteBuffer mByteBuffer;
    private int mLength;

    public Frame(ByteBuffer byteBuffer, int length) {
        mByteBuffer = byteBuffer;
        mLength = length;
    }

    public ByteBuffer getByteBuffer() {
        return mByteBuffer;
    }

    public int getLength() {
        return mLength;
    }

    public void setLength(int length) {
        mLength = length;
    }
}
