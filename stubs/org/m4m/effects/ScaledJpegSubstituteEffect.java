// Stands in for Media for Mobile (org.m4m, no registry serves it): puts a JPEG, scaled to a
// resolution and turned by a rotation, in place of the video frames; kept as given (the source's
// frames stay), see VideoEffect.
package org.m4m.effects;

import org.m4m.android.EglUtil;
import org.m4m.domain.Resolution;

public class ScaledJpegSubstituteEffect extends VideoEffect {
    private final String mJpegPath;
    private final Resolution mResolution;
    private final int mRotation;
    private final EglUtil mEglUtil;

    public ScaledJpegSubstituteEffect(String jpegPath, Resolution resolution, int rotation, EglUtil eglUtil) {
        super(0);
        mJpegPath = jpegPath;
        mResolution = resolution;
        mRotation = rotation;
        mEglUtil = eglUtil;
    }
}
