/*
 * Computes a pass's output width as one and a half times the reference height, truncated: a height
 * of 1001 gives 1501.
 */
package com.tallefen.engine.movie.stitch;

import com.tallefen.isf.util.InputSizedPass;

public class DomeUnwrapPass extends InputSizedPass {

    public DomeUnwrapPass(String name){
        super(name);
    }

    @Override
    public int calculateWidth(int refWidth, int refHeight) {
        return (int) (refHeight * 1.5);
    }
}
