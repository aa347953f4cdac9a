package com.tallefen.isf;

import java.util.List;

/**
 * Supplies one shared vertex and fragment shader plus an ordered pass list. getPassCount() is used
 * to size resources, so it should match getPasses().size().
 */
public interface Specification {

    /**
     * The number of passes.
     *
     * @return number of passes
     */
    int getPassCount();

    /**
     * Returns a {@link List} of the passes in order.
     *
     * @return list of passes
     */
    List<Pass> getPasses();

    /**
     * The vertex shader to use.
     *
     * @return vertex shader GLSL
     */
    String getVertexShader();

    /**
     * The fragment shader to use for all passes.
     *
     * @return fragment shader GLSL
     */
    String getFragmentShader();
}
