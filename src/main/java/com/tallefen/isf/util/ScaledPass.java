/*
 * Describes a pass whose output size is the input size times a fixed factor, rounded down and
 * never below one pixel.
 */
package com.tallefen.isf.util;

import com.tallefen.isf.Pass;

public class ScaledPass implements Pass {
    private final String name;
    private final float factor;

    public ScaledPass(String name, float factor) {
        this.name = name;
        this.factor = factor;
    }

    @Override
    public int calculateWidth(int inputWidth, int inputHeight) {
        // With factor 0.5, a width of 5 gives floor(2.5) = 2, and a width of 1 gives floor(0.5) =
        // 0, which the max raises to 1.
        return (int)Math.max(Math.floor(inputWidth * factor), 1);
    }

    @Override
    public int calculateHeight(int inputWidth, int inputHeight) {
        return (int)Math.max(Math.floor(inputHeight * factor), 1);
    }

    @Override
    public String getName() {
        return name;
    }
}
