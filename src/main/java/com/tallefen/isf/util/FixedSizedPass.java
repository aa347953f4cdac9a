/*
 * Describes a pass whose output size is set once at construction and never depends on the size of
 * its input.
 */
package com.tallefen.isf.util;

import com.tallefen.isf.Pass;

public class FixedSizedPass implements Pass {
    private final int w;

    private final int h;

    private String name;

    public FixedSizedPass(String name, int w, int h) {
        this.name = name;
        this.w = w;
        this.h = h;
    }

    /**
     * Both input arguments are ignored, so a pass built with 256 by 128 reports width 256 for a
     * 1920 by 1080 input and for a 1 by 1 input alike.
     */
    @Override
    public int calculateWidth(int inputWidth, int inputHeight) {
        return w;
    }

    @Override
    public int calculateHeight(int inputWidth, int inputHeight) {
        return h;
    }

    @Override
    public String getName() {
        return name;
    }
}
