// Stands in for Media for Mobile (org.m4m, no registry serves it): the ScaledJpegSubstituteEffect
// of spherical videos; kept as given, see VideoEffect.
package org.m4m.effects;

import org.m4m.android.EglUtil;
import org.m4m.domain.Resolution;

public class ScaledSphericalJpegSubstituteEffect extends ScaledJpegSubstituteEffect {
    public ScaledSphericalJpegSubstituteEffect(String jpegPath, Resolution resolution, int rotation,
                                               EglUtil eglUtil) {
        super(jpegPath, resolution, rotation, eglUtil);
    }
}
