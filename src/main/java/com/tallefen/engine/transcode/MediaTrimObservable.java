/*
 * Trims the first source file of the shared composer to one time range and adds one video effect,
 * chosen in a fixed order. A file StitchingUtil accepts gets the stitching effect; otherwise a
 * spherical request gets reorientation by yaw, pitch and roll with the overlay image path passed
 * along; otherwise a set overlay image gets an image overlay; failing all of these, a plain
 * rotation. In the stitching case the overlay path is not used.
 */
package com.tallefen.engine.transcode;

import android.content.Context;

import com.tallefen.engine.movie.stitch.Gear360StitchSpecification;
import com.tallefen.engine.utils.StitchingUtil;
import com.tallefen.isf.m4m.ISFEffect;

import java.io.IOException;

import org.m4m.MediaFile;
import org.m4m.domain.Pair;
import org.m4m.effects.ImageOverlayEffect;
import org.m4m.effects.ReorientationEffect;
import org.m4m.effects.RotateEffect;

public class MediaTrimObservable extends TranscodeObservable {

    private String mTextOverlayImagePath;
    private long mStartTimeMillis;
    private long mEndTimeMillis;

    public MediaTrimObservable(Context context, long start, long end, String overlayImgPath) {
        super(context);
        mResponseType = TranscodeResponse.ResponseType.TRIM;
        mStartTimeMillis = start;
        mEndTimeMillis = end;
        mTextOverlayImagePath = overlayImgPath;
    }

    @Override
    protected void prepare() throws IOException {
        MediaFile mediaFile = mMediaComposer.getSourceFiles().get(0);
        if (StitchingUtil.canStitch(mediaFile)) {
            mMediaComposer.addVideoEffect(new ISFEffect(new Gear360StitchSpecification(mContext)));
        } else if (mRequest.isSpherical()) {
            mMediaComposer.addVideoEffect(new ReorientationEffect(
                    mOrientation,
                    mMediaFactory.getEglUtil(),
                    mRequest.getShader(),
                    mRequest.getYaw(),
                    mRequest.getPitch(),
                    mRequest.getRoll(),
                    mTextOverlayImagePath
            ));
        } else if (mTextOverlayImagePath != null) {
            mMediaComposer.addVideoEffect(new ImageOverlayEffect(
                    mOrientation,
                    mMediaFactory.getEglUtil(),
                    mRequest.getShader(),
                    mTextOverlayImagePath
            ));
        } else {
            mMediaComposer.addVideoEffect(new RotateEffect(
                    mOrientation,
                    mMediaFactory.getEglUtil(),
                    mRequest.getShader()
            ));
        }

        // Start and end arrive in milliseconds and are multiplied to microseconds for the segment;
        // for example, 1500 ms becomes 1500000.
        mediaFile.addSegment(new Pair<>(
                mStartTimeMillis * 1000,
                mEndTimeMillis * 1000
        ));
    }
}
