// Stands in for Media for Mobile (org.m4m, no registry serves it): an ImageOverlayEffect that also
// turns a spherical video to a yaw, pitch and roll; kept as given, see VideoEffect.
package org.m4m.effects;

import org.m4m.android.EglUtil;

public class ReorientationEffect extends ImageOverlayEffect {
    private final int mYaw;
    private final int mPitch;
    private final int mRoll;

    public ReorientationEffect(int angle, EglUtil eglUtil, String shader, int yaw, int pitch, int roll,
                               String imagePath) {
        super(angle, eglUtil, shader, imagePath);
        mYaw = yaw;
        mPitch = pitch;
        mRoll = roll;
    }
}
