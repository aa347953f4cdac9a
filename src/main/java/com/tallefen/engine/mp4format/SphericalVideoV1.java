/*
 * Holds spherical-video metadata as an XML-mapped bean, which SphericalDataReader fills from a
 * uuid box and SphericalDataWriter serializes into one. Simple XML maps each field to an element
 * in the spherical namespace under an rdf:SphericalVideo root. Required fields and several
 * optional ones start with defaults, while the rest stay null and are written only once set.
 * Getters turn null into 0 or the empty string, setters return this for chaining, and equals and
 * hashCode compare the raw boxed fields.
 */
package com.tallefen.engine.mp4format;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

/**
 * Declares the rdf and GSpherical prefixes on the root, so elements whose namespace reference
 * matches are written with that prefix. strict = false lets reading skip elements that have no
 * matching field.
 */
@NamespaceList({
        @Namespace(prefix = "rdf", reference = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"),
        @Namespace(prefix = "GSpherical", reference = "http://ns.google.com/videos/1.0/spherical/")
})
@Root(name = "rdf:SphericalVideo", strict = false)
public class SphericalVideoV1 {

    // The seven fields from here through mTimestamp have no initializer. They stay null and are
    // left out of the written XML until a setter or a read element gives them a value.
    @Element(name = "CroppedAreaLeftPixels", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mCroppedAreaLeftPixels;

    @Element(name = "CroppedAreaTopPixels", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mCroppedAreaTopPixels;

    @Element(name = "InitialViewPitchDegrees", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mInitialPitchDegrees;

    @Element(name = "InitialViewHeadingDegrees", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mInitialViewHeadingDegrees;

    @Element(name = "InitialViewRollDegrees", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mInitialViewRollDegrees;

    @Element(name = "SourceCount", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mSourceCount;

    @Element(name = "Timestamp", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mTimestamp;

    // Spherical, Stitched, ProjectionType and StitchingSoftware are required. Reading XML that
    // lacks one fails, and writing one that is null fails, so each starts with a default.
    @Element(name = "Spherical", required = true)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Boolean mSpherical = true;

    @Element(name = "Stitched", required = true)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Boolean mStitched = true;

    @Element(name = "ProjectionType", required = true)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private String mProjectionType = "equirectangular";

    // Optional but defaulted to mono, so it is written unless it has been set to null.
    @Element(name = "StereoMode", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private String mStereoMode = "mono";

    @Element(name = "StitchingSoftware", required = true)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private String mStitchingSoftware = "unclip";

    // The four size fields default to a 1920 by 1080 frame whose cropped size equals the full
    // size, so they are written even when never set.
    @Element(name = "CroppedAreaImageWidthPixels", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mCroppedAreaImageWidthPixels = 1920;

    @Element(name = "FullPanoWidthPixels", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mFullPanoWidthPixels = 1920;

    @Element(name = "CroppedAreaImageHeightPixels", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mCroppedAreaImageHeightPixels = 1080;

    @Element(name = "FullPanoHeightPixels", required = false)
    @Namespace(reference = "http://ns.google.com/videos/1.0/spherical/")
    private Integer mFullPanoHeightPixels = 1080;

    // No-argument constructor the Persister uses to create instances before filling fields. The
    // field initializers supply the defaults, and an absent optional element leaves them in place.
    public SphericalVideoV1() {
    }

    public boolean isSpherical() {
        return mSpherical;
    }

    // Setters return this so calls chain, for example new
    // SphericalVideoV1().setSourceCount(2).setTimestamp(0).
    public SphericalVideoV1 setSpherical(boolean spherical) {
        mSpherical = spherical;
        return this;
    }

    public boolean isStitched() {
        return mStitched;
    }

    public SphericalVideoV1 setStitched(boolean stitched) {
        mStitched = stitched;
        return this;
    }

    // Replaces a null value with "" and stores it, so calling the getter changes state. After
    // that, equals and hashCode see "", and a later write emits an empty StitchingSoftware
    // element.
    public String getStitchingSoftware() {
        if (mStitchingSoftware == null) {
            mStitchingSoftware = "";
        }
        return mStitchingSoftware;
    }

    public SphericalVideoV1 setStitchingSoftware(String stitchingSoftware) {
        mStitchingSoftware = stitchingSoftware;
        return this;
    }

    // Uses the same stored null-to-empty replacement as getStitchingSoftware.
    public String getProjectionType() {
        if (mProjectionType == null) {
            mProjectionType = "";
        }
        return mProjectionType;
    }

    public SphericalVideoV1 setProjectionType(String projectionType) {
        mProjectionType = projectionType;
        return this;
    }

    // Also stores "" in place of null. Since StereoMode is optional, this turns an omitted element
    // into an empty one on the next write.
    public String getStereoMode() {
        if (mStereoMode == null) {
            mStereoMode = "";
        }
        return mStereoMode;
    }

    public SphericalVideoV1 setStereoMode(String stereoMode) {
        mStereoMode = stereoMode;
        return this;
    }

    // Returns 0 for an absent count without storing it, so callers cannot tell 0 from missing,
    // though equals still can.
    public int getSourceCount() {
        return mSourceCount == null ? 0 : mSourceCount;
    }

    public SphericalVideoV1 setSourceCount(int sourceCount) {
        mSourceCount = sourceCount;
        return this;
    }

    // Like every int getter below, maps null to 0 and leaves the field null.
    public int getInitialViewHeadingDegrees() {
        return mInitialViewHeadingDegrees == null ? 0 : mInitialViewHeadingDegrees;
    }

    // Int setters box the value, so after any setter the field is non-null and its element is
    // written.
    public SphericalVideoV1 setInitialViewHeadingDegrees(int initialViewHeadingDegrees) {
        mInitialViewHeadingDegrees = initialViewHeadingDegrees;
        return this;
    }

    public int getInitialPitchDegrees() {
        return mInitialPitchDegrees == null ? 0 : mInitialPitchDegrees;
    }

    public SphericalVideoV1 setInitialPitchDegrees(int initialPitchDegrees) {
        mInitialPitchDegrees = initialPitchDegrees;
        return this;
    }

    public int getInitialViewRollDegrees() {
        return mInitialViewRollDegrees == null ? 0 : mInitialViewRollDegrees;
    }

    public SphericalVideoV1 setInitialViewRollDegrees(int initialViewRollDegrees) {
        mInitialViewRollDegrees = initialViewRollDegrees;
        return this;
    }

    public int getTimestamp() {
        return mTimestamp == null ? 0 : mTimestamp;
    }

    public SphericalVideoV1 setTimestamp(int timestamp) {
        mTimestamp = timestamp;
        return this;
    }

    // On a fresh object this returns 1920 from the field initializer, not 0.
    public int getFullPanoWidthPixels() {
        return mFullPanoWidthPixels == null ? 0 : mFullPanoWidthPixels;
    }

    public SphericalVideoV1 setFullPanoWidthPixels(int fullPanoWidthPixels) {
        mFullPanoWidthPixels = fullPanoWidthPixels;
        return this;
    }

    public int getFullPanoHeightPixels() {
        return mFullPanoHeightPixels == null ? 0 : mFullPanoHeightPixels;
    }

    public SphericalVideoV1 setFullPanoHeightPixels(int fullPanoHeightPixels) {
        mFullPanoHeightPixels = fullPanoHeightPixels;
        return this;
    }

    public int getCroppedAreaImageWidthPixels() {
        return mCroppedAreaImageWidthPixels == null ? 0 : mCroppedAreaImageWidthPixels;
    }

    public SphericalVideoV1 setCroppedAreaImageWidthPixels(int croppedAreaImageWidthPixels) {
        mCroppedAreaImageWidthPixels = croppedAreaImageWidthPixels;
        return this;
    }

    public int getCroppedAreaImageHeightPixels() {
        return mCroppedAreaImageHeightPixels == null ? 0 : mCroppedAreaImageHeightPixels;
    }

    public SphericalVideoV1 setCroppedAreaImageHeightPixels(int croppedAreaImageHeightPixels) {
        mCroppedAreaImageHeightPixels = croppedAreaImageHeightPixels;
        return this;
    }

    // The cropped offsets start null, so a fresh object returns 0 here but writes no element for
    // them.
    public int getCroppedAreaLeftPixels() {
        return mCroppedAreaLeftPixels == null ? 0 : mCroppedAreaLeftPixels;
    }

    public SphericalVideoV1 setCroppedAreaLeftPixels(int croppedAreaLeftPixels) {
        mCroppedAreaLeftPixels = croppedAreaLeftPixels;
        return this;
    }

    public int getCroppedAreaTopPixels() {
        return mCroppedAreaTopPixels == null ? 0 : mCroppedAreaTopPixels;
    }

    public SphericalVideoV1 setCroppedAreaTopPixels(int croppedAreaTopPixels) {
        mCroppedAreaTopPixels = croppedAreaTopPixels;
        return this;
    }

    // Compares all sixteen boxed fields by value, treating two nulls as equal. A null field and
    // one holding the getter default differ: mSourceCount null versus 0 are unequal, though
    // getSourceCount returns 0 for both.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Uses instanceof rather than a class check, so a subclass instance can compare equal to a
        // base instance.
        if (o instanceof SphericalVideoV1) {
            SphericalVideoV1 that = (SphericalVideoV1) o;
            return (mSpherical != null ? mSpherical.equals(that.mSpherical) : that.mSpherical == null)
                    && (mStitched != null ? mStitched.equals(that.mStitched) : that.mStitched == null)
                    && (mStitchingSoftware != null ? mStitchingSoftware.equals(that.mStitchingSoftware) : that.mStitchingSoftware == null)
                    && (mProjectionType != null ? mProjectionType.equals(that.mProjectionType) : that.mProjectionType == null)
                    && (mStereoMode != null ? mStereoMode.equals(that.mStereoMode) : that.mStereoMode == null)
                    && (mSourceCount != null ? mSourceCount.equals(that.mSourceCount) : that.mSourceCount == null)
                    && (mInitialViewHeadingDegrees != null ? mInitialViewHeadingDegrees.equals(that.mInitialViewHeadingDegrees) : that.mInitialViewHeadingDegrees == null)
                    && (mInitialPitchDegrees != null ? mInitialPitchDegrees.equals(that.mInitialPitchDegrees) : that.mInitialPitchDegrees == null)
                    && (mInitialViewRollDegrees != null ? mInitialViewRollDegrees.equals(that.mInitialViewRollDegrees) : that.mInitialViewRollDegrees == null)
                    && (mTimestamp != null ? mTimestamp.equals(that.mTimestamp) : that.mTimestamp == null)
                    && (mFullPanoWidthPixels != null ? mFullPanoWidthPixels.equals(that.mFullPanoWidthPixels) : that.mFullPanoWidthPixels == null)
                    && (mFullPanoHeightPixels != null ? mFullPanoHeightPixels.equals(that.mFullPanoHeightPixels) : that.mFullPanoHeightPixels == null)
                    && (mCroppedAreaImageWidthPixels != null ? mCroppedAreaImageWidthPixels.equals(that.mCroppedAreaImageWidthPixels) : that.mCroppedAreaImageWidthPixels == null)
                    && (mCroppedAreaImageHeightPixels != null ? mCroppedAreaImageHeightPixels.equals(that.mCroppedAreaImageHeightPixels) : that.mCroppedAreaImageHeightPixels == null)
                    && (mCroppedAreaLeftPixels != null ? mCroppedAreaLeftPixels.equals(that.mCroppedAreaLeftPixels) : that.mCroppedAreaLeftPixels == null)
                    && (mCroppedAreaTopPixels != null ? mCroppedAreaTopPixels.equals(that.mCroppedAreaTopPixels) : that.mCroppedAreaTopPixels == null);
        }
        return false;
    }

    // Folds the same sixteen fields as equals with multiplier 31, counting null as 0, so equal
    // objects get equal hashes. For example, with every field null the result is 0.
    @Override
    public int hashCode() {
        int result = mSpherical != null ? mSpherical.hashCode() : 0;
        // The products may overflow and wrap; only agreement with equals matters for the result.
        result = 31 * result + (mStitched != null ? mStitched.hashCode() : 0);
        result = 31 * result + (mStitchingSoftware != null ? mStitchingSoftware.hashCode() : 0);
        result = 31 * result + (mProjectionType != null ? mProjectionType.hashCode() : 0);
        result = 31 * result + (mStereoMode != null ? mStereoMode.hashCode() : 0);
        result = 31 * result + (mSourceCount != null ? mSourceCount.hashCode() : 0);
        result = 31 * result + (mInitialViewHeadingDegrees != null ? mInitialViewHeadingDegrees.hashCode() : 0);
        result = 31 * result + (mInitialPitchDegrees != null ? mInitialPitchDegrees.hashCode() : 0);
        result = 31 * result + (mInitialViewRollDegrees != null ? mInitialViewRollDegrees.hashCode() : 0);
        result = 31 * result + (mTimestamp != null ? mTimestamp.hashCode() : 0);
        result = 31 * result + (mFullPanoWidthPixels != null ? mFullPanoWidthPixels.hashCode() : 0);
        result = 31 * result + (mFullPanoHeightPixels != null ? mFullPanoHeightPixels.hashCode() : 0);
        result = 31 * result + (mCroppedAreaImageWidthPixels != null ? mCroppedAreaImageWidthPixels.hashCode() : 0);
        result = 31 * result + (mCroppedAreaImageHeightPixels != null ? mCroppedAreaImageHeightPixels.hashCode() : 0);
        result = 31 * result + (mCroppedAreaLeftPixels != null ? mCroppedAreaLeftPixels.hashCode() : 0);
        result = 31 * result + (mCroppedAreaTopPixels != null ? mCroppedAreaTopPixels.hashCode() : 0);
        return result;
    }
}
