package org.m4m.domain;

/**
 * This provides interface for surface which calls when we render video.
 *
 */
public interface ISurface {

    /**
     * Prepare rendering surface for drawing changes.
     */
    void makeCurrent();

    /**
     * Set the viewport of the rendering surface.
     */
    void setViewport();

    /**
     * Set frame projection with optional rotation and squeeze.
     * @param projection square projection matrix
     */
    void setProjectionMatrix(float[] projection);

    /**
     * Update internal object with new image.
     */
    void updateTexImage();

    /**
     * Wait till changes are made to the texture.
     */
    void awaitNewImage();

    /**
     * Wait till frame will be available (or discarded)
     * then update internal object with new image.
     */
    void awaitAndCopyNewImage();

    /**
     * Draw updated image on surface.
     */
    void drawImage();

    /**
     * Set presentation time for drawn frame
     * @param timeStampNano presentation time in nanoseconds
     */
    void setPresentationTime(long timeStampNano);

    /**
     * Swap buffers.
     *hint: use eglSwapBuffers for OpenGl rendering context.
     */
    void swapBuffers();

    /**
     * Size of the incoming track frames in pixels, width first. getInputSize is documented to give
     * back the input image resolution, so callers expect it to reflect the values set here.
     */
    void setInputSize(int trackWidth, int trackHeight);
    /**
     * Gets rendering context object for data transport to java side of encoder.
     *
     * @return ISurfaceWrapper or null if surface can't give out rendering context.
     */
    ISurfaceWrapper getCleanObject();

    /**
     * Call when we not need rendering surface anymore and it must be released
     * if it has been allocated
     */
    void release();

    /**
     * Gets input image resolution.
     * @return input image resolution.
     */
    Resolution getInputSize();

    /**
     * Set rotation for the surface
     *
     * @param degrees   -   rotation
     */
    void setRotation(int degrees);
}
