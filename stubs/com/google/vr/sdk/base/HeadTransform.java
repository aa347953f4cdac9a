// Stands in for the Google VR SDK (com.google.vr.sdk.base.HeadTransform). There are no head
// sensors here, so the head stays at rest: the head view is the identity.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class HeadTransform {
    private final float[] mHeadView = new float[16];

    public HeadTransform() {
        Matrix.setIdentityM(mHeadView, 0);
    }

    /**
     * Copies the 4x4 column-major matrix that turns world coordinates into head coordinates.
     */
    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(mHeadView, 0, headView, offset, 16);
    }
}
