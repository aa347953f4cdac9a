// Stands in for the Google VR SDK (com.google.vr.sdk.base.Eye): one eye's (or the single mono
// view's) viewport, view matrix and field of view.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye {

    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int mType;
    private final Viewport mViewport = new Viewport();
    private final float[] mEyeView = new float[16];
    private final float[] mPerspective = new float[16];
    private float mFovY;

    public Eye(int type) {
        mType = type;
        Matrix.setIdentityM(mEyeView, 0);
    }

    public int getType() {
        return mType;
    }

    public Viewport getViewport() {
        return mViewport;
    }

    /**
     * The 4x4 column-major matrix from world to eye coordinates: the head view, shifted by half
     * the interpupillary distance for a stereo eye.
     */
    public float[] getEyeView() {
        return mEyeView;
    }

    /**
     * A perspective projection with this eye's vertical field of view and viewport aspect.
     */
    public float[] getPerspective(float zNear, float zFar) {
        float aspect = mViewport.height > 0 ? (float) mViewport.width / mViewport.height : 1f;
        Matrix.perspectiveM(mPerspective, 0, mFovY, aspect, zNear, zFar);
        return mPerspective;
    }

    void set(int x, int y, int width, int height, float fovY, float[] headView, float eyeOffsetX) {
        mViewport.setViewport(x, y, width, height);
        mFovY = fovY;
        Matrix.setIdentityM(mEyeView, 0);
        Matrix.translateM(mEyeView, 0, -eyeOffsetX, 0f, 0f);
        Matrix.multiplyMM(mEyeView, 0, mEyeView.clone(), 0, headView, 0);
    }
}
