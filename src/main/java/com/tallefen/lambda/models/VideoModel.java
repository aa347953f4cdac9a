/*
 * Describes one video record that is both a Realm object, with id as primary key, and a DynamoDB
 * item of table "files", keyed by user as hash key and id as range key. The DynamoDB attribute
 * names come from the annotations on the getters. Setters return this, so calls can be chained
 * while building a record. Getters turn null into defaults: strings into "", and the clip, movie
 * and updating flags into false. Parceling carries only the seven string fields, so numbers and
 * flags arrive as null.
 */
package com.tallefen.lambda.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

@DynamoDBTable(tableName = "files")
public class VideoModel extends RealmObject implements Parcelable {

    /**
     * Realm primary key; getId exposes the same value as the DynamoDB range key, so one id
     * identifies the record in both stores.
     */
    @PrimaryKey
    private String id;
    /**
     * Realm keeps this field non-null; getUser supplies the DynamoDB hash key from it.
     */
    @Required
    private String user;
    private String remote;
    private String local;
    /**
     * Realm keeps this field non-null even though the DynamoDB side reads it as a nullable Double.
     */
    @Required
    private Double duration;
    private String bucket;
    private String key;
    private Long created;
    private Long updated;
    private String checksum;
    /**
     * Maps to the DynamoDB attribute "file-modified", not "modified", so queries on the table must
     * use the hyphenated name.
     */
    private Long modified;
    private Boolean is360;
    private Double framerate;
    private Long bitrate;
    private Boolean isClip;
    private Boolean isMovie;
    private Boolean isUpdating;

    public VideoModel() {
    }

    /**
     * Sets only the owner; every other field, including the required duration, stays null until
     * its setter is called.
     */
    public VideoModel(String cognitoId) {
        this.user = cognitoId;
    }


    @DynamoDBHashKey(attributeName = "user")
    public String getUser() {
        // Returns "" when unset, so callers comparing owners never get a NullPointerException.
        return this.user == null ? "" : this.user;
    }

    public VideoModel setUser(String cognitoId) {
        this.user = cognitoId;
        return this;
    }

    @DynamoDBRangeKey(attributeName = "id")
    public String getId() {
        return this.id == null ? "" : this.id;
    }

    public VideoModel setId(String uuid) {
        this.id = uuid;
        return this;
    }

    @DynamoDBAttribute(attributeName = "bucket")
    public String getBucket() {
        return this.bucket == null ? "" : this.bucket;
    }

    public VideoModel setBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    @DynamoDBAttribute(attributeName = "key")
    public String getKey() {
        return this.key == null ? "" : this.key;
    }

    public String getRemote() { return this.remote == null ? "" : this.remote; }

    public VideoModel setRemote(String remote) {
        this.remote = remote;
        return this;
    }

    public String getLocal() { return this.local == null ? "" : this.local; }

    public VideoModel setLocal(String local) {
        this.local = local;
        return this;
    }

    public VideoModel setKey(String key) {
        this.key= key;
        return this;
    }

    @DynamoDBAttribute(attributeName = "created")
    public Long getCreated() {
        return this.created;
    }

    public VideoModel setCreated(Long epoc) {
        this.created = epoc;
        return this;
    }

    @DynamoDBAttribute(attributeName = "updated")
    public Long getUpdated() {
        return this.updated;
    }

    public VideoModel setUpdated(Long epoc) {
        this.updated = epoc;
        return this;
    }

    @DynamoDBAttribute(attributeName = "checksum")
    public String getChecksum() {
        return this.checksum == null ? "" : this.checksum;
    }

    public VideoModel setChecksum(String checksum) {
        this.checksum = checksum;
        return this;
    }

    @DynamoDBAttribute(attributeName = "file-modified")
    public Long getModified() {
        return this.modified;
    }

    public VideoModel setModified(Long epoc) {
        this.modified = epoc;
        return this;
    }

    /**
     * Unlike isClip and isMovie, this getter passes null through, so callers must handle a null
     * Boolean before unboxing.
     */
    @DynamoDBAttribute(attributeName = "360?")
    public Boolean is360() {
        return this.is360;
    }

    public VideoModel set360(Boolean is360) {
        this.is360 = is360;
        return this;
    }

    @DynamoDBAttribute(attributeName = "frame-rate")
    public Double getFramerate() {
        return this.framerate;
    }

    public VideoModel setFramerate(Double fps) {
        this.framerate = fps;
        return this;
    }

    @DynamoDBAttribute(attributeName = "bit-rate")
    public Long getBitrate() {
        return this.bitrate;
    }

    public VideoModel setBitrate(Long bps) {
        this.bitrate = bps;
        return this;
    }

    @DynamoDBAttribute(attributeName = "duration")
    public Double getDuration() {
        return this.duration;
    }

    public VideoModel setDuration(Double duration) {
        this.duration = duration;
        return this;
    }

    @DynamoDBAttribute(attributeName = "clip?")
    public Boolean isClip() {
        // A null flag reads as false, so an unset record is treated as not a clip.
        return this.isClip == null ? false : this.isClip;
    }

    public VideoModel setClip(Boolean clip) {
        this.isClip = clip;
        return this;
    }

