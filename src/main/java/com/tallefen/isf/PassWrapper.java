package com.tallefen.isf;

import com.tallefen.isf.util.ResourceHolder;

/**
 * Internal wrapper for {@link Pass}es to provide standard uniforms and previous-pass textures to
 * {@link Program}s.
 */
public class PassWrapper implements Pass {
    public static String TAG = PassWrapper.class.getName();

    private final Program program;
    private final Texture tex;
    private Pass pass;
    private int width;
    private int height;

    /**
     * Creates a PassWrapper given a {@link Pass} pass and the {@code Program} the pass belongs to.
     *
     * @param pass {@code Pass}
     * @param program {@code Program} that pass belongs to
     */
    public PassWrapper(Pass pass, Program program) {
        this.pass = pass;
        this.program = program;
        ResourceHolder res = program.getResourceHolder();
        this.tex = new Texture(res.allocateTextureUnit(), res);
        setConstantUniforms();
    }

    private void setConstantUniforms() {
        // Uniform names are built from the pass name, so a pass named "A" sets "_A_flip",
        // "_A_imgRect" and "_A_imgSize". Flip 0 marks pass textures as upright, unlike the input
        // image.
        program.getUniform("_" + getName() + "_flip").set(0);
        program.getUniform("_" + getName() + "_imgRect").set(0f, 0f, 1f, 1f);
    }

    /**
     * Resize the image for this pass, based on an image of the given width and height.
     *
     * @param srcWidth input source width
     * @param srcHeight input source height
     */
    public void resize(int srcWidth, int srcHeight) {
        int w = calculateWidth(srcWidth, srcHeight);
        int h = calculateHeight(srcWidth, srcHeight);
        // Skips reallocating texture storage when the derived size is unchanged. Width and height
        // start at 0, so the first call always allocates.
        if (w == width && h == height) {
            return;
        }
        width  = w;
        height = h;
        // glTexImage2D with null data reallocates the storage, so earlier contents of this pass's
        // texture are undefined after a size change.
        tex.resize(width, height);
    }

    /**
     * Set the size uniform.
     */
    public void setSizeUniform() {
        program.getUniform("_" + getName() + "_imgSize").set(width, height);
    }

    /**
     * Set uniforms for this pass.
     */
    public void setUniforms() {
        // Re-sent on every call because GL uniforms belong to the program, and other passes share
        // the same program.
        setConstantUniforms();
        setSizeUniform();
    }

    /**
     * Get the image {@link Uniform} for this pass.
     *
     * @return image {@code Uniform} for this pass
     */
    public Uniform getUniform() {
        // The sampler uniform carries the bare pass name, with no prefix or suffix.
        return program.getUniform(getName());
    }

    /**
     * Get the {@link Texture} for this pass.
     *
     * @return {@code Texture}
     */
    public Texture getTexture() {
        return tex;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /** {@inheritDoc} */
    @Override public int calculateWidth(int srcWidth, int srcHeight) {
        return pass.calculateWidth(srcWidth, srcHeight);
    }

    /** {@inheritDoc} */
    @Override public int calculateHeight(int srcWidth, int srcHeight) {
        return pass.calculateHeight(srcWidth, srcHeight);
    }

    /** {@inheritDoc} */
    @Override public String getName() {
        return pass.getName();
    }
}
