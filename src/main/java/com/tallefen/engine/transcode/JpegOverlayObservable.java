/*
 * Adds one video effect that replaces frames with the JPEG at mJpegSource, scaled to the target
 * size and turned by the request's rotation; a spherical request selects the spherical variant of
 * the effect. addJpegOverlay must set the path before prepare() runs, since prepare reads the
 * field as it is.
 */
package com.tallefen.engine.transcode;

import android.content.Context;

import java.io.IOException;

import org.m4m.domain.Resolution;
import org.m4m.effects.ScaledJpegSubstituteEffect;
import org.m4m.effects.ScaledSphericalJpegSubstituteEffect;

public class JpegOverlayObservable extends TranscodeObservable {

    private String mJpegSource;

    public JpegOverlayObservable(Context context) {
        super(context);
        mResponseType = TranscodeResponse.ResponseType.OVERLAY;
    }

    public JpegOverlayObservable addJpegOverlay(String path) {
        mJpegSource = path;
        return this;
    }

    @Override
    protected void prepare() throws IOException {
        // Built from the inherited target size fields, which must already hold the output size.
        Resolution targetResolution = new Resolution(mTargetWidth, mTargetHeight);

        if (mRequest.isSpherical()) {
            mMediaComposer.addVideoEffect(new ScaledSphericalJpegSubstituteEffect(
                    mJpegSource,
                    targetResolution,
                    mRequest.getRotation(),
                    mMediaFactory.getEglUtil()
            ));
        } else {
            mMediaComposer.addVideoEffect(new ScaledJpegSubstituteEffect(
                    mJpegSource,
                    targetResolution,
                    mRequest.getRotation(),
                    mMediaFactory.getEglUtil()
            ));
        }
    }
}
