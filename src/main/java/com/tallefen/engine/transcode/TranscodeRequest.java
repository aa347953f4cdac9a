/*
 * Serializable description of one transcode job: source and target, rotations, initial view
 * angles, spherical flag, shader, and a TranscodeResponse that the transcoder fills with progress,
 * result and response type. Setters return this so calls can be chained.
 */
package com.tallefen.engine.transcode;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;

public class TranscodeRequest implements Serializable {

    /**
     * Kept as a String so the class stays serializable; getSource parses a new Uri on every call,
     * and a null source stays null.
     */
    private String mSource;
    private File mTarget;
    /**
     * Added to mOriginRotation modulo 360 by the transcoder to decide whether width and height are
     * swapped.
     */
    private int mRotation;
    private int mOriginRotation;
    /**
     * Yaw, pitch and roll are used as initial view angles in the metadata only when the source is
     * stitchable.
     */
    private int mYaw;
    private int mPitch;
    private int mRoll;
    private boolean mIsSpherical;
    /**
     * Created eagerly so getResponse is non-null by default; setResponse may replace it, even with
     * null, which equals and hashCode allow.
     */
    private TranscodeResponse mResponse = new TranscodeResponse();
    private String mShader;

    public TranscodeRequest setSource(Uri source) {
        mSource = source != null ? source.toString() : null;
        return this;
    }

    public Uri getSource() {
        return mSource != null ? Uri.parse(mSource) : null;
    }

    public TranscodeRequest setTarget(File target) {
        mTarget = target;
        return this;
    }

    public File getTarget() {
        return mTarget;
    }

    public TranscodeRequest setRotation(int rotation) {

        mRotation = rotation;
        return this;
    }

    public int getOriginRotation() {
        return mOriginRotation;
    }

    public TranscodeRequest setOriginRotation(int originRotation) {
        mOriginRotation = originRotation;
        return this;
    }

    public int getRotation() {
        return mRotation;
    }

    public TranscodeRequest setResponse(TranscodeResponse response) {
        mResponse = response;
        return this;
    }

    public int getYaw() {
        return mYaw;
    }

    public TranscodeRequest setYaw(int yaw) {
        mYaw = yaw;
        return this;
    }

    public int getPitch() {
        return mPitch;
    }

    public TranscodeRequest setPitch(int pitch) {
        mPitch = pitch;
        return this;
    }

    public int getRoll() {
        return mRoll;
    }

    public TranscodeRequest setRoll(int roll) {
        mRoll = roll;
        return this;
    }

    public boolean isSpherical() {
        return mIsSpherical;
    }

    public TranscodeRequest setSpherical(boolean spherical) {
        mIsSpherical = spherical;
        return this;
    }

    public TranscodeResponse getResponse() {
        return mResponse;
    }

    public String getShader() {
        return mShader;
    }

    public TranscodeRequest setShader(String shader) {
        this.mShader = shader;
        return this;
    }

    /**
     * Compares every field, including the mutable response, so a progress update changes whether
     * two requests are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TranscodeRequest))
            return false;
        TranscodeRequest that = (TranscodeRequest) o;
        return mRotation == that.mRotation &&
                mOriginRotation == that.mOriginRotation &&
                mYaw == that.mYaw &&
                mPitch == that.mPitch &&
                mRoll == that.mRoll &&
                mIsSpherical == that.mIsSpherical &&
                (mSource != null ? mSource.equals(that.mSource) : that.mSource == null) &&
                (mTarget != null ? mTarget.equals(that.mTarget) : that.mTarget == null) &&
                (mShader != null ? mShader.equals(that.mShader) : that.mShader == null) &&
                (mResponse != null ? mResponse.equals(that.mResponse) : that.mResponse == null);
    }

    /**
     * mShader is left out of the hash; since equals also compares it, equal requests still hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = (mSource != null ? mSource.hashCode() : 0);
        result = 31 * result + (mTarget != null ? mTarget.hashCode() : 0);
        result = 31 * result + mRotation;
        result = 31 * result + mOriginRotation;
        result = 31 * result + mYaw;
        result = 31 * result + mPitch;
        result = 31 * result + mRoll;
        result = 31 * result + (mIsSpherical ? 1 : 0);
        result = 31 * result + (mResponse != null ? mResponse.hashCode() : 0);
        return result;
    }
}
