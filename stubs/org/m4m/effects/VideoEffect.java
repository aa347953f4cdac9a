// Stands in for Media for Mobile (org.m4m, no registry serves it): the common part of the GL video
// effects. Effects are kept as given and not drawn (no GPU here); MediaComposer applies only the
// angle, as the target's display rotation.
package org.m4m.effects;

import org.m4m.IVideoEffect;
import org.m4m.domain.FileSegment;
import org.m4m.domain.Resolution;
import org.m4m.domain.graphics.TextureRenderer.FillMode;

public abstract class VideoEffect implements IVideoEffect {
    private FileSegment mSegment = new FileSegment(0, 0);
    private FillMode mFillMode = FillMode.PreserveAspectCrop;
    private Resolution mInputResolution;
    private int mAngle;

    protected VideoEffect(int angle) {
        mAngle = angle;
    }

    @Override
    public void setSegment(FileSegment segment) {
        mSegment = segment;
    }

    @Override
    public FileSegment getSegment() {
        return mSegment;
    }

    @Override
    public void start() {
        throw new UnsupportedOperationException("Video effects are not drawn by this stand-in (no GPU)");
    }

    @Override
    public void applyEffect(int inputTextureId, long timeProgress, float[] transformMatrix) {
        throw new UnsupportedOperationException("Video effects are not drawn by this stand-in (no GPU)");
    }

    @Override
    public void setInputResolution(Resolution resolution) {
        mInputResolution = resolution;
    }

    @Override
    public void setFillMode(FillMode fillMode) {
        mFillMode = fillMode;
    }

    @Override
    public FillMode getFillMode() {
        return mFillMode;
    }

    @Override
    public void setAngle(int degrees) {
        mAngle = degrees;
    }

    @Override
    public int getAngle() {
        return mAngle;
    }
}
