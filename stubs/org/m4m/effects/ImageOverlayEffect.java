// Stands in for Media for Mobile (org.m4m, no registry serves it): a RotateEffect that also draws a
// PNG over the video; kept as given, see VideoEffect.
package org.m4m.effects;

import org.m4m.android.EglUtil;

public class ImageOverlayEffect extends RotateEffect {
    private final String mImagePath;

    public ImageOverlayEffect(int angle, EglUtil eglUtil, String shader, String imagePath) {
        super(angle, eglUtil, shader);
        mImagePath = imagePath;
    }
}
