/*
 * Holds one shader uniform's location, looked up once on construction, and writes values to it
 * with glUniform calls. Those calls act on the program currently in use, so callers must make the
 * owning program current before calling set.
 */
package com.tallefen.isf;

import android.opengl.GLES20;
import android.util.Log;

public class Uniform {
    private static final String TAG = Uniform.class.getName();

    private final int loc;

    public Uniform(int program, String name) {
        loc = GLES20.glGetUniformLocation(program, name);
        if (loc == -1) {
            Log.e(TAG, "Missing uniform: " + name);
        }
    }

    public void set(int x) {
        GLES20.glUniform1i(loc, x);
    }

    public void set(float x) {
        GLES20.glUniform1f(loc, x);
    }

    public void set(float x, float y) {
        GLES20.glUniform2f(loc, x, y);
    }

    public void set(float x, float y, float z) {
        GLES20.glUniform3f(loc, x, y, z);
    }

    public void set(float x, float y, float z, float w) {
        GLES20.glUniform4f(loc, x, y, z, w);
    }

    /**
     * Sampler uniforms take a texture unit index, not a texture id, so this writes the texture's
     * unit number.
     */
    public void set(Texture tex) {
        set(tex.getUnit());
    }
}
