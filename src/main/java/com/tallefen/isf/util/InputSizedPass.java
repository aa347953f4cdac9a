/*
 * Describes a pass whose output has exactly the same width and height as its input.
 */
package com.tallefen.isf.util;

import com.tallefen.isf.Pass;

public class InputSizedPass implements Pass {
    private String name;

    public InputSizedPass(String name) {
        this.name = name;
    }

    /**
     * Passes the input size straight through, so 640 by 480 in gives 640 by 480 out, and a chain
     * of these passes keeps the original size.
     */
    @Override
    public int calculateWidth(int inputWidth, int inputHeight) {
        return inputWidth;
    }

    @Override
    public int calculateHeight(int inputWidth, int inputHeight) {
        return inputHeight;
    }

    @Override
    public String getName() {
        return name;
    }
}
