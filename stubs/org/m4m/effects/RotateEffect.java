// Stands in for Media for Mobile (org.m4m, no registry serves it): turns the video by an angle with
// a shader; kept as given, see VideoEffect.
package org.m4m.effects;

import org.m4m.android.EglUtil;

public class RotateEffect extends VideoEffect {
    private final EglUtil mEglUtil;
    private final String mShader;

    public RotateEffect(int angle, EglUtil eglUtil, String shader) {
        super(angle);
        mEglUtil = eglUtil;
        mShader = shader;
    }
}
