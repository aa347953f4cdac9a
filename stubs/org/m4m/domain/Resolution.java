// Stands in for Media for Mobile (org.m4m, no registry serves it): a frame size in pixels.
package org.m4m.domain;

public class Resolution {
    private final int mWidth;
    private final int mHeight;

    public Resolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }
}
