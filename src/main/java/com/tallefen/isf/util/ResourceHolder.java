/*
 * Creates OpenGL framebuffer, texture and buffer names up front and hands them out in round-robin
 * order through per-kind counters. It also counts texture units and deletes every name it created
 * on release.
 */
package com.tallefen.isf.util;

import android.opengl.GLES20;
import android.util.Log;

public class ResourceHolder {
    private static final String TAG = ResourceHolder.class.getName();
    final int[] fbs;
    final int[] textures;
    final int[] buffers;
    /**
     * Unit counter for allocateTextureUnit; it grows with each call until resetTextureUnits sets
     * it back to 1.
     */
    int unit = 3;
    int fb = 0;
    int tex = 0;
    int buf = 0;

    public ResourceHolder(int numPasses) {
        fbs = new int[1];
        GLES20.glGenFramebuffers(fbs.length, fbs, 0);
        // One texture per pass plus one extra, so 2 passes give 3 textures.
        textures = new int[numPasses + 1];
        GLES20.glGenTextures(textures.length, textures, 0);
        buffers = new int[2];
        GLES20.glGenBuffers(buffers.length, buffers, 0);
    }

    public int getTexture() {
        if (textures.length <= tex) Log.w(TAG, "Exceeded texture count, wrapping");
        // With 3 textures, the fourth call logs a warning and returns textures[0] again, which may
        // alias a texture still in use.
        return textures[tex++ % textures.length];
    }

    public int getFramebuffer() {
        if (fbs.length <= fb) Log.w(TAG, "Exceeded framebuffer count, wrapping");
        return fbs[fb++ % fbs.length];
    }

    /**
     * Buffers wrap the same way as textures but without a warning.
     */
    public int getBuffer() {
        return buffers[buf++ % buffers.length];
    }


    /**
     * Get the next texture unit descriptor
     */
    public int allocateTextureUnit() {
        return unit++;
    }

    public void resetTextureUnits() {
        unit = 1;
    }

    /**
     * These GL delete calls need the same GL context that created the names to be current on the
     * calling thread.
     */
    public void release() {
        GLES20.glDeleteFramebuffers(fbs.length, fbs, 0);
        GLES20.glDeleteTextures(textures.length, textures, 0);
        GLES20.glDeleteBuffers(buffers.length, buffers, 0);
    }
}