    @DynamoDBAttribute(attributeName = "movie?")
    public Boolean isMovie() {
        return this.isMovie == null ? false : this.isMovie;
    }

    public VideoModel setMovie(Boolean movie) {
        this.isMovie = movie;
        return this;
    }

    /**
     * Follows the same null-to-false rule as isClip and isMovie, but its getter carries no
     * DynamoDB attribute annotation.
     */
    public Boolean isUpdating() {
        return this.isUpdating == null ? false : this.isUpdating;
    }

    public VideoModel setUpdating(Boolean updating) {
        this.isUpdating = updating;
        return this;
    }

    /**
     * Compares all seventeen fields, including the ones writeToParcel skips. A copy rebuilt from a
     * parcel therefore equals its source only when duration, the timestamps, the rates and the
     * flags were all null in the source.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoModel that = (VideoModel) o;

        // Each clause treats two nulls as equal. Double.equals counts NaN as equal to NaN and 0.0
        // as different from -0.0.
        return (this.id != null ? this.id.equals(that.id) : that.id == null)
                && (this.user != null ? this.user.equals(that.user) : that.user == null)
                && (this.remote != null ? this.remote.equals(that.remote) : that.remote == null)
                && (this.local != null ? this.local.equals(that.local) : that.local == null)
                && (this.duration != null ? this.duration.equals(that.duration) : that.duration == null)
                && (this.bucket != null ? this.bucket.equals(that.bucket) : that.bucket == null)
                && (this.key != null ? this.key.equals(that.key) : that.key == null)
                && (this.created != null ? this.created.equals(that.created) : that.created == null)
                && (this.updated != null ? this.updated.equals(that.updated) : that.updated == null)
                && (this.checksum != null ? this.checksum.equals(that.checksum) : that.checksum == null)
                && (this.modified != null ? this.modified.equals(that.modified) : that.modified == null)
                && (this.is360 != null ? this.is360.equals(that.is360) : that.is360 == null)
                && (this.framerate != null ? this.framerate.equals(that.framerate) : that.framerate == null)
                && (this.bitrate != null ? this.bitrate.equals(that.bitrate) : that.bitrate == null)
                && (this.isClip != null ? this.isClip.equals(that.isClip) : that.isClip == null)
                && (this.isMovie != null ? this.isMovie.equals(that.isMovie) : that.isMovie == null)
                && (this.isUpdating != null ? this.isUpdating.equals(that.isUpdating) : that.isUpdating == null);
    }

    @Override
    public int hashCode() {
        // Folds the same fields, in the same order as equals, with multiplier 31, and a null field
        // adds 0, so equal objects get equal hashes. For example, with only id set the result is
        // id.hashCode() multiplied by 31 sixteen times, wrapping on int overflow.
        int result = this.id != null ? this.id.hashCode() : 0;
        result = 31 * result + (this.user != null ? this.user.hashCode() : 0);
        result = 31 * result + (this.remote != null ? this.remote.hashCode() : 0);
        result = 31 * result + (this.local != null ? this.local.hashCode() : 0);
        result = 31 * result + (this.duration != null ? this.duration.hashCode() : 0);
        result = 31 * result + (this.bucket != null ? this.bucket.hashCode() : 0);
        result = 31 * result + (this.key != null ? this.key.hashCode() : 0);
        result = 31 * result + (this.created != null ? this.created.hashCode() : 0);
        result = 31 * result + (this.updated != null ? this.updated.hashCode() : 0);
        result = 31 * result + (this.checksum != null ? this.checksum.hashCode() : 0);
        result = 31 * result + (this.modified != null ? this.modified.hashCode() : 0);
        result = 31 * result + (this.is360 != null ? this.is360.hashCode() : 0);
        result = 31 * result + (this.framerate != null ? this.framerate.hashCode() : 0);
        result = 31 * result + (this.bitrate != null ? this.bitrate.hashCode() : 0);
        result = 31 * result + (this.isClip != null ? this.isClip.hashCode() : 0);
        result = 31 * result + (this.isMovie != null ? this.isMovie.hashCode() : 0);
        result = 31 * result + (this.isUpdating != null ? this.isUpdating.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Since every value is a String, swapping two
     * lines would not fail but would silently put values into the wrong fields.
     */
    protected VideoModel(Parcel in) {
        id = in.readString();
        user = in.readString();
        remote = in.readString();
        local = in.readString();
        bucket = in.readString();
        key = in.readString();
        checksum = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format that the Parcel constructor reads back.
        dest.writeString(this.id);
        dest.writeString(this.user);
        dest.writeString(this.remote);
        dest.writeString(this.local);
        dest.writeString(this.bucket);
        dest.writeString(this.key);
        dest.writeString(this.checksum);
    }

    /**
     * Android requires this static field to rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<VideoModel> CREATOR = new Parcelable.Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel source) {
            // Delegates to the protected constructor, so only the seven string fields are
            // restored.
            return new VideoModel(source);
        }
        @Override
        public VideoModel[] newArray(int size) {
            // Returns an array holding size null entries; the framework fills them.
            return new VideoModel[size];
        }
    };

}
