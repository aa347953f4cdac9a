// Stands in for Media for Mobile (org.m4m, no registry serves it): a GL effect drawn on each video
// frame of a segment.
package org.m4m;

import org.m4m.domain.FileSegment;
import org.m4m.domain.Resolution;
import org.m4m.domain.graphics.TextureRenderer.FillMode;

public interface IVideoEffect {
    void setSegment(FileSegment segment);

    FileSegment getSegment();

    void start();

    void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix);

    void setInputResolution(Resolution resolution);

    void setFillMode(FillMode fillMode);

    FillMode getFillMode();

    void setAngle(int degrees);

    int getAngle();
}
