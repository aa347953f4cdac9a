package com.tallefen.isf;

import android.opengl.GLES20;

import com.tallefen.isf.util.ResourceHolder;
import com.tallefen.isf.util.Util;

import static android.opengl.GLES20.*;

public class Texture {
    private final int unit;
    private final int texture;
    private final int target;

    /**
     * Creates a new 2D texture.
     *
     * @param unit the texture unit this texture is bound to
     * @param res resource holder
     */
    public Texture(int unit, ResourceHolder res) {
        this(unit, GL_TEXTURE_2D, res);
    }

    /**
     * Creates a new texture with a given target and texture unit.
     *
     * @param unit the texture unit this texture is bound to
     * @param target the texture target
     * @param res resource holder
     */
    public Texture(int unit, int target, ResourceHolder res) {
        this.texture = res.getTexture();
        this.unit = unit;
        this.target = target;
        // The texture must be bound before setting parameters, because glTexParameteri acts on the
        // currently bound texture.
        bind();
        // Clamping and linear filtering without mipmaps keep the texture complete for any size,
        // including non-power-of-two sizes, which ES 2.0 requires.
        GLES20.glTexParameteri(target, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        GLES20.glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        Util.checkGlError("Texture: Parameters");
    }

    /**
     * Instruct OpenGL to use this texture.
     */
    public void bind() {
        // Changes the active texture unit as a side effect, and later GL texture calls depend on
        // it.
        GLES20.glActiveTexture(GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture);
        Util.checkGlError("Texture.bind - " + unit + " : " + texture);
    }

    /**
     * Resize the image.
     *
     * @param width image width
     * @param height image height
     */
    public void resize(int width, int height) {
        bind();
        // Allocates uninitialized RGBA8 storage only, with no pixel data. It binds first because
        // glTexImage2D targets the bound texture.
        GLES20.glTexImage2D(target, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
    }

    public int getUnit() {
        return unit;
    }

    public int getId() {
        return texture;
    }
}
