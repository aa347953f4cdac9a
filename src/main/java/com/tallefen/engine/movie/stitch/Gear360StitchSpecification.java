/*
 * Describes a multi-pass shader setup as a fixed, ordered list of thirteen named passes plus one
 * vertex and one fragment shader. The pass list is built once for the whole class. Each instance
 * reads its own shader sources from raw resources. Callers read the passes by count or as a fresh
 * list copy, and the public name constants let other code pick out individual passes.
 */
package com.tallefen.engine.movie.stitch;

import android.content.Context;

import com.tallefen.engine.R;
import com.tallefen.isf.Pass;
import com.tallefen.isf.Specification;
import com.tallefen.isf.util.FixedSizedPass;
import com.tallefen.isf.util.InputSizedPass;
import com.tallefen.isf.util.ScaledPass;
import com.tallefen.isf.util.Util;

import java.util.ArrayList;
import java.util.List;

public class Gear360StitchSpecification implements Specification{

    public static final String UNWRAP_RIGHT_DOME_PASS = "unwrapRightDomePass";
    public static final String UNWRAP_LEFT_DOME_PASS = "unwrapLeftDomePass";
    public static final String MERGE_UNWRAPPED_OPTICAL_FLOW_PASS = "mergeUnwrappedOpticalFlowPass";
    public static final String FIND_OPTICAL_FLOW_DIFFERENCING_LEFT_PASS = "findOpticalFlowDifferencingLeftPass";
    public static final String FIND_OPTICAL_FLOW_DIFFERENCING_RIGHT_PASS = "findOpticalFlowDifferencingRightPass";
    public static final String MERGE_UNWRAPPED_WITH_HORIZON_ADJUSTMENT = "mergeUnwrappedWithHorizonAdjustment";
    public static final String HALF_SIZE_BASE_RENDER = "halfSizeBaseRender";
    public static final String QUARTER_SIZE_BASE_RENDER = "quarterSizeBaseRender";
    public static final String EIGHTH_SIZE_BASE_RENDER = "eighthSizeBaseRender";
    public static final String QUARTER_GAUSS_A = "quarterGaussA";
    public static final String QUARTER_GAUSS_B = "quarterGaussB";
    public static final String FULL_GAUSS_A = "fullGaussA";
    public static final String FULL_GAUSS_B = "fullGaussB";

    /**
     * Static and shared by every instance, so it is filled once when the class loads rather than
     * per constructor call.
     */
    private static final List<Pass> passes = new ArrayList<>();

    private final String frag;
    private final String vert;

    static{
        // Insertion order is the order getPasses returns, and any code that walks the list by
        // position depends on it.
        passes.add(new DomeUnwrapPass(UNWRAP_RIGHT_DOME_PASS));
        passes.add(new DomeUnwrapPass(UNWRAP_LEFT_DOME_PASS));
        passes.add(new InputSizedPass(MERGE_UNWRAPPED_OPTICAL_FLOW_PASS));
        passes.add(new FixedSizedPass(FIND_OPTICAL_FLOW_DIFFERENCING_LEFT_PASS,1,1));
        passes.add(new FixedSizedPass(FIND_OPTICAL_FLOW_DIFFERENCING_RIGHT_PASS,1,1));
        passes.add(new InputSizedPass(MERGE_UNWRAPPED_WITH_HORIZON_ADJUSTMENT));
        passes.add(new ScaledPass(HALF_SIZE_BASE_RENDER,0.5f));
        passes.add(new ScaledPass(QUARTER_SIZE_BASE_RENDER,0.25f));
        passes.add(new ScaledPass(EIGHTH_SIZE_BASE_RENDER,0.125f));
        passes.add(new ScaledPass(QUARTER_GAUSS_A,0.25f));
        passes.add(new ScaledPass(QUARTER_GAUSS_B,0.25f));
        passes.add(new InputSizedPass(FULL_GAUSS_A));
        passes.add(new InputSizedPass(FULL_GAUSS_B));
    }

    /**
     * Both shader sources are read eagerly here, so the Context is needed only during construction
     * and not kept.
     */
    public Gear360StitchSpecification(Context c){
        this.frag = Util.readResource(c, R.raw.polar_to_cartesian_frag);
        this.vert = Util.readResource(c, R.raw.polar_to_cartesian_vert);
    }

    @Override
    public String getVertexShader(){
        return this.vert;
    }

    @Override
    public String getFragmentShader(){
        return this.frag;
    }

    @Override
    public int getPassCount(){
        // Always thirteen, since nothing adds to or removes from the list after the static block.
        return passes.size();
    }

    @Override
    public List<Pass> getPasses(){
        // A new list is returned each time, so callers may add or remove entries without touching
        // the shared static list. The Pass objects inside it are still the shared instances.
        return new ArrayList<>(passes);
    }
}
