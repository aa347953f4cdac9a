// Stands in for the Google VR SDK (com.google.vr.sdk.base.Viewport): a rectangle of the GL surface,
// in pixels, with its lower-left corner at (x, y).
package com.google.vr.sdk.base;

import android.opengl.GLES20;

public class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setGLViewport() {
        GLES20.glViewport(x, y, width, height);
    }

    public void setGLScissor() {
        GLES20.glScissor(x, y, width, height);
    }
}
