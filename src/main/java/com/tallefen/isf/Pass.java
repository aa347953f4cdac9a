package com.tallefen.isf;

/**
 * A pass definition.
 */
public interface Pass {

    /**
     * Returns the name of the pass. If the pass doesn't have a name, this can be the empty string.
     *
     * @return pass name
     */
    String getName();

    /**
     * Returns width of the pass, given a source image's width and height. If the width of the pass
     * is independent of source image size, this can just return a hard-coded value.
     *
     * @param srcWidth source width
     * @param srcHeight source height
     * @return the width, in pixels
     */
    int calculateWidth(int srcWidth, int srcHeight);

    /**
     * Returns height of the pass, given a source image's width and height. If the height of the pass
     * is independent of source image size, this can just return a hard-coded value.
     *
     * @param srcWidth source width
     * @param srcHeight source height
     * @return the height, in pixels
     */
    int calculateHeight(int srcWidth, int srcHeight);
}
