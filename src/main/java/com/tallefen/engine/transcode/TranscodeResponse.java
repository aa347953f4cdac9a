/*
 * Mutable, serializable result of a transcode: progress, output Uri kept as a String, and which
 * kind of operation produced it.
 */
package com.tallefen.engine.transcode;

import android.net.Uri;

import java.io.Serializable;

public class TranscodeResponse implements Serializable {

    private float mProgress;
    private String mResult;
    private ResponseType mResponseType;

    public TranscodeResponse setProgress(float progress) {
        mProgress = progress;
        return this;
    }

    public float getProgress() {
        return mProgress;
    }

    /**
     * A null Uri is stored as null, and getResult then returns null.
     */
    public TranscodeResponse setResult(Uri result) {
        mResult = result != null ? result.toString() : null;
        return this;
    }

    public Uri getResult() {
        return mResult != null ? Uri.parse(mResult) : null;
    }

    public TranscodeResponse setResponseType(ResponseType responseType) {
        mResponseType = responseType;
        return this;
    }

    public ResponseType getResponseType() {
        return mResponseType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof TranscodeResponse)) return false;
        TranscodeResponse that = (TranscodeResponse) o;
        return Float.compare(that.mProgress, mProgress) == 0 &&
                (mResult != null ? mResult.equals(that.mResult) : that.mResult == null) &&
                mResponseType == that.mResponseType;
    }

    @Override
    public int hashCode() {
        int result = mResult != null ? mResult.hashCode() : 0;
        // -0.0f equals +0.0f under != here, so both hash to 0; equals uses Float.compare, which
        // treats NaN as equal to itself.
        result = 31 * result + (mProgress != +0.0f ? Float.floatToIntBits(mProgress) : 0);
        result = 31 * result + (mResponseType != null ? mResponseType.hashCode() : 0);
        return result;
    }

    /**
     * UNDEFINED is what the transcoder assigns unless a subclass sets another type.
     */
    public enum ResponseType {
        TRIM,
        JOIN,
        OVERLAY,
        UNDEFINED
    }
}
